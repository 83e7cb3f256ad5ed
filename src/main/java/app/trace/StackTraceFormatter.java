/*
 * Declares how a stack frame's class, method and location become text.
 */
package app.trace;

public interface StackTraceFormatter {
	String formatClassName(StackTraceElement elem);

	String formatMethodName(StackTraceElement elem);
	
	String formatLocation(StackTraceElement elem, boolean canNavigate);
}
