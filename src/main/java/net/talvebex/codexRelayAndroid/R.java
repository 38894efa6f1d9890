package net.talvebex.codexRelayAndroid;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_relay = 2130771968;
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_description = 2130837504;
        public static int app_name = 2130837505;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2130903040;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service = 2130968576;
        public static int data_extraction_rules = 2130968577;
    }
}
