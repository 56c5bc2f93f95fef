package com.cynelin.facebookevents.capacitorfacebookevents;

public final class R {

    private R() {

    }

    public static final class id {

        private id() {

        }

        public static int webview = 2131296846;

    }

    public static final class layout {

        private layout() {

        }

        public static int bridge_layout_main = 2131492894;

    }

    public static final class string {

        private string() {

        }

        public static int facebook_app_id = 2131820669;

        public static int facebook_client_token = 2131820670;

        public static int fb_login_protocol_scheme = 2131820675;

    }

}
