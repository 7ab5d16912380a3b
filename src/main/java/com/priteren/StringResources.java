/*
 * Holds named int constants for generic toolbar, search and font-family strings, followed by a
 * keep-alive block. That block has permission and tips texts, screen titles, and per-setting
 * groups that each pair a base name with vendor-suffixed variants. Only values are stored. Each
 * field is a compile-time constant, so readers get the value copied in when they are compiled and
 * must be recompiled when it changes.
 */
package com.priteren;

public final class StringResources {
    /**
     * From here to abc_toolbar_collapse_description the values run consecutively in declaration
     * order, 2131820544 through 2131820572.
     */
    static final public int abc_action_bar_home_description=2131820544;
    static final public int abc_action_bar_up_description=2131820545;
    static final public int abc_action_menu_overflow_description=2131820546;
    static final public int abc_action_mode_done=2131820547;
    static final public int abc_activity_chooser_view_see_all=2131820548;
    static final public int abc_activitychooserview_choose_application=2131820549;
    static final public int abc_capital_off=2131820550;
    static final public int abc_capital_on=2131820551;
    static final public int abc_font_family_body_1_material=2131820552;
    static final public int abc_font_family_body_2_material=2131820553;
    static final public int abc_font_family_button_material=2131820554;
    static final public int abc_font_family_caption_material=2131820555;
    static final public int abc_font_family_display_1_material=2131820556;
    static final public int abc_font_family_display_2_material=2131820557;
    static final public int abc_font_family_display_3_material=2131820558;
    static final public int abc_font_family_display_4_material=2131820559;
    static final public int abc_font_family_headline_material=2131820560;
    static final public int abc_font_family_menu_material=2131820561;
    static final public int abc_font_family_subhead_material=2131820562;
    static final public int abc_font_family_title_material=2131820563;
    static final public int abc_search_hint=2131820564;
    static final public int abc_searchview_description_clear=2131820565;
    static final public int abc_searchview_description_query=2131820566;
    static final public int abc_searchview_description_search=2131820567;
    static final public int abc_searchview_description_submit=2131820568;
    static final public int abc_searchview_description_voice=2131820569;
    static final public int abc_shareactionprovider_share_with=2131820570;
    static final public int abc_shareactionprovider_share_with_application=2131820571;
    static final public int abc_toolbar_collapse_description=2131820572;
    static final public int cancel=2131820703;
    static final public int search_menu_title=2131821433;
    static final public int status_bar_notification_info_overflow=2131821442;

    /**
     * In the keep-alive block, values ascend in alphabetical order of the field name rather than
     * in declaration order. keep_alive_current_phone (2131821058) is the lowest and
     * keep_alive_title (2131821107) the highest, and the three white_list_tips fields below follow
     * the same rule at 2131821540 to 2131821542.
     */
    public static final int keep_alive_permission = 2131821060;

    public static final int keep_alive_tips_title = 2131821106;
    public static final int keep_alive_permission_description = 2131821061;
    public static final int keep_alive_tips_content = 2131821103;
    public static final int keep_alive_tips_content_note = 2131821104;
    public static final int keep_alive_tips_describe = 2131821105;

    public static final int keep_alive_fragment_title = 2131821059;
    public static final int keep_alive_current_phone = 2131821058;
    public static final int keep_alive_title = 2131821107;
    public static final int keep_alive_setting = 2131821062;

    // Title.
    public static final int keep_alive_setting_title = 2131821090;
    public static final int keep_alive_setting_title_emui = 2131821092;
    public static final int keep_alive_setting_title_miui = 2131821095;
    public static final int keep_alive_setting_title_samsung = 2131821098;
    public static final int keep_alive_setting_title_eui = 2131821093;
    public static final int keep_alive_setting_title_other = 2131821097;
    public static final int keep_alive_setting_title_oppo_color_os = 2131821096;
    public static final int keep_alive_setting_title_smartisan_os = 2131821099;
    public static final int keep_alive_setting_title_vivo_funtouch_os = 2131821100;
    public static final int keep_alive_setting_title_asus_os = 2131821091;
    public static final int keep_alive_setting_title_flyme = 2131821094;

    /**
     * Nine vendor variants follow, with no _other entry. The suffixes here are _color_os and
     * _funtouch_os, while the title group uses _oppo_color_os and _vivo_funtouch_os, so code that
     * builds names from suffixes must use each group's exact spelling.
     */
    public static final int keep_alive_setting_auto_start = 2131821071;
    public static final int keep_alive_setting_auto_start_emui = 2131821074;
    public static final int keep_alive_setting_auto_start_miui = 2131821078;
    public static final int keep_alive_setting_auto_start_samsung = 2131821079;
    public static final int keep_alive_setting_auto_start_eui = 2131821075;
    public static final int keep_alive_setting_auto_start_color_os = 2131821073;
    public static final int keep_alive_setting_auto_start_smartisan_os = 2131821080;
    public static final int keep_alive_setting_auto_start_funtouch_os = 2131821077;
    public static final int keep_alive_setting_auto_start_asus_os = 2131821072;
    public static final int keep_alive_setting_auto_start_flyme = 2131821076;

    /**
     * Seven vendor variants follow; unlike the auto-start group, this one has no _eui or _asus_os
     * entry.
     */
    public static final int keep_alive_setting_app_lock = 2131821063;
    public static final int keep_alive_setting_app_lock_emui = 2131821065;
    public static final int keep_alive_setting_app_lock_miui = 2131821068;
    public static final int keep_alive_setting_app_lock_samsung = 2131821069;
    public static final int keep_alive_setting_app_lock_color_os = 2131821064;
    public static final int keep_alive_setting_app_lock_smartisan_os = 2131821070;
    public static final int keep_alive_setting_app_lock_funtouch_os = 2131821067;
    public static final int keep_alive_setting_app_lock_flyme = 2131821066;

    /**
     * The white-list text has only one vendor variant, _funtouch_os.
     */
    public static final int keep_alive_setting_white_list = 2131821101;
    public static final int keep_alive_setting_white_list_funtouch_os = 2131821102;

    /**
     * Seven vendor variants follow. The Asus entry is spelled _asus here, not _asus_os as in the
     * title and auto-start groups, and this group has no _eui or _flyme variant.
     */
    public static final int keep_alive_setting_power_manager = 2131821082;
    public static final int keep_alive_setting_power_manager_emui = 2131821085;
    public static final int keep_alive_setting_power_manager_miui = 2131821087;
    public static final int keep_alive_setting_power_manager_samsung = 2131821088;
    public static final int keep_alive_setting_power_manager_color_os = 2131821084;
    public static final int keep_alive_setting_power_manager_smartisan_os = 2131821089;
    public static final int keep_alive_setting_power_manager_funtouch_os = 2131821086;
    public static final int keep_alive_setting_power_manager_asus = 2131821083;

    /**
     * Its value, 2131821081, falls between the auto-start and power-manager groups, which matches
     * the alphabetical ordering.
     */
    public static final int keep_alive_setting_other = 2131821081;

    // tips.
    public static final int white_list_tips = 2131821540;
    public static final int white_list_tips_help_miui = 2131821541;
    public static final int white_list_tips_help_no_miui = 2131821542;
}
