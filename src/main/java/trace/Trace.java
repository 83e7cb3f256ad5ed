/*
 * Stack-trace and class-origin text helpers: formatStackTrace walks a throwable's cause chain and
 * renders each frame through the static formatter when one is installed, while the other methods
 * find where a class was loaded from, its package's version through a PackageLookup, and the
 * package part of a class name.
 */
package trace;

import java.security.CodeSource;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import app.trace.StackTraceFormatter;

/**
 * Stack trace text built frame by frame through an installed StackTraceFormatter.
 */
public final class Trace {
    /**
     * Shared by all callers; null means plain StackTraceElement text.
     */
    private static StackTraceFormatter formatter;

    public static void setFormatter(StackTraceFormatter stackTraceFormatter) {
        formatter = stackTraceFormatter;
    }

    /**
     * The throwable and its causes in the layout of printStackTrace ("\tat " frames,
     * "Caused by: " for each cause); each frame is the formatter's class name then its location,
     * or the plain frame text while no formatter is set.
     */
    public static String formatStackTrace(Throwable e) {
        StringBuilder buf = new StringBuilder();
        // Identity-based, so two distinct throwables that are equal() both still print.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        String prefix = "";
        // A cause seen before ends the chain, so a cyclic chain cannot loop.
        for (Throwable t = e; t != null && seen.add(t); t = t.getCause()) {
            buf.append(prefix).append(t).append('\n');
            for (StackTraceElement el : t.getStackTrace()) {
                // Read once into a local so the null check and both calls use the same formatter.
                StackTraceFormatter f = formatter;
                buf.append("\tat ")
                        .append(f == null ? el.toString() : f.formatClassName(el) + f.formatLocation(el, true))
                        .append('\n');
            }
            // Example: e caused by c prints e's line and frames, then "Caused by: " with c's line
            // and c's frames.
            prefix = "Caused by: ";
        }
        return buf.toString();
    }

    public static void print(String message) {
        System.out.println(message);
    }

    /**
     * The name of the jar file or folder the class was loaded from, e.g. "junit-4.13.2.jar";
     * null when the class has no code source (classes of the runtime itself).
     */
    public static String classTitle(Class<?> cls) {
        CodeSource source = cls.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return null;
        }
        String path = source.getLocation().getPath();
        // A folder location ends in a slash; trimming it makes the folder name the last segment,
        // e.g. /x/classes/ gives classes.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The implementation version of the named package as the lookup finds it from the class's
     * loader; null when the package or its version is unknown.
     */
    public static String packageVersion(PackageLookup lookup, Class<?> cls, String packageName) {
        // The loader is null for classes of the bootstrap loader, and the lookup receives it as
        // is.
        Package pkg = lookup.packageFor(cls.getClassLoader(), packageName);
        return pkg == null ? null : pkg.getImplementationVersion();
    }

    /**
     * The part of a qualified class name before its last dot: "a.b.C$D" gives "a.b", "C" gives "".
     */
    public static String packageNameOf(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }
}
