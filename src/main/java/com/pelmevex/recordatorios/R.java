package com.pelmevex.recordatorios;

public final class R {
    private R() {}

    public static final class color {
        public static int appbg = 2131034141;
        public static int band_arbitral = 2131034146;
        public static int band_eventos = 2131034147;
        public static int band_festivo = 2131034241;
        public static int band_finanzas = 2131034148;
        public static int band_personal = 2131034149;
        public static int band_salud = 2131034150;
        public static int band_text = 2131034151;
        public static int cb_stroke = 2131034162;
        public static int chip_bg = 2131034163;
        public static int chip_text = 2131034164;
        public static int ev_bar = 2131034174;
        public static int ev_block = 2131034175;
        public static int ev_title = 2131034176;
        public static int ev_when = 2131034177;
        public static int ic_launcher_background = 2131034182;
        public static int nt_accent = 2131034197;
        public static int nt_bg = 2131034198;
        public static int nt_cal_red = 2131034199;
        public static int nt_day = 2131034200;
        public static int nt_sub = 2131034201;
        public static int nt_title = 2131034202;
        public static int tl_ampm = 2131034223;
        public static int tl_line = 2131034224;
        public static int tl_time = 2131034225;
        public static int widget_accent = 2131034228;
        public static int widget_bg = 2131034229;
        public static int widget_check = 2131034230;
        public static int widget_daynum = 2131034231;
        public static int widget_divider = 2131034232;
        public static int widget_hoy = 2131034233;
        public static int widget_month = 2131034234;
        public static int widget_more = 2131034235;
        public static int widget_plus = 2131034236;
        public static int widget_plus_bg = 2131034237;
        public static int widget_rule = 2131034238;
        public static int widget_text = 2131034239;
        public static int widget_time = 2131034240;

        private color() {}
    }

    public static final class drawable {
        public static int circle_done = 2131165272;
        public static int evbg_arbitral = 2131165321;
        public static int evbg_azul = 2131165322;
        public static int evbg_eventos = 2131165323;
        public static int evbg_festivo = 2131165324;
        public static int evbg_finanzas = 2131165325;
        public static int ic_launcher_background = 2131165281;
        public static int ic_launcher_foreground = 2131165282;
        public static int ic_w_bell = 2131165284;
        public static int ic_w_cal = 2131165285;
        public static int notif_cal_bg = 2131165287;
        public static int notif_panel = 2131165288;
        public static int splash = 2131165302;
        public static int widget_band_arbitral = 2131165306;
        public static int widget_band_eventos = 2131165307;
        public static int widget_band_finanzas = 2131165308;
        public static int widget_band_personal = 2131165309;
        public static int widget_band_salud = 2131165310;
        public static int widget_bar = 2131165311;
        public static int widget_bg = 2131165312;
        public static int widget_card = 2131165313;
        public static int widget_checkbox = 2131165314;
        public static int widget_chip = 2131165315;
        public static int widget_dot = 2131165316;
        public static int widget_dot_ring = 2131165317;
        public static int widget_ev_block = 2131165318;
        public static int widget_plus_bg = 2131165319;
        public static int widget_rule_grad = 2131165320;

        private drawable() {}
    }

    public static final class id {
        public static int nt_day = 2131230838;
        public static int nt_l1 = 2131230839;
        public static int nt_l2 = 2131230840;
        public static int nt_root = 2131230841;
        public static int nt_title = 2131230842;
        public static int row_ampm = 2131230853;
        public static int row_band = 2131230854;
        public static int row_bar = 2131230855;
        public static int row_block = 2131230856;
        public static int row_card = 2131230857;
        public static int row_done = 2131230858;
        public static int row_dot = 2131230859;
        public static int row_emoji = 2131230860;
        public static int row_ic = 2131230861;
        public static int row_time = 2131230862;
        public static int row_title = 2131230863;
        public static int row_when = 2131230864;
        public static int widget_count = 2131230929;
        public static int widget_day = 2131230930;
        public static int widget_empty = 2131230931;
        public static int widget_list = 2131230932;
        public static int widget_month = 2131230933;
        public static int widget_more = 2131230934;
        public static int widget_plus = 2131230935;
        public static int widget_root = 2131230936;
        public static int widget_weekday = 2131230937;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int notif_event = 2131427363;
        public static int notif_rem = 2131427364;
        public static int widget_recordatorios = 2131427376;
        public static int widget_row = 2131427377;
        public static int widget_row_ev = 2131427378;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class raw {
        public static int alarma_fija = 2131558400;
        public static int evento_trio = 2131558401;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623972;
        public static int package_name = 2131623974;
        public static int title_activity_main = 2131623977;
        public static int widget_desc = 2131623978;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int widget_recordatorios = 2131820546;

        private xml() {}
    }
}
