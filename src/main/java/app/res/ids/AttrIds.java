/*
 * Holds int constants for attribute resource ids. All but coordinatorLayoutStyle are compile-time
 * constants; that one is assigned in the static initializer, so it is not a constant expression.
 * Other classes therefore read it at run time instead of inlining it, and it cannot be used as a
 * switch case label.
 */
package app.res.ids;

public final class AttrIds
{
    public static final int alpha = 2130968628;
    public static final int coordinatorLayoutStyle;
    public static final int font = 2130969086;
    public static final int fontProviderAuthority = 2130969088;
    public static final int fontProviderCerts = 2130969089;
    public static final int fontProviderFetchStrategy = 2130969090;
    public static final int fontProviderFetchTimeout = 2130969091;
    public static final int fontProviderPackage = 2130969092;
    public static final int fontProviderQuery = 2130969093;
    public static final int fontStyle = 2130969095;
    public static final int fontVariationSettings = 2130969096;
    public static final int fontWeight = 2130969097;
    public static final int keylines = 2130969188;
    public static final int layout_anchor = 2130969199;
    public static final int layout_anchorGravity = 2130969200;
    public static final int layout_behavior = 2130969201;
    public static final int layout_dodgeInsetEdges = 2130969250;
    public static final int layout_insetEdge = 2130969260;
    public static final int layout_keyline = 2130969261;
    public static final int statusBarBackground = 2130969600;
    public static final int ttcIndex = 2130969798;

    static
    {
        coordinatorLayoutStyle = 2130968910;
    }
}
