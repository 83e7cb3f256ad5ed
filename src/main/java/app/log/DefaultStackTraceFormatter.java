/*
 * Formats stack trace elements as text for the trace library. formatLocation writes "Class.method"
 * and a source part, and can append the bracketed title and version built by formatMethodName,
 * which resolves the class through the lookups held in LogFacade.
 */
package app.log;

import app.trace.StackTraceFormatter;
import trace.Trace;

class DefaultStackTraceFormatter implements StackTraceFormatter
{
    @Override
    public String formatClassName(StackTraceElement el)
    {
        // The class name is never emitted separately; formatLocation already writes it before the
        // method name.
        return "";
    }

    @Override
    public String formatMethodName(StackTraceElement el)
    {
        StringBuilder buf = new StringBuilder();
        String className = el.getClassName();
        Class<?> cls = LogFacade.classLookup.resolveClass(className);

        // A class that cannot be resolved, or one that has neither title nor version, yields an
        // empty string, so no brackets appear.
        if (cls != null)
        {
            String classTitle = Trace.classTitle(cls);
            String packageVersion = Trace.packageVersion(
                LogFacade.packageLookup, cls, Trace.packageNameOf(className));
            if (classTitle != null || packageVersion != null)
            {
                buf.append(" [");
                buf.append(classTitle == null ? "" : classTitle);
                // The version is appended only when the title does not already contain it; e.g.
                // title "core", version "1.2" gives " [core:1.2]", and no title " [1.2]".
                if (packageVersion != null &&
                    (classTitle == null || !classTitle.contains(packageVersion)))
                {
                    buf.append(classTitle == null ? "" : ":");
                    buf.append(packageVersion);
                }
                buf.append("]");
            }
        }

        return buf.toString();
    }

    @Override
    public String formatLocation(StackTraceElement el, boolean useEntityResolution)
    {
        StringBuilder buf = new StringBuilder();
        buf.append(el.getClassName());
        buf.append(".");
        buf.append(el.getMethodName());
        // A native frame gets "(Native Method)", a frame with a file name gets e.g.
        // "(Main.java:42)", a negative line number drops the ":42" part, and a frame with neither
        // gets "(Unknown Source)".
        if (el.isNativeMethod())
        {
            buf.append(nativeMethodLabel());
        }
        else if (el.getFileName() != null && el.getFileName().length() > 0)
        {
            buf.append("(");
            buf.append(el.getFileName());
            if (el.getLineNumber() >= 0)
            {
                buf.append(":");
                buf.append(el.getLineNumber());
            }
            buf.append(")");
        }
        else
        {
            buf.append(unknownSourceLabel());
        }
        // The bracketed title and version follow the source part only when entity resolution is
        // asked for.
        if (useEntityResolution)
        {
            buf.append(formatMethodName(el));
        }
        return buf.toString();
    }

    public String nativeMethodLabel()
    {
        return "(Native Method)";
    }

    public String unknownSourceLabel()
    {
        return "(Unknown Source)";
    }
}
