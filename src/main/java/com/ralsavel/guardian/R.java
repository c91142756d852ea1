package com.ralsavel.guardian;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034165;
        public static int ralsavel_blue = 2131034190;
        public static int ralsavel_danger = 2131034191;

        private color() {}
    }

    public static final class drawable {
        public static int bg_shield_pill = 2131165264;
        public static int dot_amber = 2131165273;
        public static int dot_green = 2131165274;
        public static int dot_red = 2131165275;
        public static int ic_launcher_foreground = 2131165282;
        public static int ic_stat_shield = 2131165283;

        private drawable() {}
    }

    public static final class id {
        public static int btnCloseDialog = 2131230785;
        public static int btnCutCall = 2131230786;
        public static int btnDismiss = 2131230787;
        public static int btnFloatingShield = 2131230788;
        public static int btnRecheck = 2131230789;
        public static int btnRunDemo = 2131230790;
        public static int btnSaveSettings = 2131230791;
        public static int cbBankingApp = 2131230793;
        public static int checklist = 2131230797;
        public static int etServerUrl = 2131230811;
        public static int pillDot = 2131230842;
        public static int progress = 2131230843;
        public static int switchGuardian = 2131230877;
        public static int tvAlertIcon = 2131230902;
        public static int tvAlertTitle = 2131230903;
        public static int tvAlertUrdu = 2131230904;
        public static int tvEvidence = 2131230905;
        public static int tvPillText = 2131230906;
        public static int tvReadiness = 2131230907;
        public static int tvStatus = 2131230908;
        public static int tvStealthNote = 2131230909;
        public static int webView = 2131230919;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_shield_settings = 2131427358;
        public static int stealth_alert_overlay = 2131427370;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {}
    }

    public static final class style {
        public static int InvisibleLauncher = 2131624097;

        private style() {}
    }
}
