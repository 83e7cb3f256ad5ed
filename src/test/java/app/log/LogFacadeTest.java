/*
 * Checks two static helpers of LogFacade: stackTraceOf renders an exception and its chain of
 * causes as text, one tab-indented frame per line with each cause opened by "Caused by: ", and
 * logMessage prints a line to standard output. The frames are set by hand, so the expected text is
 * fixed.
 */
package app.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class LogFacadeTest {

    @Test
    public void stackTraceNamesJarAndVersionOfResolvedClassesAndFollowsCauses() {
        Exception cause = new IllegalStateException("inner");
        // Line -2 renders as "Native Method", and a null file name with line -1 renders as
        // "Unknown Source"; the cause's frames carry no bracketed tag in the expected text.
        cause.setStackTrace(new StackTraceElement[]{new StackTraceElement("java.lang.Thread", "sleep", "T.java", -2),
                new StackTraceElement("no.such.Cls", "run", null, -1)});
        Exception e = new IOException("outer", cause);
        // Loadable classes get their jar file name in brackets, with a version after a colon when
        // one is known; the unloadable no.such.Cls gets none, and its line -1 leaves just
        // "(Cls.java)".
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement("org.junit.Assert", "fail", "Assert.java", 89),
                new StackTraceElement("kotlin.Unit", "go", "Unit.kt", 1),
                new StackTraceElement("no.such.Cls", "go", "Cls.java", -1)});
        assertEquals("java.io.IOException: outer\n"
                + "\tat org.junit.Assert.fail(Assert.java:89) [junit-4.13.2.jar]\n"
                + "\tat kotlin.Unit.go(Unit.kt:1) [kotlin-stdlib-2.1.20.jar:2.1.20-release-217]\n"
                + "\tat no.such.Cls.go(Cls.java)\n"
                + "Caused by: java.lang.IllegalStateException: inner\n"
                + "\tat java.lang.Thread.sleep(Native Method)\n"
                + "\tat no.such.Cls.run(Unknown Source)\n", LogFacade.stackTraceOf(e));
    }

    @Test
    public void logMessagePrintsTheMessage() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output goes to a buffer, and System.out is put back before the assertion, so the
        // expected text is exactly the message plus the platform line separator.
        System.setOut(new PrintStream(buf, true));
        LogFacade.logMessage("hello");
        System.setOut(out);
        assertEquals("hello" + System.lineSeparator(), buf.toString());
    }
}
