/*
 * Trace.packageVersion calls it with a class's loader, which may be null.
 */
package trace;

/**
 * Finds the Package of a package name as seen from a class loader.
 */
public interface PackageLookup {
    Package packageFor(ClassLoader loader, String fullyQualifiedPackageName);
}
