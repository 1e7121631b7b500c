/*
 * Holds a fixed table of named int constants whose values all share the high half 0x7f06 and
 * differ in the low half, so other code can pass a name instead of a raw number. The class has no
 * methods and no mutable state, and callers only read its fields. Each field is a static final int
 * with a literal initializer, so javac copies the number into every class that reads it. A changed
 * value therefore reaches a caller only after that caller is recompiled, and every field is valid
 * as a switch case label.
 */
package app.resources;

/*
 * 所有得可用的尺寸列表
 * */
public final class Dimens
{
    /**
     * The first run rises by exactly one per field from 0x7f060001, which is 2131099649 in decimal
     * (0x7f060000 = 2131099648, plus 1). The top byte 0x7f is below 0x80, so every value in this
     * class is positive in a signed 32-bit int.
     */
    public static final int abc_action_bar_content_inset_material = 0x7f060001;
    public static final int abc_action_bar_content_inset_with_nav = 0x7f060002;
    public static final int abc_action_bar_default_height_material = 0x7f060003;
    public static final int abc_action_bar_default_padding_end_material = 0x7f060004;
    public static final int abc_action_bar_default_padding_start_material = 0x7f060005;
    public static final int abc_action_bar_elevation_material = 0x7f060006;
    public static final int abc_action_bar_icon_vertical_padding_material = 0x7f060007;
    public static final int abc_action_bar_overflow_padding_end_material = 0x7f060008;
    public static final int abc_action_bar_overflow_padding_start_material = 0x7f060009;
    /**
     * The low half jumps from 0x0009 to 0x000c here because 0x000a and 0x000b are assigned further
     * down in the trailing block. Reading the fields in declaration order alone therefore does not
     * show which numbers are free.
     */
    public static final int abc_action_bar_subtitle_bottom_margin_material = 0x7f06000c;
    public static final int abc_action_bar_subtitle_top_margin_material = 0x7f06000d;
    public static final int abc_action_button_min_height_material = 0x7f06000e;
    public static final int abc_action_button_min_width_material = 0x7f06000f;
    public static final int abc_action_button_min_width_overflow_material = 0x7f060010;
    public static final int abc_alert_dialog_button_bar_height = 0x7f060011;
    public static final int abc_alert_dialog_button_dimen = 0x7f060012;
    public static final int abc_button_inset_horizontal_material = 0x7f060013;
    public static final int abc_button_inset_vertical_material = 0x7f060014;
    public static final int abc_button_padding_horizontal_material = 0x7f060015;
    public static final int abc_button_padding_vertical_material = 0x7f060016;
    /**
     * This run resumes at 0x0019 because 0x0017 and 0x0018 are also given out in the trailing
     * block, not left unused.
     */
    public static final int abc_control_corner_material = 0x7f060019;
    public static final int abc_control_inset_material = 0x7f06001a;
    public static final int abc_control_padding_material = 0x7f06001b;
    public static final int abc_dialog_corner_radius_material = 0x7f06001c;
    public static final int abc_dialog_fixed_height_major = 0x7f06001d;
    public static final int abc_dialog_fixed_height_minor = 0x7f06001e;
    public static final int abc_dialog_fixed_width_major = 0x7f06001f;
    public static final int abc_dialog_fixed_width_minor = 0x7f060020;
    public static final int abc_dialog_list_padding_bottom_no_buttons = 0x7f060021;
    public static final int abc_dialog_list_padding_top_no_title = 0x7f060022;
    public static final int abc_dialog_min_width_major = 0x7f060023;
    public static final int abc_dialog_min_width_minor = 0x7f060024;
    public static final int abc_dialog_padding_material = 0x7f060025;
    public static final int abc_dialog_padding_top_material = 0x7f060026;
    public static final int abc_dialog_title_divider_material = 0x7f060027;
    public static final int abc_disabled_alpha_material_dark = 0x7f060028;
    public static final int abc_disabled_alpha_material_light = 0x7f060029;
    /**
     * 0x002a and 0x002b likewise belong to trailing-block fields, which is why this field starts
     * at 0x002c.
     */
    public static final int abc_dropdownitem_text_padding_right = 0x7f06002c;
    public static final int abc_edit_text_inset_bottom_material = 0x7f06002d;
    public static final int abc_edit_text_inset_horizontal_material = 0x7f06002e;
    public static final int abc_edit_text_inset_top_material = 0x7f06002f;
    public static final int abc_floating_window_z = 0x7f060030;
    public static final int abc_list_item_height_large_material = 0x7f060031;
    public static final int abc_list_item_height_material = 0x7f060032;
    public static final int abc_list_item_height_small_material = 0x7f060033;
    public static final int abc_list_item_padding_horizontal_material = 0x7f060034;
    public static final int abc_panel_menu_list_width = 0x7f060035;
    public static final int abc_progress_bar_height_material = 0x7f060036;
    /**
     * The step from 0x0036 to 0x0039 skips two values that the trailing block holds, 0x0037 and
     * 0x0038.
     */
    public static final int abc_seekbar_track_background_height_material = 0x7f060039;
    public static final int abc_seekbar_track_progress_height_material = 0x7f06003a;
    public static final int abc_select_dialog_padding_start_material = 0x7f06003b;
    public static final int abc_switch_padding = 0x7f06003c;
    public static final int abc_text_size_body_1_material = 0x7f06003d;
    public static final int abc_text_size_body_2_material = 0x7f06003e;
    public static final int abc_text_size_button_material = 0x7f06003f;
    public static final int abc_text_size_caption_material = 0x7f060040;
    public static final int abc_text_size_display_1_material = 0x7f060041;
    public static final int abc_text_size_display_2_material = 0x7f060042;
    public static final int abc_text_size_display_3_material = 0x7f060043;
    public static final int abc_text_size_display_4_material = 0x7f060044;
    public static final int abc_text_size_headline_material = 0x7f060045;
    public static final int abc_text_size_large_material = 0x7f060046;
    public static final int abc_text_size_medium_material = 0x7f060047;
    public static final int abc_text_size_menu_header_material = 0x7f060048;
    public static final int abc_text_size_menu_material = 0x7f060049;
    public static final int abc_text_size_small_material = 0x7f06004a;
    public static final int abc_text_size_subhead_material = 0x7f06004b;
    public static final int abc_text_size_subtitle_material_toolbar = 0x7f06004c;
    public static final int abc_text_size_title_material = 0x7f06004d;
    public static final int abc_text_size_title_material_toolbar = 0x7f06004e;
    /**
     * After 0x004e the next value is 0x0055, and no field in this class holds 0x004f through
     * 0x0054. From here on the values form separate clusters, so a field's number cannot be
     * inferred from its position.
     */
    public static final int compat_button_inset_horizontal_material = 0x7f060055;
    public static final int compat_button_inset_vertical_material = 0x7f060056;
    public static final int compat_button_padding_horizontal_material = 0x7f060057;
    public static final int compat_button_padding_vertical_material = 0x7f060058;
    public static final int compat_control_corner_material = 0x7f060059;
    public static final int compat_notification_large_icon_max_height = 0x7f06005a;
    public static final int compat_notification_large_icon_max_width = 0x7f06005b;
    /**
     * No two fields in the class share a value, counting both the ordered runs and the trailing
     * block. Any code that compares these numbers or switches on them relies on that. A new field
     * has to take a number that none of these fields already holds, or two names would become
     * indistinguishable.
     */
    public static final int disabled_alpha_material_dark = 0x7f06008c;
    public static final int disabled_alpha_material_light = 0x7f06008d;
    public static final int highlight_alpha_material_colored = 0x7f060097;
    public static final int highlight_alpha_material_dark = 0x7f060098;
    public static final int highlight_alpha_material_light = 0x7f060099;
    public static final int hint_alpha_material_dark = 0x7f06009a;
    public static final int hint_alpha_material_light = 0x7f06009b;
    public static final int hint_pressed_alpha_material_dark = 0x7f06009c;
    public static final int hint_pressed_alpha_material_light = 0x7f06009d;
    /**
     * This cluster covers 0x013d through 0x014b without a gap. That is fifteen values, since 0x14b
     * - 0x13d + 1 = 15, matching the fifteen fields in the run.
     */
    public static final int notification_action_icon_size = 0x7f06013d;
    public static final int notification_action_text_size = 0x7f06013e;
    public static final int notification_big_circle_margin = 0x7f06013f;
    public static final int notification_content_margin_start = 0x7f060140;
    public static final int notification_large_icon_height = 0x7f060141;
    public static final int notification_large_icon_width = 0x7f060142;
    public static final int notification_main_column_padding_top = 0x7f060143;
    public static final int notification_media_narrow_margin = 0x7f060144;
    public static final int notification_right_icon_size = 0x7f060145;
    public static final int notification_right_side_padding_top = 0x7f060146;
    public static final int notification_small_icon_background_padding = 0x7f060147;
    public static final int notification_small_icon_size_as_large = 0x7f060148;
    public static final int notification_subtext_size = 0x7f060149;
    public static final int notification_top_pad = 0x7f06014a;
    public static final int notification_top_pad_large_text = 0x7f06014b;
    /**
     * The tooltip_ values span 0x0153 to 0x015a, but they are split across two places: 0x0153 to
     * 0x0155 and 0x0158 are here, and 0x0156, 0x0157, 0x0159 and 0x015a are at the end of the
     * class.
     */
    public static final int tooltip_corner_radius = 0x7f060153;
    public static final int tooltip_horizontal_padding = 0x7f060154;
    public static final int tooltip_margin = 0x7f060155;
    public static final int tooltip_vertical_padding = 0x7f060158;
    /**
     * The remaining fields are out of numeric order and fill the gaps left above: 0x000a, 0x000b,
     * 0x0017, 0x0018, 0x002a, 0x002b, 0x0037, 0x0038, 0x0156, 0x0157, 0x0159 and 0x015a. Field
     * order in a class does not affect the values, so moving these lines changes nothing as long
     * as each number stays with its name.
     */
    public static final int abc_action_bar_stacked_max_height = 0x7f06000a;
    public static final int abc_action_bar_stacked_tab_max_width = 0x7f06000b;
    public static final int abc_cascading_menus_min_smallest_width = 0x7f060017;
    public static final int abc_config_prefDialogWidth = 0x7f060018;
    public static final int abc_dropdownitem_icon_width = 0x7f06002a;
    public static final int abc_dropdownitem_text_padding_left = 0x7f06002b;
    public static final int abc_search_view_preferred_height = 0x7f060037;
    public static final int abc_search_view_preferred_width = 0x7f060038;
    public static final int tooltip_precise_anchor_extra_offset = 0x7f060156;
    public static final int tooltip_precise_anchor_threshold = 0x7f060157;
    /**
     * tooltip_y_offset_touch (0x015a) is declared before tooltip_y_offset_non_touch (0x0159). The
     * swap exists only in source order and does not change which value either name yields.
     */
    public static final int tooltip_y_offset_touch = 0x7f06015a;
    public static final int tooltip_y_offset_non_touch = 0x7f060159;
}
