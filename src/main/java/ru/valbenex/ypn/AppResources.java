/*
 * Holds integer resource identifiers, grouped by resource kind into nested holder classes: colors,
 * drawables, view IDs, layouts, mipmaps, strings, styles and XML files. The outer class and every
 * nested class have private constructors, so the values are reached only through the static
 * fields.
 */
package ru.valbenex.ypn;

public final class AppResources {
    /**
     * The private constructor stops the outer holder from being instantiated, and each nested
     * holder below uses the same pattern.
     */
    private AppResources() {
    }

    public static final class color {
        /**
         * The fields here and in the other holders are static but not final. They are therefore
         * not compile-time constants and are never inlined, so any reassignment is seen by every
         * later read.
         */
        public static int black = 2131034145;
        public static int purple_200 = 2131034876;
        public static int purple_500 = 2131034877;
        public static int purple_700 = 2131034878;
        public static int teal_200 = 2131034891;
        public static int teal_700 = 2131034892;
        public static int white = 2131034895;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int ic_vpn_key = 2131165339;
        public static int tv_banner = 2131165416;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_icon = 2131231173;
        public static int widget_root = 2131231174;
        public static int widget_status = 2131231175;

        private id() {
        }
    }

    public static final class layout {
        /**
         * Each value identifies a whole layout resource that can be inflated, not a single view.
         */
        public static int activity_main = 2131427356;
        public static int widget_vpn = 2131427438;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int shortcut_connect = 2131689640;
        public static int shortcut_connect_long = 2131689641;
        public static int shortcut_disconnect = 2131689642;
        public static int shortcut_disconnect_long = 2131689643;
        public static int widget_description = 2131689647;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_YPN = 2131755636;
        public static int Theme_ypn_client = 2131755637;

        private style() {
        }
    }

    public static final class xml {
        /**
         * These identify XML resource files as a whole, not individual values.
         */
        public static int file_paths = 2131886080;
        public static int file_paths_logs = 2131886081;
        public static int network_security_config = 2131886083;
        public static int shortcuts = 2131886084;
        public static int ypn_widget_info = 2131886085;

        private xml() {
        }
    }
}
