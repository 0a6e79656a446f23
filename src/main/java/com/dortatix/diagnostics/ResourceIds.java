/*
 * Holds named int values that other code reads by group and name, such as
 * ResourceIds.layout.dead_pixel or ResourceIds.string.fail. The values sit in nine static nested
 * holder classes: anim, color, dimen, drawable, id, layout, menu, string and style. The outer
 * class and every nested class are final and have only a private constructor, so nothing creates
 * or extends them, and all access is through static fields. The fields are public, static and not
 * final, so they act as shared global state that any code can read or reassign. No method here
 * computes or checks a value; each value is the literal it is declared with.
 */
package com.dortatix.diagnostics;

/**
 * A namespace only, with no instance state or behaviour. Because it is final and its sole
 * constructor is private, the nested classes are reachable only by qualified names such as
 * ResourceIds.id.touch_screen. That qualification matters, because several simple names appear in
 * more than one group with different values.
 */
public final class ResourceIds {
    /**
     * The private constructor, together with the absence of any factory, stops ResourceIds from
     * being instantiated, so all use is static. Each nested class below repeats this pattern for
     * the same reason.
     */
    private ResourceIds() {}

    /**
     * Animation entries, in two pairs of consecutive values: bottom_menu_down and bottom_menu_up
     * at 2131771980 and 2131771981, then fade_in and fade_out at 2131771994 and 2131771995. All
     * four lie in a range that no other group in this class uses.
     */
    public static final class anim {
        private anim() {}

        /**
         * These fields are public static but not final, so javac does not treat them as
         * compile-time constants. They cannot serve as case labels in a switch, and each read
         * returns the current value rather than one copied in at compile time. An assignment from
         * any code changes the value every later reader sees. The same holds for every field in
         * every group here.
         */
        public static int bottom_menu_down = 2130771980;
        public static int bottom_menu_up = 2130771981;
        public static int fade_in = 2130771994;
        public static int fade_out = 2130771995;
    }

    /**
     * Colour entries. The four values rise with declaration order but are not consecutive:
     * 2131034173, 2131034200, 2131034201 and 2131034222. Only pressed_color is exactly one above
     * orange.
     */
    public static final class color {
        private color() {}

        public static int default_color = 2131034173;
        public static int orange = 2131034200;
        public static int pressed_color = 2131034201;
        public static int text_shadow = 2131034222;
    }

    /**
     * Dimension entries. There are just two, with consecutive values 2131099729 and 2131099730,
     * one for the horizontal margin and one for the vertical.
     */
    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
    }

    /**
     * Drawable entries. Their values range from 2131165264 to 2131165331 and are not contiguous.
     * For example, border_transparent is 2131165267 but button_dialer is 2131165276. A drawable
     * therefore cannot be reached by adding an offset to a neighbouring entry.
     */
    public static final class drawable {
        private drawable() {}

        public static int bg_key = 2131165264;
        public static int blue_circle = 2131165265;
        public static int border = 2131165266;
        public static int border_transparent = 2131165267;
        public static int button_dialer = 2131165276;
        public static int circle = 2131165277;
        public static int green_circle = 2131165300;
        public static int ic_hw_sensors_accelerometer = 2131165314;
        public static int preview_custom_button = 2131165330;
        public static int red_circle = 2131165331;
    }

    /**
     * View id entries, the second-largest group here. Several simple names in this group also
     * appear in the layout or string group with different values, for example touch_screen,
     * video_activity_layout, zoom_header and action_settings. A caller that imports the wrong
     * nested class still compiles but gets another group's number.
     */
    public static final class id {
        private id() {}

        /**
         * Names beginning with an upper-case letter come first because declarations follow
         * character-code order, in which 'Z' precedes 'a'. In this group the values also rise in
         * the same order: DeadPixelHeader is 2131230722 and the last entry, zoom_instruction, is
         * 2131231132.
         */
        public static int DeadPixelHeader = 2131230722;
        public static int KeypadPhysicalButtonsTest = 2131230724;
        public static int Line1 = 2131230725;
        public static int Line2 = 2131230726;
        public static int LinearTop = 2131230727;
        public static int MainRelativeLayoutSec = 2131230730;
        public static int acceHeader = 2131230733;
        public static int acceLayout = 2131230734;
        public static int acce_instructions = 2131230735;
        public static int accelormeterLayout = 2131230736;
        /**
         * The same simple name exists as ResourceIds.string.action_settings with the value
         * 2131689521. This one is 2131230786, so the two cannot be swapped.
         */
        public static int action_settings = 2131230786;
        public static int ask_the_user = 2131230805;
        public static int blueProgress = 2131230813;
        public static int blueProgressLayout = 2131230814;
        public static int blueSwitch = 2131230815;
        public static int blueSwitchR = 2131230816;
        public static int btn_diagnostics_abort = 2131230821;
        public static int btn_diagnostics_skip = 2131230822;
        public static int btn_diagnostics_skip2 = 2131230823;
        public static int btn_preview_diagnostics_fail = 2131230825;
        public static int bullseye = 2131230827;
        public static int button_call = 2131230829;
        public static int button_delete = 2131230830;
        /**
         * The ten digit buttons hold consecutive values. button_num_0 is 2131230831 and
         * button_num_9 is 2131230840, so for digit d the value equals button_num_0 + d; for d = 7
         * that gives 2131230838, which is button_num_7. Nothing here enforces that spacing beyond
         * the literals themselves.
         */
        public static int button_num_0 = 2131230831;
        public static int button_num_1 = 2131230832;
        public static int button_num_2 = 2131230833;
        public static int button_num_3 = 2131230834;
        public static int button_num_4 = 2131230835;
        public static int button_num_5 = 2131230836;
        public static int button_num_6 = 2131230837;
        public static int button_num_7 = 2131230838;
        public static int button_num_8 = 2131230839;
        public static int button_num_9 = 2131230840;
        /**
         * The hashtag and star buttons follow the digits at 2131230841 and 2131230842, so the
         * keypad ids run without gaps from button_num_0 to button_num_star. button_call and
         * button_delete sit just before them at 2131230829 and 2131230830.
         */
        public static int button_num_hashtag = 2131230841;
        public static int button_num_star = 2131230842;
        public static int buttoncapture = 2131230843;
        public static int buttoncapture2 = 2131230844;
        public static int buttoncapture2_done = 2131230845;
        public static int buttoncapture_done = 2131230846;
        public static int camera_picture = 2131230847;
        public static int camera_picture_2 = 2131230848;
        public static int camera_preview = 2131230849;
        public static int camera_preview_texture2 = 2131230850;
        public static int camera_preview_texture_video = 2131230851;
        public static int captrueVideoButton = 2131230852;
        public static int captrueVideoButton2 = 2131230853;
        public static int checkImage = 2131230857;
        public static int circleViewID = 2131230861;
        public static int container = 2131230863;
        public static int control = 2131230866;
        public static int count_down = 2131230867;
        public static int dead_pixelInstructions = 2131230871;
        public static int dead_pixel_screen = 2131230872;
        public static int dead_pixel_text = 2131230873;
        public static int displayIcon = 2131230881;
        public static int displayIconAccelerometer = 2131230882;
        public static int displayIconPhysicalButtonKeypad = 2131230883;
        public static int displayIconPhysicalButtonKeypad2 = 2131230884;
        public static int fail_button = 2131230891;
        public static int fingers_num = 2131230892;
        public static int genericLinearTitle = 2131230901;
        public static int genericLinearTitle_sec = 2131230902;
        public static int generic_countdown_timer = 2131230903;
        public static int generic_icon = 2131230904;
        public static int generic_icon_sec = 2131230905;
        public static int generic_image_full = 2131230906;
        public static int generic_linear_instructions = 2131230907;
        public static int generic_progressBar_sec = 2131230908;
        public static int generic_recording_timer = 2131230909;
        public static int generic_relative_header = 2131230910;
        public static int generic_scroll_instructions = 2131230911;
        public static int generic_text_header = 2131230912;
        public static int generic_text_header_sec = 2131230913;
        public static int generic_text_instructions = 2131230914;
        public static int generic_text_instructions_footer = 2131230915;
        public static int generic_text_instructions_sec = 2131230916;
        public static int greenProgress = 2131230918;
        public static int greenProgressLayout = 2131230919;
        public static int greenSwitch = 2131230920;
        public static int greenSwitchR = 2131230921;
        public static int header_layout = 2131230934;
        public static int layout_btns = 2131230949;
        public static int layout_capture = 2131230950;
        public static int layout_gyroscope = 2131230951;
        public static int layout_image_full = 2131230952;
        public static int layout_img = 2131230953;
        public static int layout_skip = 2131230954;
        public static int layout_toolbar = 2131230955;
        /**
         * The six left-side entries are consecutive, from 2131230958 to 2131230963, and come in
         * circle/next pairs per colour: blue, then green, then red. Within each pair, next is
         * circle plus one.
         */
        public static int left_blue_circle = 2131230958;
        public static int left_blue_next = 2131230959;
        public static int left_green_circle = 2131230960;
        public static int left_green_next = 2131230961;
        public static int left_red_circle = 2131230962;
        public static int left_red_next = 2131230963;
        public static int linearTitle = 2131230968;
        public static int max_num_of_installed_apps = 2131230973;
        public static int multi_touch_header = 2131230976;
        public static int multi_touch_instructions = 2131230977;
        public static int no_button = 2131230982;
        public static int physicalButtonkKeyPadHeader = 2131230994;
        public static int physicalButtonkeyPadInstuctionsK = 2131230995;
        public static int redProgress = 2131231000;
        public static int redProgressLayout = 2131231001;
        public static int redSwitch = 2131231002;
        public static int redSwitchR = 2131231003;
        /**
         * The right-side entries do not mirror the left-side spacing. right_green_next is
         * 2131231010 but right_red_circle is 2131231012, leaving 2131231011 unused here. So
         * left_blue_circle to right_blue_circle differs by 49 (958 to 1007), while left_red_circle
         * to right_red_circle differs by 50 (962 to 1012). A fixed left-to-right offset gives the
         * wrong value for red.
         */
        public static int right_blue_circle = 2131231007;
        public static int right_blue_next = 2131231008;
        public static int right_green_circle = 2131231009;
        public static int right_green_next = 2131231010;
        public static int right_red_circle = 2131231012;
        public static int right_red_next = 2131231013;
        public static int scrollKeypad = 2131231019;
        public static int scrollView = 2131231020;
        public static int sensor_image_full = 2131231033;
        public static int sizeMarkerText = 2131231038;
        public static int sizeMarkerTextIn = 2131231039;
        public static int sizeMarkerTextOut = 2131231040;
        public static int steel_ball = 2131231052;
        public static int surfaceView = 2131231055;
        public static int target = 2131231070;
        public static int test_countdown_Timer = 2131231071;
        public static int texture = 2131231076;
        public static int timerTextView = 2131231082;
        public static int timerTextView2 = 2131231083;
        public static int title_layout = 2131231086;
        public static int toast1 = 2131231089;
        public static int toast2 = 2131231090;
        public static int toast3 = 2131231091;
        public static int touchScreenSurfaceView = 2131231097;
        /**
         * The layout group also declares touch_screen, with the value 2131427400. This id entry is
         * 2131231098, so code that inflates the layout and code that finds the view must each name
         * their own group.
         */
        public static int touch_screen = 2131231098;
        public static int touch_screen_header = 2131231099;
        public static int touch_screen_instructions = 2131231100;
        public static int tv_number = 2131231101;
        public static int ui_container = 2131231102;
        public static int uncoverd_area = 2131231104;
        public static int update = 2131231107;
        public static int videoID = 2131231109;
        public static int videoView = 2131231110;
        /**
         * The name repeats in the layout group as 2131427401. This entry, at 2131231111, belongs
         * only to the id group.
         */
        public static int video_activity_layout = 2131231111;
        public static int videorecord = 2131231112;
        public static int view_preview_linesep_btns = 2131231113;
        public static int view_preview_linesep_instructions = 2131231114;
        public static int view_preview_linesep_title = 2131231115;
        public static int view_preview_linesep_title_sec = 2131231116;
        public static int xAxis = 2131231127;
        public static int yAxis = 2131231128;
        public static int zAxis = 2131231129;
        /**
         * The string group also has zoom_header, at 2131689781. The three zoom entries here are
         * consecutive, from 2131231130 to 2131231132.
         */
        public static int zoom_header = 2131231130;
        public static int zoom_illustration = 2131231131;
        public static int zoom_instruction = 2131231132;
    }

    /**
     * Layout entries, declared in name order with values rising from 2131427356 to 2131427401 and
     * with gaps. For example, activity_activity_for_result is 2131427357 but
     * activity_camera_video_test is 2131427359.
     */
    public static final class layout {
        private layout() {}

        /**
         * The name is kept exactly as declared. Any lookup must use this spelling, because fields
         * are matched by exact name at compile time.
         */
        public static int activity_accelerometer_sensor = 2131427356;
        public static int activity_activity_for_result = 2131427357;
        public static int activity_camera_video_test = 2131427359;
        public static int activity_diagnostics_generic = 2131427360;
        public static int activity_diagnostics_generic_sec = 2131427361;
        public static int activity_dialpad = 2131427363;
        public static int activity_discoloration = 2131427364;
        public static int activity_face_detector_test2 = 2131427365;
        public static int activity_gyroscope_sensor = 2131427367;
        public static int activity_hidden = 2131427368;
        public static int activity_multi_touch = 2131427369;
        public static int activity_sensos_accelerometer_interactive = 2131427371;
        public static int activity_touch_accuracy = 2131427373;
        public static int camera_picture_test = 2131427376;
        public static int camera_picture_test2 = 2131427377;
        public static int camera_video_test2 = 2131427378;
        public static int dead_pixel = 2131427381;
        public static int gesture_zoom = 2131427383;
        public static int keypad_physical_button_test = 2131427387;
        public static int text = 2131427399;
        /**
         * This shares its simple name with ResourceIds.id.touch_screen, which is 2131231098. The
         * difference matters wherever one of the two is passed where the other is expected, since
         * both are plain ints and the compiler cannot tell them apart.
         */
        public static int touch_screen = 2131427400;
        public static int video_activity_layout = 2131427401;
    }

    /**
     * The menu group holds a single entry, menu_main, at 2131492864. Its value range does not
     * overlap any other group.
     */
    public static final class menu {
        private menu() {}

        public static int menu_main = 2131492864;
    }

    /**
     * String entries, the largest group here with more entries than id. Values rise in declaration
     * order from 2131689472 to 2131689782 but skip ranges; for instance, VoiceCall_toast2 is
     * 2131689485 and the next entry, ac_charger_test2_header, is 2131689513.
     */
    public static final class string {
        private string() {}

        /**
         * Java names are case-sensitive, so this field and earphones2_test_instructions below are
         * two distinct entries with different values: 2131689472 here and 2131689609 there. The
         * upper-case spelling sorts first and so appears at the top of the group.
         */
        public static int Earphones2_test_instructions = 2131689472;
        public static int Earphones3_test_header = 2131689473;
        public static int Earphones3_test_instructions = 2131689474;
        public static int Earphones_test_header = 2131689475;
        public static int Earphones_test_instructions = 2131689476;
        public static int Earphones_test_instructions_disconnect = 2131689477;
        public static int GPS_test_header = 2131689478;
        public static int GPS_test_instructions = 2131689479;
        public static int Take_picture = 2131689480;
        public static int VoiceCall_test_askHeader = 2131689481;
        public static int VoiceCall_test_description = 2131689482;
        public static int VoiceCall_toast1 = 2131689483;
        public static int VoiceCall_toast1_2 = 2131689484;
        public static int VoiceCall_toast2 = 2131689485;
        /**
         * The jump from 2131689485 on the line above to 2131689513 here shows that string values
         * are not dense. Code must take each value from its named field rather than compute it
         * from a neighbour.
         */
        public static int ac_charger_test2_header = 2131689513;
        public static int ac_charger_test2_instructions = 2131689514;
        public static int ac_charger_test_header = 2131689515;
        public static int ac_charger_test_instructions = 2131689516;
        public static int accelerometer_sensor_toast = 2131689517;
        public static int accelerometer_test_header = 2131689518;
        public static int accelerometer_test_instructions = 2131689519;
        public static int action_settings = 2131689521;
        public static int android = 2131689522;
        public static int baseband_test_header = 2131689526;
        public static int baseband_test_instructions = 2131689527;
        public static int battery_charging_test = 2131689528;
        public static int battery_health_test_instructions = 2131689529;
        public static int battery_health_test_title = 2131689530;
        public static int battery_level_header = 2131689531;
        public static int battery_level_instructions = 2131689532;
        public static int battery_temperature_header = 2131689533;
        public static int battery_temperature_instructions = 2131689534;
        public static int battery_voltage_header = 2131689535;
        public static int battery_voltage_instructions = 2131689536;
        public static int bluetooth_test_header = 2131689537;
        public static int bluetooth_test_instructions = 2131689538;
        public static int callDuration = 2131689539;
        public static int camera_flash_tes_askHeader = 2131689547;
        public static int camera_flash_tes_description = 2131689548;
        public static int camera_flash_tes_instructions = 2131689549;
        public static int camera_flash_test_header = 2131689550;
        public static int camera_front_toast1 = 2131689551;
        public static int camera_front_toast2 = 2131689552;
        public static int camera_front_toast3 = 2131689553;
        public static int camera_picture_front_test_askHeader = 2131689554;
        public static int camera_picture_rear_test_askHeader = 2131689555;
        public static int camera_picture_test_description = 2131689556;
        public static int camera_picture_test_header = 2131689557;
        public static int camera_picture_test_instructions = 2131689558;
        public static int camera_rear_instruction = 2131689559;
        public static int camera_rear_toast1 = 2131689560;
        public static int camera_video_front_test_askHeader = 2131689561;
        public static int camera_video_rear_test_askHeader = 2131689562;
        public static int camera_video_rear_test_askdescription = 2131689563;
        public static int camera_video_rear_toast1_1 = 2131689564;
        public static int camera_video_rear_toast1_2 = 2131689565;
        public static int camera_video_rear_toast2 = 2131689566;
        public static int cpu_test_header = 2131689585;
        public static int cpu_test_instructions = 2131689586;
        public static int data_network_detection_test_header = 2131689587;
        public static int data_network_detection_test_instructions = 2131689588;
        public static int dead_pixel_conclustion_msg = 2131689589;
        public static int dead_pixel_header = 2131689590;
        public static int dead_pixel_instructions = 2131689591;
        public static int dead_test_AskHeader = 2131689592;
        public static int device_button_question = 2131689595;
        public static int dialPad_icon_backspace = 2131689596;
        public static int dialpad_icon_call = 2131689597;
        public static int dimmingHeader = 2131689598;
        public static int dimming_test_askHeader = 2131689599;
        public static int dimming_test_description = 2131689600;
        public static int dimming_test_header = 2131689601;
        public static int dimming_test_instructions = 2131689602;
        public static int discoloration_test_askHeader = 2131689603;
        public static int discoloration_test_description = 2131689604;
        public static int discoloration_test_header = 2131689605;
        public static int discoloration_test_instructions = 2131689606;
        public static int discoloration_test_toast = 2131689607;
        public static int earphones2_test_askHeader = 2131689608;
        public static int earphones2_test_instructions = 2131689609;
        public static int earphones_test_description = 2131689610;
        public static int earpiece_test_ask_instruction = 2131689611;
        public static int earpiece_test_ask_title = 2131689612;
        public static int earpiece_test_header = 2131689613;
        public static int earpiece_test_instructions = 2131689614;
        public static int fail = 2131689615;
        public static int gestrue_swipe_instructions = 2131689620;
        public static int gesture_swipe_header = 2131689621;
        public static int ghost_screen_test_header = 2131689622;
        public static int ghost_screen_test_instructions = 2131689623;
        public static int gyroscope_test_instructions = 2131689628;
        public static int gyroscope_title = 2131689629;
        public static int gyroscope_toast1 = 2131689630;
        public static int gyroscope_toast2 = 2131689631;
        public static int headset_test = 2131689632;
        public static int headset_test_askHeader = 2131689633;
        public static int headset_test_description = 2131689634;
        public static int headset_test_header = 2131689635;
        public static int headset_test_instructions = 2131689636;
        public static int headset_testinstructions1 = 2131689637;
        public static int headset_testinstructions2 = 2131689638;
        public static int headset_testinstructions3 = 2131689639;
        public static int hello_world = 2131689640;
        public static int humidity_sensor_instructions = 2131689641;
        public static int humidity_sensor_sensor_header = 2131689642;
        public static int humidity_sensor_test_header = 2131689643;
        public static int iconhwondevicedisplay = 2131689644;
        public static int keypad_back_light_test_askHeader = 2131689645;
        public static int keypad_back_light_test_description = 2131689646;
        public static int keypad_back_light_test_header = 2131689647;
        public static int keypad_back_light_test_instructions = 2131689648;
        public static int keypad_physical_test_askHeader = 2131689649;
        public static int keypad_physical_test_description = 2131689650;
        public static int keypad_physical_test_header = 2131689651;
        public static int keypad_physical_test_instructions = 2131689652;
        public static int light_sensor_test_askHeader = 2131689662;
        public static int light_sensor_test_description = 2131689663;
        public static int light_sensor_test_header = 2131689664;
        public static int light_sensor_test_instructions = 2131689665;
        public static int light_sensor_test_progress_bar_text = 2131689666;
        public static int loud_speaker_test_askHeader = 2131689667;
        public static int loud_speaker_test_description = 2131689668;
        public static int loud_speaker_test_header = 2131689669;
        public static int loud_speaker_test_instructions = 2131689670;
        public static int microphone2_test_askHeader = 2131689671;
        public static int microphone2_test_instructions = 2131689672;
        public static int microphone_test_askHeader = 2131689673;
        public static int microphone_test_description = 2131689674;
        public static int microphone_test_header = 2131689675;
        public static int microphone_test_header2 = 2131689676;
        public static int microphone_test_instructions = 2131689677;
        /**
         * This entry, 2131689678, shares its name with ResourceIds.id.multi_touch_header,
         * 2131230976. The same applies to multi_touch_instructions, touch_screen_header and
         * touch_screen_instructions, which appear in both the id and string groups.
         */
        public static int multi_touch_header = 2131689678;
        public static int multi_touch_instructions = 2131689679;
        public static int nfc_alert_message = 2131689680;
        public static int nfc_alert_title = 2131689681;
        public static int nfc_interactive_test_instructions = 2131689682;
        public static int nfc_test_header = 2131689683;
        public static int nfc_test_instructions = 2131689684;
        public static int pressure_sensor_header = 2131689685;
        public static int pressure_sensor_instructions = 2131689686;
        public static int pressure_sensor_sensor_header = 2131689687;
        public static int proximity_alert_message = 2131689694;
        public static int proximity_sensor_test_askHeader = 2131689695;
        public static int proximity_sensor_test_description = 2131689696;
        public static int proximity_sensor_test_header = 2131689697;
        public static int proximity_sensor_test_instructions = 2131689698;
        public static int proximity_sensor_test_samsung_10_instructions = 2131689699;
        public static int proximity_sensor_test_vertical_instructions = 2131689700;
        public static int proximity_test_alert_header = 2131689701;
        public static int screen_abort = 2131689702;
        public static int screen_skip = 2131689703;
        /**
         * The entries signal_sterngth_header and signal_strength_header both exist, at 2131689705
         * and 2131689707, and so do the two matching instructions entries. They are separate
         * fields, and the value a caller gets depends on which exact spelling it names.
         */
        public static int signal_sterngth_header = 2131689705;
        public static int signal_sterngth_instructions = 2131689706;
        public static int signal_strength_header = 2131689707;
        public static int signal_strength_instructions = 2131689708;
        public static int speech_recognition_no_matching_result = 2131689712;
        public static int speech_recognition_test_title = 2131689713;
        public static int speech_recognition_user_instructions = 2131689714;
        public static int success = 2131689716;
        public static int title_activity_accharging_test2 = 2131689717;
        public static int title_activity_app_referrer_extractor = 2131689718;
        public static int title_activity_baseband__qualification = 2131689719;
        public static int title_activity_battery_level_test = 2131689720;
        public static int title_activity_battery_temperture_test = 2131689721;
        public static int title_activity_battery_usb_charging = 2131689722;
        public static int title_activity_battery_voltage_test = 2131689723;
        public static int title_activity_camera_video_test = 2131689724;
        public static int title_activity_connection_speed_qualification = 2131689725;
        public static int title_activity_data_connectivity_test = 2131689726;
        public static int title_activity_discoloration = 2131689727;
        public static int title_activity_earphones = 2131689728;
        public static int title_activity_earphones2 = 2131689729;
        public static int title_activity_earphones3 = 2131689730;
        public static int title_activity_earpiece = 2131689731;
        public static int title_activity_ghost_screen_test_activity = 2131689732;
        public static int title_activity_gps__status = 2131689733;
        public static int title_activity_gyroscope__sensor = 2131689734;
        public static int title_activity_humidity_sensor_test = 2131689735;
        public static int title_activity_installed_application = 2131689736;
        public static int title_activity_mce_diagnostics_test_library = 2131689737;
        public static int title_activity_mic2 = 2131689738;
        public static int title_activity_multi_touch = 2131689739;
        public static int title_activity_nfcstatus = 2131689740;
        public static int title_activity_pressure_test = 2131689741;
        public static int title_activity_sensos_accelerometer_interactive = 2131689742;
        public static int title_activity_signal_strength = 2131689743;
        public static int title_activity_test_launcher_activity = 2131689745;
        public static int title_activity_touch_accuracy = 2131689746;
        public static int title_activity_up_time_qualification = 2131689747;
        public static int title_activity_voice_call = 2131689748;
        public static int title_activity_wifi_detection_test = 2131689749;
        public static int touch_accuracy_header = 2131689750;
        public static int touch_accuracy_toast = 2131689751;
        public static int touch_acuracy_instructions = 2131689752;
        public static int touch_id_alert_header = 2131689753;
        public static int touch_id_alert_message = 2131689754;
        public static int touch_id_header = 2131689755;
        public static int touch_id_toast_message = 2131689756;
        public static int touch_id_toast_message2 = 2131689757;
        public static int touch_screen_activity_header = 2131689758;
        public static int touch_screen_header = 2131689759;
        public static int touch_screen_instructions = 2131689760;
        public static int up_time_header = 2131689761;
        public static int up_time_instructions = 2131689762;
        public static int usb_charger_test_header = 2131689763;
        public static int usb_charger_test_instructions = 2131689764;
        public static int user_installed_apps_header = 2131689765;
        public static int user_installed_apps_instructions = 2131689766;
        public static int vibration_test_askHeader = 2131689767;
        public static int vibration_test_description = 2131689768;
        public static int vibration_test_header = 2131689769;
        public static int vibration_test_instructions = 2131689770;
        public static int wifi_network_detection_test_header = 2131689773;
        public static int wifi_network_detection_test_instructions = 2131689774;
        public static int wireless_charging_disconnect = 2131689775;
        public static int wireless_charging_instructions = 2131689776;
        public static int wireless_charging_reconnect = 2131689777;
        public static int wireless_charging_skip = 2131689778;
        public static int wireless_charging_title = 2131689779;
        public static int wireless_charging_toast = 2131689780;
        public static int zoom_header = 2131689781;
        public static int zoom_test_instructions = 2131689782;
    }

    /**
     * Style entries. Because declarations follow character-code order of the names, and 'T' sorts
     * before '_', ThemeTransparent precedes Theme_AppCompat_Translucent. As a result this group's
     * values are not ascending.
     */
    public static final class style {
        private style() {}

        public static int AppTheme = 2131755014;
        /**
         * At 2131755288 this value is larger than the 2131755277 declared after it. It is the only
         * place in the class where a value is lower than the one declared before it in the same
         * group.
         */
        public static int ThemeTransparent = 2131755288;
        public static int Theme_AppCompat_Translucent = 2131755277;
    }
}
