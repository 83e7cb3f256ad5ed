/*
 * Declares a lookup that maps a class name to a Class.
 */
package app.trace;

public interface ClassResolver {
	Class resolveClass(String className);
}
