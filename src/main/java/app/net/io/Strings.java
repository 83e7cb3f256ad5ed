package app.net.io;

import java.util.Locale;

public final class Strings
{
    /** Convenience method similar to SQL COALESCE for strings |s|, transformed to lower case */
    public static String toLowerOrEmpty(String s)
    {
        // Locale.ENGLISH keeps the result independent of the device locale; null becomes "".
        return s != null ? s.toLowerCase(Locale.ENGLISH) : "";
    }

    public static String toLowerTrimmed(String s)
    {
        // Trimming happens after lower-casing; null still yields "".
        return toLowerOrEmpty(s).trim();
    }

    /**
     * Null coalescing and lower-casing of input |s| using English as the locale;
     * the result is trimmed unless |keepWhitespace| is true.
     */
    public static String normalize(String s, boolean keepWhitespace)
    {
        return keepWhitespace ? toLowerOrEmpty(s) : toLowerTrimmed(s);
    }
}
