/*
 * Holds named int constants, grouped into generic dialog, menu, toolbar and notification names and
 * a separate keep-alive group, and has no behaviour of its own. Each field is a compile-time
 * constant, so Java copies its value into every class that reads it. A changed value reaches those
 * classes only after they are recompiled.
 */
package com.priteren;

final public class LayoutResources {
    /**
     * From here to abc_tooltip the values rise by one per line in declaration order, 2131492864
     * through 2131492890. The entries that follow skip ahead, so the file's values are not one
     * unbroken sequence.
     */
    static final public int abc_action_bar_title_item=2131492864;
    static final public int abc_action_bar_up_container=2131492865;
    static final public int abc_action_menu_item_layout=2131492866;
    static final public int abc_action_menu_layout=2131492867;
    static final public int abc_action_mode_bar=2131492868;
    static final public int abc_action_mode_close_item_material=2131492869;
    static final public int abc_activity_chooser_view=2131492870;
    static final public int abc_activity_chooser_view_list_item=2131492871;
    static final public int abc_alert_dialog_button_bar_material=2131492872;
    static final public int abc_alert_dialog_material=2131492873;
    static final public int abc_alert_dialog_title_material=2131492874;
    static final public int abc_dialog_title_material=2131492875;
    static final public int abc_expanded_menu_layout=2131492876;
    static final public int abc_list_menu_item_checkbox=2131492877;
    static final public int abc_list_menu_item_icon=2131492878;
    static final public int abc_list_menu_item_layout=2131492879;
    static final public int abc_list_menu_item_radio=2131492880;
    static final public int abc_popup_menu_header_item_layout=2131492881;
    static final public int abc_popup_menu_item_layout=2131492882;
    static final public int abc_screen_content_include=2131492883;
    static final public int abc_screen_simple=2131492884;
    static final public int abc_screen_simple_overlay_action_mode=2131492885;
    static final public int abc_screen_toolbar=2131492886;
    static final public int abc_search_dropdown_item_icons_2line=2131492887;
    static final public int abc_search_view=2131492888;
    static final public int abc_select_dialog_material=2131492889;
    static final public int abc_tooltip=2131492890;
    static final public int dialog_empty_area=2131492982;
    static final public int notification_action=2131493150;
    static final public int notification_action_tombstone=2131493151;
    static final public int notification_template_custom_big=2131493158;
    static final public int notification_template_icon_group=2131493159;
    static final public int notification_template_part_chronometer=2131493163;
    static final public int notification_template_part_time=2131493164;
    static final public int select_dialog_item_material=2131493177;
    static final public int select_dialog_multichoice_material=2131493178;
    static final public int select_dialog_singlechoice_material=2131493179;
    static final public int support_simple_spinner_dropdown_item=2131493182;

    /**
     * Position in the file says nothing about numeric order: activity_keep_alive (2131492917) lies
     * between abc_tooltip (2131492890) and dialog_empty_area (2131492982), which are both declared
     * above it.
     */
    public static final int activity_keep_alive = 2131492917;
    public static final int fragment_activity_keep_alive = 2131493011;
    public static final int fragment_change_system = 2131493022;
    public static final int item_keep_alive = 2131493105;
}
