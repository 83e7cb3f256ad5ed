/*
 * Runs a JavaScript snippet in Rhino and returns the string produced by the script's global
 * decrypt function for one input, or "e" when anything fails.
 */
package app.storage;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

import app.logging.AppLog;

public class JsDecipher {
    static String logTag = "t";

    public static String decipherWithScript(String s, String script) {
        Context rhino = Context.enter();
        // Level -1 makes Rhino interpret the script rather than compile it to JVM bytecode, which
        // Android cannot load.
        rhino.setOptimizationLevel(-1);
        Object result;
        try {
            ScriptableObject scope = rhino.initSafeStandardObjects();
            rhino.evaluateString(scope, script, "decryptionCode", 1, null);
            result = ((Function) scope.get("decrypt", scope)).call(rhino, scope, scope, new Object[]{s});
        } catch (Exception e) {
            AppLog.warn("Error deciphering js fn\n" + e.getMessage(), logTag);
            return "e";
        } finally {
            Context.exit();
        }
        return (String) Context.jsToJava(result, String.class);
    }
}
