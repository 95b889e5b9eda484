package org.welnozo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int cdv_background_color = 2131034155;

        public static int cdv_splashscreen_background = 2131034156;

        public static int cdv_splashscreen_icon_background = 2131034157;

    }

    public static final class drawable {
        private drawable() {}

        public static int ic_action_next_item = 2131165294;

        public static int ic_action_previous_item = 2131165295;

        public static int ic_action_remove = 2131165296;

        public static int ic_cdv_splashscreen = 2131165303;

    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int smallicon = 2131492865;

    }

    public static final class string {
        private string() {}

        public static int activity_name = 2131623963;

        public static int app_name = 2131623965;

        public static int gcm_defaultSenderId = 2131623992;

        public static int google_api_key = 2131623993;

        public static int google_app_id = 2131623994;

        public static int google_crash_reporting_api_key = 2131623995;

        public static int google_storage_bucket = 2131623996;

        public static int launcher_name = 2131623998;

        public static int project_id = 2131623999;

    }

    public static final class style {
        private style() {}

        public static int Theme_App_SplashScreen = 2131689728;

        public static int Theme_Cordova_App_DayNight = 2131689751;

    }

    public static final class xml {
        private xml() {}

        public static int camera_provider_paths = 2131820544;

        public static int cdv_core_file_provider_paths = 2131820545;

        public static int config = 2131820546;

        public static int localnotification_provider_paths = 2131820547;

        public static int network_security_config = 2131820548;

        public static int opener_paths = 2131820549;

        public static int provider_paths = 2131820550;

    }
}
