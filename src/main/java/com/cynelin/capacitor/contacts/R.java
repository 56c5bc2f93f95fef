package com.cynelin.capacitor.contacts;

public final class R {

    private R() {
    }

    public static final class id {
        public static int webview = 2131296846;

        private id() {
        }
    }

    public static final class layout {
        public static int bridge_layout_main = 2131492894;

        private layout() {
        }
    }

    public static final class string {
        public static int my_string = 2131820788;

        private string() {
        }
    }
}
