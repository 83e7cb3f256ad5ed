/*
 * Wires the trace library to this package's class and package lookups and its stack trace
 * formatter, and offers static helpers to format a throwable and print a message.
 */
package app.log;

import app.trace.ClassResolver;
import trace.PackageLookup;
import trace.Trace;

public class LogFacade
{
    static PackageLookup packageLookup;
    static ClassResolver classLookup;

    static
    {
        // The lookups are assigned before the formatter is installed because the formatter reads
        // these two static fields.
        packageLookup = new PackageLookupImpl();
        classLookup = new ClassLookupImpl();
        Trace.setFormatter(new DefaultStackTraceFormatter());
    }

    public static String stackTraceOf(Throwable e)
    {
        return Trace.formatStackTrace(e);
    }

    public static void logMessage(String message)
    {
        Trace.print(message);
    }
}
