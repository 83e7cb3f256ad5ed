/*
 * Holds int constants for style resource ids. Widget_Support_CoordinatorLayout is set in the
 * static initializer, so unlike the others it is read at run time and cannot be used as a switch
 * case label.
 */
package app.res.ids;

public final class StyleIds
{
    public static final int TextAppearance_Compat_Notification = 2131952082;
    public static final int TextAppearance_Compat_Notification_Info = 2131952083;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131952084;
    public static final int TextAppearance_Compat_Notification_Time = 2131952085;
    public static final int TextAppearance_Compat_Notification_Title = 2131952086;
    public static final int Widget_Compat_NotificationActionContainer = 2131952443;
    public static final int Widget_Compat_NotificationActionText = 2131952444;
    public static final int Widget_Support_CoordinatorLayout;

    static
    {
        Widget_Support_CoordinatorLayout = 2131952743;
    }
}
