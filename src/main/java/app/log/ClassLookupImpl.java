/*
 * Resolves a class by name using the thread's context class loader, then the system class loader,
 * then Class.forName, and returns null when all three fail.
 */
package app.log;

import app.trace.ClassResolver;

public class ClassLookupImpl implements ClassResolver
{
    @Override
    public Class<?> resolveClass(String fullyQualifiedName)
    {
        try
        {
            ClassLoader threadContextLoader =
                Thread.currentThread().getContextClassLoader();
            // A null context loader is not an error; resolution simply falls through to the system
            // loader.
            if (threadContextLoader != null)
            {
                return threadContextLoader.loadClass(fullyQualifiedName);
            }
        }
        catch (ClassNotFoundException | SecurityException e)
        {
            // Ignoring exception
        }
        try
        {
            ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
            if (systemLoader != null)
            {
                return systemLoader.loadClass(fullyQualifiedName);
            }
        }
        catch (ClassNotFoundException | SecurityException | IllegalStateException | Error e)
        {
            // Ignoring various exceptions, continuing below.
        }
        try
        {
            return Class.forName(fullyQualifiedName);
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            return null;
        }
    }
}
