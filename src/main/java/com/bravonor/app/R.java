package com.bravonor.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f020004;
        public static int ic_launcher_fg_empty = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}

        public static int board_base = 0x7f040001;
        public static int board_corner_lb = 0x7f040002;
        public static int board_corner_lt = 0x7f040003;
        public static int board_corner_rb = 0x7f040004;
        public static int board_corner_rt = 0x7f040005;
        public static int board_line_bottom = 0x7f040006;
        public static int board_line_left = 0x7f040007;
        public static int board_line_right = 0x7f040008;
        public static int board_line_top = 0x7f040009;
        public static int equipment_bg = 0x7f04000a;
        public static int hud_amici = 0x7f04000b;
        public static int hud_amici_giu = 0x7f04000c;
        public static int hud_gauge_cornice = 0x7f04000d;
        public static int hud_gauge_hp_1 = 0x7f04000e;
        public static int hud_gauge_hp_2 = 0x7f04000f;
        public static int hud_gauge_hp_3 = 0x7f040010;
        public static int hud_gauge_hp_4 = 0x7f040011;
        public static int hud_gauge_hp_5 = 0x7f040012;
        public static int hud_gauge_hp_6 = 0x7f040013;
        public static int hud_gauge_hp_7 = 0x7f040014;
        public static int hud_gauge_sp_1 = 0x7f040015;
        public static int hud_gauge_sp_2 = 0x7f040016;
        public static int hud_gauge_sp_3 = 0x7f040017;
        public static int hud_gauge_sp_4 = 0x7f040018;
        public static int hud_gauge_sp_5 = 0x7f040019;
        public static int hud_gauge_sp_6 = 0x7f04001a;
        public static int hud_gauge_sp_7 = 0x7f04001b;
        public static int hud_gauge_st_1 = 0x7f04001c;
        public static int hud_gauge_st_2 = 0x7f04001d;
        public static int hud_gauge_st_3 = 0x7f04001e;
        public static int hud_gauge_st_4 = 0x7f04001f;
        public static int hud_gauge_st_5 = 0x7f040020;
        public static int hud_gauge_st_6 = 0x7f040021;
        public static int hud_gauge_st_7 = 0x7f040022;
        public static int hud_inventario = 0x7f040023;
        public static int hud_inventario_giu = 0x7f040024;
        public static int hud_mappa = 0x7f040025;
        public static int hud_mappa_giu = 0x7f040026;
        public static int hud_opzioni = 0x7f040027;
        public static int hud_opzioni_giu = 0x7f040028;
        public static int hud_personaggio = 0x7f040029;
        public static int hud_personaggio_giu = 0x7f04002a;
        public static int ic_launcher_bg = 0x7f040031;
        public static int ic_notifica = 0x7f040032;
        public static int metin_slot_gold = 0x7f040033;
        public static int metin_slot_silver = 0x7f040034;
        public static int slot_base = 0x7f040042;
        public static int ui_close_down = 0x7f040043;
        public static int ui_close_over = 0x7f040044;
        public static int ui_close_up = 0x7f040045;
        public static int ui_equipment_bg = 0x7f040046;
        public static int ui_large_button_down = 0x7f040047;
        public static int ui_large_button_over = 0x7f040048;
        public static int ui_large_button_up = 0x7f040049;
        public static int ui_middle_button_down = 0x7f04004a;
        public static int ui_middle_button_over = 0x7f04004b;
        public static int ui_middle_button_up = 0x7f04004c;
        public static int ui_money_icon = 0x7f04004d;
        public static int ui_param_slot_05 = 0x7f04004e;
        public static int ui_tab_large_down = 0x7f04004f;
        public static int ui_tab_large_over = 0x7f040050;
        public static int ui_tab_large_up = 0x7f040051;
        public static int ui_tab_pagina_down = 0x7f040052;
        public static int ui_tab_pagina_over = 0x7f040053;
        public static int ui_tab_pagina_up = 0x7f040054;
        public static int ui_tab_small_down = 0x7f040055;
        public static int ui_tab_small_over = 0x7f040056;
        public static int ui_tab_small_up = 0x7f040057;
        public static int ui_thin_corner_lb = 0x7f040058;
        public static int ui_thin_corner_lt = 0x7f040059;
        public static int ui_thin_corner_rb = 0x7f04005a;
        public static int ui_thin_corner_rt = 0x7f04005b;
        public static int ui_thin_line_bottom = 0x7f04005c;
        public static int ui_thin_line_left = 0x7f04005d;
        public static int ui_thin_line_right = 0x7f04005e;
        public static int ui_thin_line_top = 0x7f04005f;
        public static int ui_titlebar_center = 0x7f040060;
        public static int ui_titlebar_left = 0x7f040061;
        public static int ui_titlebar_right = 0x7f040062;
    }

    public static final class font {
        private font() {}

        public static int tahoma = 0x7f050000;
        public static int tahomabd = 0x7f050001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_BravoNor = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}

        public static int percorsi_aggiornamenti = 0x7f0d0000;
    }
}
