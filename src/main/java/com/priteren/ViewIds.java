/*
 * Gathers view id constants copied from the generated R.id class, so other code refers to ViewIds
 * fields rather than R.id. Each field is public static final and takes its value from the R.id
 * field of the same name. Lookups with these ids return null when the inflated layout lacks them,
 * so the layouts must declare every id the code looks up.
 */
package com.priteren;

public final class ViewIds {
    public final static int activity_chooser_view_content = R.id.activity_chooser_view_content;
    public final static int bottom = R.id.bottom;
    public final static int checkbox = R.id.checkbox;
    public final static int chronometer = R.id.chronometer;
    public final static int dlg_empty_area_btn = R.id.dlg_empty_area_btn;
    public final static int edit_query = R.id.edit_query;
    public final static int end = R.id.end;
    public final static int expand_activities_button = R.id.expand_activities_button;
    public final static int home = R.id.home;
    public final static int icon = R.id.icon;
    public final static int image = R.id.image;
    /**
     * KeepAliveActivity passes this to findFragmentById; if the activity layout gives the fragment
     * another id, picks from the dialog are dropped.
     */
    public final static int keep_alive_activity_fragment = R.id.keep_alive_activity_fragment;
    /**
     * Cancel text in the picker dialog layout; its click only dismisses the dialog and notifies no
     * listener.
     */
    public final static int keep_alive_fragment_cancel = R.id.keep_alive_fragment_cancel;
    /**
     * The picker's ListView; BrandPickerDialog sets its adapter and click handler, then scrolls it
     * to the selected brand.
     */
    public final static int keep_alive_fragment_list = R.id.keep_alive_fragment_list;
    /**
     * Row arrow, VISIBLE for selected brands and INVISIBLE (not GONE) for the rest.
     */
    public final static int item_keep_alive_arrow = R.id.item_keep_alive_arrow;
    /**
     * Row text, set from the brand's message string resource.
     */
    public final static int item_keep_alive_tv = R.id.item_keep_alive_tv;
    /**
     * Clicking this view opens a new BrandPickerDialog over the supported brands.
     */
    public final static int keep_alive_change = R.id.keep_alive_change;
    /**
     * Shows the device manufacturer with its first letter upper-cased.
     */
    public final static int keep_alive_current_phone = R.id.keep_alive_current_phone;
    /**
     * Shows the generic app-lock tip only for a supported brand other than "Other" whose
     * description resource is positive; otherwise GONE.
     */
    public final static int keep_alive_setting_app_lock = R.id.keep_alive_setting_app_lock;
    /**
     * Same visibility rule as the tip above, but its text is the brand's description resource.
     */
    public final static int keep_alive_setting_app_lock_rom = R.id.keep_alive_setting_app_lock_rom;
    /**
     * Generic auto-start tip, visible only when the brand's auto-start flag is set.
     */
    public final static int keep_alive_setting_auto_start = R.id.keep_alive_setting_auto_start;
    /**
     * Vendor auto-start text, taken from the brand's step index resource when that is positive.
     */
    public final static int keep_alive_setting_auto_start_rom = R.id.keep_alive_setting_auto_start_rom;
    /**
     * Button shown only when the bound brand is the device's own and auto-start is open; it
     * disables itself when opening fails.
     */
    public final static int keep_alive_setting_auto_start_setting = R.id.keep_alive_setting_auto_start_setting;
    /**
     * Default text, visible exactly when the app-lock texts are suppressed for "Other" or an
     * unsupported brand.
     */
    public final static int keep_alive_setting_other = R.id.keep_alive_setting_other;
    /**
     * Generic power manager tip, visible only when the brand's battery flag is set.
     */
    public final static int keep_alive_setting_power_manager = R.id.keep_alive_setting_power_manager;
    /**
     * Vendor power manager text, taken from the brand's title resource when that is positive.
     */
    public final static int keep_alive_setting_power_manager_rom= R.id.keep_alive_setting_power_manager_rom;
    /**
     * Button shown only for the device's own brand with the battery flag set; it disables itself
     * when opening fails.
     */
    public final static int keep_alive_setting_power_manager_setting = R.id.keep_alive_setting_power_manager_setting;
    /**
     * Made VISIBLE on every bind and formatted with the brand's display name.
     */
    public final static int keep_alive_setting_title = R.id.keep_alive_setting_title;
    public final static int left = R.id.left;
    public final static int line1 = R.id.line1;
    public final static int line3 = R.id.line3;
    public final static int list_item = R.id.list_item;
    public final static int progress_circular = R.id.progress_circular;
    public final static int progress_horizontal = R.id.progress_horizontal;
    public final static int radio = R.id.radio;
    public final static int right = R.id.right;
    public final static int right_icon = R.id.right_icon;
    public final static int right_side = R.id.right_side;
    public final static int screen = R.id.screen;
    public final static int scrollView = R.id.scrollView;
    public final static int search_badge = R.id.search_badge;
    public final static int search_bar = R.id.search_bar;
    public final static int search_button = R.id.search_button;
    public final static int search_close_btn = R.id.search_close_btn;
    public final static int search_edit_frame = R.id.search_edit_frame;
    public final static int search_go_btn = R.id.search_go_btn;
    public final static int search_mag_icon = R.id.search_mag_icon;
    public final static int search_plate = R.id.search_plate;
    public final static int search_src_text = R.id.search_src_text;
    public final static int search_voice_btn = R.id.search_voice_btn;
    public final static int shortcut = R.id.shortcut;
    public final static int src_atop = R.id.src_atop;
    public final static int src_in = R.id.src_in;
    public final static int src_over = R.id.src_over;
    public final static int start = R.id.start;
    public final static int submenuarrow = R.id.submenuarrow;
    public final static int submit_area = R.id.submit_area;
    public final static int tabMode = R.id.tabMode;
    public final static int tag_transition_group = R.id.tag_transition_group;
    public final static int text = R.id.text;
    public final static int text2 = R.id.text2;
    public final static int time = R.id.time;
    public final static int title = R.id.title;
    public final static int up = R.id.up;
    public final static int wrap_content = R.id.wrap_content;


    public final static int action_bar = R.id.action_bar;

    public final static int action_bar_activity_content = R.id.action_bar_activity_content;

    public final static int action_bar_container = R.id.action_bar_container;

    public final static int action_bar_root = R.id.action_bar_root;

    public final static int action_bar_spinner = R.id.action_bar_spinner;

    public final static int action_bar_subtitle = R.id.action_bar_subtitle;

    public final static int action_bar_title = R.id.action_bar_title;

    public final static int action_container = R.id.action_container;

    public final static int action_context_bar = R.id.action_context_bar;

    public final static int action_divider = R.id.action_divider;

    public final static int action_image = R.id.action_image;

    public final static int action_menu_divider = R.id.action_menu_divider;

    public final static int action_menu_presenter = R.id.action_menu_presenter;

    public final static int action_mode_bar = R.id.action_mode_bar;

    public final static int action_mode_bar_stub = R.id.action_mode_bar_stub;

    public final static int action_mode_close_button = R.id.action_mode_close_button;

    public final static int action_text = R.id.action_text;

    public final static int actions = R.id.actions;

    public final static int add = R.id.add;

    public final static int alertTitle = R.id.alertTitle;

    public final static int async = R.id.async;

    public final static int blocking = R.id.blocking;

    public final static int buttonPanel = R.id.buttonPanel;

    public final static int contentPanel = R.id.contentPanel;

    public final static int custom = R.id.custom;

    public final static int customPanel = R.id.customPanel;

    public final static int decor_content_parent = R.id.decor_content_parent;

    public final static int default_activity_button = R.id.default_activity_button;

    public final static int expanded_menu = R.id.expanded_menu;

    public final static int forever = R.id.forever;

    public final static int icon_group = R.id.icon_group;

    public final static int info = R.id.info;

    public final static int italic = R.id.italic;

    public final static int keep_alive_scrollview = R.id.keep_alive_scrollview;

    public final static int keep_alive_current_phone_pre = R.id.keep_alive_current_phone_pre;

    public final static int keep_alive_setting_app_lock_setting = R.id.keep_alive_setting_app_lock_setting;

    public final static int listMode = R.id.listMode;

    public final static int message = R.id.message;

    public final static int multiply = R.id.multiply;

    public final static int none = R.id.none;

    public final static int normal = R.id.normal;

    public final static int notification_background = R.id.notification_background;

    public final static int notification_main_column = R.id.notification_main_column;

    public final static int notification_main_column_container = R.id.notification_main_column_container;

    public final static int parentPanel = R.id.parentPanel;

    public final static int scrollIndicatorDown = R.id.scrollIndicatorDown;

    public final static int scrollIndicatorUp = R.id.scrollIndicatorUp;

    public final static int select_dialog_listview = R.id.select_dialog_listview;

    public final static int spacer = R.id.spacer;

    public final static int split_action_bar = R.id.split_action_bar;

    public final static int textSpacerNoButtons = R.id.textSpacerNoButtons;

    public final static int textSpacerNoTitle = R.id.textSpacerNoTitle;

    public final static int title_template = R.id.title_template;

    public final static int top = R.id.top;

    public final static int topPanel = R.id.topPanel;

    public final static int uniform = R.id.uniform;

    public final static int titleDividerNoCustom = R.id.titleDividerNoCustom;
}
