/*
 * Maps string resource names used by the appcompat package to integer identifiers, which callers
 * hand to Android resource lookups to get the localized text; the class holds only static
 * constants and no behavior.
 */
package androidx.appcompat;

public final class R$string {
    /**
     * Each field is a compile-time constant int, so Java inlines its value into any code that
     * references it; changing a value here without recompiling those callers leaves them holding
     * the old number.
     */
    public static final int abc_action_bar_home_description = 2131623947;
    public static final int abc_action_bar_up_description = 2131623948;
    public static final int abc_action_menu_overflow_description = 2131623949;
    public static final int abc_action_mode_done = 2131623950;
    public static final int abc_activity_chooser_view_see_all = 2131623951;
    public static final int abc_activitychooserview_choose_application = 2131623952;
    public static final int abc_capital_off = 2131623953;
    public static final int abc_capital_on = 2131623954;
    public static final int abc_menu_alt_shortcut_label = 2131623955;
    public static final int abc_menu_ctrl_shortcut_label = 2131623956;
    public static final int abc_menu_delete_shortcut_label = 2131623957;
    public static final int abc_menu_enter_shortcut_label = 2131623958;
    public static final int abc_menu_function_shortcut_label = 2131623959;
    public static final int abc_menu_meta_shortcut_label = 2131623960;
    public static final int abc_menu_shift_shortcut_label = 2131623961;
    public static final int abc_menu_space_shortcut_label = 2131623962;
    public static final int abc_menu_sym_shortcut_label = 2131623963;
    public static final int abc_prepend_shortcut_label = 2131623964;
    public static final int abc_search_hint = 2131623965;
    public static final int abc_searchview_description_clear = 2131623966;
    public static final int abc_searchview_description_query = 2131623967;
    public static final int abc_searchview_description_search = 2131623968;
    public static final int abc_searchview_description_submit = 2131623969;
    public static final int abc_searchview_description_voice = 2131623970;
    public static final int abc_shareactionprovider_share_with = 2131623971;
    public static final int abc_shareactionprovider_share_with_application = 2131623972;
    public static final int abc_toolbar_collapse_description = 2131623973;
    /**
     * This value does not continue the consecutive run of the abc_ entries above, so code must not
     * assume these identifiers are contiguous or derive one from another.
     */
    public static final int search_menu_title = 2131624051;

    /**
     * The private constructor blocks instantiation, since the class only serves as a namespace for
     * its static identifiers.
     */
    private R$string() {
    }
}
