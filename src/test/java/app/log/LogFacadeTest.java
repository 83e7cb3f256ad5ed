package app.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class LogFacadeTest {

    @Test
    public void stackTraceNamesJarOfResolvedClassesAndFollowsCauses() {
        IllegalStateException cause = new IllegalStateException("inner");
        cause.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("java.lang.Thread", "sleep", "Thread.java", -2),
                new StackTraceElement("no.such.Cls", "run", null, -1)});
        IOException e = new IOException("outer", cause);
        e.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("org.junit.Assert", "fail", "Assert.java", 89),
                new StackTraceElement("no.such.Cls", "go", "Cls.java", -1)});

        assertEquals("java.io.IOException: outer\n"
                + "\tat org.junit.Assert.fail(Assert.java:89) [junit-4.13.2.jar]\n"
                + "\tat no.such.Cls.go(Cls.java)\n"
                + "Caused by: java.lang.IllegalStateException: inner\n"
                + "\tat java.lang.Thread.sleep(Native Method)\n"
                + "\tat no.such.Cls.run(Unknown Source)\n", LogFacade.stackTraceOf(e));
    }

    @Test
    public void logMessagePrintsTheMessage() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            LogFacade.logMessage("hello");
        } finally {
            System.setOut(out);
        }
        assertEquals("hello" + System.lineSeparator(), buf.toString());
    }
}
