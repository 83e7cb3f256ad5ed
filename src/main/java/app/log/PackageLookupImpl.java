/*
 * Finds a package by name alone, ignoring the class loader argument.
 */
package app.log;

import trace.PackageLookup;

public class PackageLookupImpl implements PackageLookup
{
    @Override
    public Package packageFor(ClassLoader loader, String fullyQualifiedPackageName)
    {
        // Package.getPackage returns null when no package of that name is known.
        return Package.getPackage(fullyQualifiedPackageName);
    }
}
