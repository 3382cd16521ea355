/*
 * Groups int constants into two nested holder classes, one with names about sign-in button icons
 * and colors, the other about Play services prompts and sign-in text. Each field is a static final
 * literal, so the Java compiler copies its value into every class that reads it, and changing one
 * requires rebuilding those classes.
 */
package com.google.android.gms.a;

public final class a_2 {

    /**
     * a_3 uses every value from 2131165306 to 2131165326 exactly once, twenty-one fields in all.
     */
    public static final class a_3 {

        /**
         * Field order does not follow value order here; only the values matter to code that uses
         * them.
         */
        public static final int googleg_disabled_color_18 = 2131165325;
        public static final int googleg_standard_color_18 = 2131165326;
        public static final int common_full_open_on_phone = 2131165306;

        /**
         * The icon and text groups each run dark, disabled, light, with focused, normal and
         * normal_background variants after dark and light, numbered consecutively.
         */
        public static final int common_google_signin_btn_icon_dark = 2131165307;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165308;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165309;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165310;
        public static final int common_google_signin_btn_icon_disabled = 2131165311;
        public static final int common_google_signin_btn_icon_light = 2131165312;
        public static final int common_google_signin_btn_icon_light_focused = 2131165313;
        public static final int common_google_signin_btn_icon_light_normal = 2131165314;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165315;
        public static final int common_google_signin_btn_text_dark = 2131165316;
        public static final int common_google_signin_btn_text_dark_focused = 2131165317;
        public static final int common_google_signin_btn_text_dark_normal = 2131165318;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165319;
        public static final int common_google_signin_btn_text_disabled = 2131165320;
        public static final int common_google_signin_btn_text_light = 2131165321;
        public static final int common_google_signin_btn_text_light_focused = 2131165322;
        public static final int common_google_signin_btn_text_light_normal = 2131165323;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165324;
    }

    /**
     * b holds seventeen distinct values from 2131558473 to 2131558490; 2131558481 is the only
     * number in that range not used.
     */
    public static final class b {

        public static final int common_google_play_services_notification_channel_name = 2131558479;
        public static final int common_google_play_services_notification_ticker = 2131558480;
        public static final int common_google_play_services_unsupported_text = 2131558482;
        public static final int common_google_play_services_update_button = 2131558483;
        public static final int common_google_play_services_update_text = 2131558484;
        public static final int common_google_play_services_update_title = 2131558485;
        public static final int common_google_play_services_updating_text = 2131558486;
        public static final int common_google_play_services_wear_update_text = 2131558487;
        public static final int common_open_on_phone = 2131558488;

        public static final int common_signin_button_text = 2131558489;
        public static final int common_signin_button_text_long = 2131558490;
        /**
         * These enable and install entries carry the lowest values in b even though they are
         * listed last.
         */
        public static final int common_google_play_services_enable_button = 2131558473;
        public static final int common_google_play_services_enable_text = 2131558474;
        public static final int common_google_play_services_enable_title = 2131558475;
        public static final int common_google_play_services_install_button = 2131558476;
        public static final int common_google_play_services_install_text = 2131558477;
        public static final int common_google_play_services_install_title = 2131558478;
    }
}
