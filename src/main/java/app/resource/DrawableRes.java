/*
 * Holds named int identifiers as public static final fields, with no methods and no mutable state,
 * so every use is a plain field read. Each field is a constant variable, so Java copies its number
 * into each class that reads it at compile time; a value edited here does not reach already
 * compiled callers until they are rebuilt as well.
 */
package app.resource;

/**
 * Declared final so no subclass can add or hide fields. Every member is static, so an instance
 * made through the default constructor would carry nothing.
 */
public final class DrawableRes {
    /**
     * From here through abc_vector_test the values form one unbroken run, 2131165301 up to
     * 2131165386, rising by one per line, so these 86 fields take 86 consecutive numbers; a field
     * slotted into the middle of this run would collide with a neighbour unless the rest were
     * renumbered.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165301;
    public static final int abc_action_bar_item_background_material = 2131165302;
    public static final int abc_btn_borderless_material = 2131165303;
    public static final int abc_btn_check_material = 2131165304;
    public static final int abc_btn_check_material_anim = 2131165305;
    /**
     * A trailing number such as _000 or _015 is part of the field name only; the two fields hold
     * their own values, 2131165306 and 2131165307, and nothing in this class derives one from the
     * other.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165306;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165307;
    public static final int abc_btn_colored_material = 2131165308;
    public static final int abc_btn_default_mtrl_shape = 2131165309;
    public static final int abc_btn_radio_material = 2131165310;
    public static final int abc_btn_radio_material_anim = 2131165311;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165312;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165313;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165314;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165315;
    public static final int abc_cab_background_internal_bg = 2131165316;
    public static final int abc_cab_background_top_material = 2131165317;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165318;
    public static final int abc_control_background_material = 2131165319;
    public static final int abc_dialog_material_background = 2131165320;
    public static final int abc_edit_text_material = 2131165321;
    public static final int abc_ic_ab_back_material = 2131165322;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165323;
    public static final int abc_ic_clear_material = 2131165324;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165325;
    public static final int abc_ic_go_search_api_material = 2131165326;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165327;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165328;
    public static final int abc_ic_menu_overflow_material = 2131165329;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165330;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165331;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165332;
    public static final int abc_ic_search_api_material = 2131165333;
    /**
     * The three star fields differ only by their size suffix and hold three separate consecutive
     * values, 2131165334 to 2131165336.
     */
    public static final int abc_ic_star_black_16dp = 2131165334;
    public static final int abc_ic_star_black_36dp = 2131165335;
    public static final int abc_ic_star_black_48dp = 2131165336;
    public static final int abc_ic_star_half_black_16dp = 2131165337;
    public static final int abc_ic_star_half_black_36dp = 2131165338;
    public static final int abc_ic_star_half_black_48dp = 2131165339;
    public static final int abc_ic_voice_search_api_material = 2131165340;
    public static final int abc_item_background_holo_dark = 2131165341;
    public static final int abc_item_background_holo_light = 2131165342;
    public static final int abc_list_divider_material = 2131165343;
    public static final int abc_list_divider_mtrl_alpha = 2131165344;
    public static final int abc_list_focused_holo = 2131165345;
    public static final int abc_list_longpressed_holo = 2131165346;
    public static final int abc_list_pressed_holo_dark = 2131165347;
    public static final int abc_list_pressed_holo_light = 2131165348;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165349;
    public static final int abc_list_selector_background_transition_holo_light = 2131165350;
    public static final int abc_list_selector_disabled_holo_dark = 2131165351;
    public static final int abc_list_selector_disabled_holo_light = 2131165352;
    public static final int abc_list_selector_holo_dark = 2131165353;
    public static final int abc_list_selector_holo_light = 2131165354;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165355;
    public static final int abc_popup_background_mtrl_mult = 2131165356;
    public static final int abc_ratingbar_indicator_material = 2131165357;
    public static final int abc_ratingbar_material = 2131165358;
    public static final int abc_ratingbar_small_material = 2131165359;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165360;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165361;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165362;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165363;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165364;
    public static final int abc_seekbar_thumb_material = 2131165365;
    public static final int abc_seekbar_tick_mark_material = 2131165366;
    public static final int abc_seekbar_track_material = 2131165367;
    public static final int abc_spinner_mtrl_am_alpha = 2131165368;
    public static final int abc_spinner_textfield_background_material = 2131165369;
    public static final int abc_switch_thumb_material = 2131165370;
    public static final int abc_switch_track_mtrl_alpha = 2131165371;
    public static final int abc_tab_indicator_material = 2131165372;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165373;
    public static final int abc_text_cursor_material = 2131165374;
    /**
     * The six text_select_handle fields pair dark and light for left, middle and right, taking
     * 2131165375 to 2131165380 with dark one below light each time.
     */
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165375;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165376;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165377;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165378;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165379;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165380;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165381;
    public static final int abc_textfield_default_mtrl_alpha = 2131165382;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165383;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165384;
    public static final int abc_textfield_search_material = 2131165385;
    public static final int abc_vector_test = 2131165386;
    /**
     * The run breaks here: the value jumps from 2131165386 to 2131165391, so no field in this
     * class holds 2131165387 through 2131165390; the four btn_checkbox fields then run
     * consecutively to 2131165394.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165391;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165392;
    public static final int btn_checkbox_unchecked_mtrl = 2131165393;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165394;
    /**
     * A second gap leaves 2131165395 to 2131165397 held by no field here, and the four btn_radio
     * fields take 2131165398 to 2131165401.
     */
    public static final int btn_radio_off_mtrl = 2131165398;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165399;
    public static final int btn_radio_on_mtrl = 2131165400;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165401;
    /**
     * The largest jump in the class, from 2131165401 to 2131165490; the twelve fields from here
     * through notify_panel_notification_icon_bg are consecutive again and end at 2131165501.
     */
    public static final int notification_action_background = 2131165490;
    public static final int notification_bg = 2131165491;
    public static final int notification_bg_low = 2131165492;
    public static final int notification_bg_low_normal = 2131165493;
    public static final int notification_bg_low_pressed = 2131165494;
    public static final int notification_bg_normal = 2131165495;
    public static final int notification_bg_normal_pressed = 2131165496;
    public static final int notification_icon_background = 2131165497;
    public static final int notification_template_icon_bg = 2131165498;
    public static final int notification_template_icon_low_bg = 2131165499;
    public static final int notification_tile_bg = 2131165500;
    public static final int notify_panel_notification_icon_bg = 2131165501;
    /**
     * The last two fields sit after another gap, at 2131165506 and 2131165507, so the ids here
     * span 2131165301 to 2131165507, rise down the file, and no value appears twice; a new field
     * needs a number none of these already hold.
     */
    public static final int tooltip_frame_dark = 2131165506;
    public static final int tooltip_frame_light = 2131165507;
}
