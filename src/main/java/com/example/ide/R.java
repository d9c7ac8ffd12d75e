package com.example.ide;

public final class R {
    private R() {}
    
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427358;
        public static int activity_station_config = 2131427361;
        public static int dialog_loading = 2131427385;
        public static int activity_choose_location_mode = 2131427356;
        public static int activity_pole_location = 2131427359;
        public static int activity_pole_location_quick = 2131427360;
        public static int dialog_continue_location = 2131427381;
        public static int dialog_line_complete = 2131427383;
        public static int dialog_line_name = 2131427384;
        public static int dialog_confirm_pole = 2131427380;
        public static int dialog_confirm_back_line = 2131427379;
        public static int dialog_pole_attributes = 2131427387;
        public static int dialog_back_operation = 2131427378;
        public static int dialog_terminal_pole = 2131427388;
        public static int dialog_topology_preview = 2131427389;
        public static int dialog_export_success = 2131427382;
        public static int dialog_password = 2131427386;
        public static int dialog_update = 2131427390;
        public static int activity_line_config = 2131427357;
        public static int spinner_item = 2131427451;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    
    public static final class drawable {
        private drawable() {}
        public static int bg_button_primary = 2131165309;
        public static int bg_button_secondary = 2131165310;
        public static int bg_button_disabled = 2131165306;
        public static int bg_card = 2131165312;
        public static int bg_button_gray = 2131165307;
        public static int bg_circle_button = 2131165313;
        public static int bg_circle_button_gray = 2131165314;
        public static int bg_circle_button_selected = 2131165315;
        public static int bg_input = 2131165317;
        public static int bg_dialog_round = 2131165316;
        public static int bg_button_outline = 2131165308;
        public static int bg_button_test = 2131165311;
        public static int ic_launcher_background = 2131165335;
        public static int ic_launcher_foreground = 2131165336;
    }
    
    public static final class id {
        private id() {}
        public static int btn_next_branch = 2131230847;
        public static int layout_wire_info = 2131230995;
        public static int layout_transformer_info = 2131230994;
        public static int btn_back_previous_pole = 2131230820;
        public static int btn_cancel_password = 2131230825;
        public static int btn_confirm_password = 2131230834;
        public static int spinner_pole_height = 2131231172;
        public static int spinner_wire_type = 2131231175;
        public static int spinner_small_diameter = 2131231174;
        public static int spinner_large_diameter = 2131231171;
        public static int spinner_pole_type = 2131231173;
        public static int btn_quick_location = 2131230849;
        public static int btn_detailed_location = 2131230837;
        public static int btn_confirm_station_name = 2131230835;
        public static int layout_step3 = 2131230993;
        public static int btn_line_1 = 2131230841;
        public static int btn_line_2 = 2131230842;
        public static int btn_line_3 = 2131230843;
        public static int btn_line_4 = 2131230844;
        public static int btn_line_complete = 2131230845;
        public static int tv_line_name_title = 2131231250;
        public static int et_line_name_input = 2131230935;
        public static int btn_confirm_continue = 2131230829;
        public static int et_user_name = 2131230938;
        public static int et_password = 2131230936;
        public static int preview_topology_view = 2131231117;
        public static int tv_version = 2131231257;
        public static int btn_export_image = 2131230839;
        public static int btn_i_know = 2131230840;
        public static int et_line_name = 2131230934;
        public static int tv_transformer_location = 2131231256;
        public static int btn_start_location = 2131230850;
        public static int tv_station_name = 2131231255;
        public static int btn_cancel_export = 2131230824;
        public static int btn_confirm_export = 2131230830;
        public static int tv_large_diameter_label = 2131231248;
        public static int et_station_name = 2131230937;
        public static int layout_step2 = 2131230992;
        public static int btn_confirm_back = 2131230828;
        public static int layout_step1 = 2131230991;
        public static int tv_accuracy = 2131231245;
        public static int btn_confirm_attributes = 2131230827;
        public static int tv_pole_name = 2131231253;
        public static int btn_cancel_back = 2131230823;
        public static int tv_pole_location = 2131231252;
        public static int tv_pole_name_display = 2131231254;
        public static int btn_next_line = 2131230848;
        public static int tv_line_info_title = 2131231249;
        public static int btn_confirm = 2131230826;
        public static int btn_cancel = 2131230821;
        public static int topology_quick_view = 2131231234;
        public static int tv_pole_count = 2131231251;
        public static int btn_confirm_line_name_dialog = 2131230833;
        public static int btn_back = 2131230818;
        public static int btn_confirm_transformer = 2131230836;
        public static int btn_locate_pole = 2131230846;
        public static int btn_back_line = 2131230819;
        public static int tv_current_line_branch = 2131231247;
        public static int tv_current_line = 2131231246;
        public static int btn_start_sub_branch = 2131230851;
        public static int btn_export_all = 2131230838;
        public static int topology_view = 2131231235;
        public static int btn_cancel_attributes = 2131230822;
        public static int btn_confirm_line_count = 2131230831;
        public static int btn_confirm_line_name = 2131230832;
        public static int btn_test_export = 2131230852;
        public static int btn_update = 2131230853;
    }
    
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }
    
    public static final class color {
        private color() {}
        public static int purple_500 = 2131034840;
        public static int purple_700 = 2131034841;
        public static int teal_200 = 2131034854;
        public static int teal_700 = 2131034855;
        public static int black = 2131034145;
        public static int white = 2131034858;
    }
    
    public static final class style {
        private style() {}
        public static int Theme_Ide = 2131755562;
        public static int Base_Theme_Ide = 2131755098;
        public static int CustomAlertDialogTheme = 2131755300;
        public static int AppTheme = 2131755019;
    }
    
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
