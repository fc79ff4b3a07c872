/*
 * Assigns a fixed int identifier to each named string entry, so other code can use a named
 * constant in place of a raw number. Most fields are compile-time constants set where they are
 * declared, which makes javac copy their values into each class that uses them. Ten are blank
 * finals, assigned in the static initializer at the end and read from this class at run time.
 * Values rise strictly in declaration order, and names are ordered by character code, so every
 * capitalized name comes before every lowercase one. The class keeps no instance state and can be
 * neither subclassed nor instantiated.
 */
package com.calvator.dawnvpn.core;

/**
 * Being final, with only a private constructor, the class works purely as a namespace for its
 * static fields, and nothing can extend it.
 */
public final class R$string {
    /**
     * Because 2131951616 is copied into each class that reads Account_tips at compile time, a
     * changed value here reaches classes built earlier only when they are recompiled too.
     * Account_tips and ActiveCode, at 2131951617, show the common step of one between neighbours.
     */
    public static final int Account_tips = 2131951616;
    public static final int ActiveCode = 2131951617;
    public static final int ActiveCodeTips = 2131951618;
    /**
     * Neighbours are not always one apart: ActiveCodeTips is 2131951618 and App_Not_work is
     * 2131951620, a step of two. No identifier can therefore be computed from another by adding an
     * offset, and only the ascending order holds.
     */
    public static final int App_Not_work = 2131951620;
    public static final int Applications_via_VPN = 2131951621;
    public static final int AutoConnectBoot = 2131951622;
    public static final int AutoLogon = 2131951623;
    public static final int AutoSelectBestSummary = 2131951624;
    public static final int BuyVIP = 2131951625;
    public static final int ByPassLocalNetwork = 2131951626;
    public static final int CanceLogon = 2131951627;
    public static final int CardNum = 2131951628;
    public static final int ChangeAppIcon = 2131951629;
    public static final int ChangePassword_Code = 2131951630;
    public static final int Change_Password = 2131951631;
    public static final int CheckServerFail = 2131951632;
    public static final int CodeInMail = 2131951633;
    public static final int CurrentServers = 2131951634;
    public static final int Custom_app = 2131951635;
    public static final int Dataupdating = 2131951636;
    public static final int DawnVPN_Not_LOGON = 2131951637;
    public static final int DomesticByPass = 2131951639;
    public static final int Email_Error = 2131951640;
    public static final int Email_Exist = 2131951641;
    public static final int Enter_Active_Code = 2131951642;
    public static final int Enter_Email = 2131951643;
    public static final int Enter_Password = 2131951644;
    public static final int Enter_your_email = 2131951645;
    public static final int Exhance_Mode = 2131951646;
    public static final int Expire = 2131951647;
    public static final int File_Not_Exist = 2131951648;
    public static final int Find_Password = 2131951649;
    public static final int Forget_Password = 2131951650;
    public static final int Free_User = 2131951651;
    public static final int GoogleNotSupport = 2131951652;
    public static final int GoogleSupportError = 2131951653;
    public static final int Had_Account = 2131951654;
    public static final int How_to_Select_Server = 2131951655;
    public static final int Importantinformation = 2131951656;
    public static final int Include_System_apps = 2131951657;
    public static final int InviteSubscribe = 2131951658;
    public static final int Join_Tele_group = 2131951659;
    public static final int Login = 2131951660;
    /**
     * The order uses character codes, not dictionary order. Login comes first, then LoginFirst,
     * then Login_false_SystemError, because a shorter prefix sorts first and 'F' (70) is below '_'
     * (95). Their values, 2131951660, 2131951666 and 2131951667, follow that same sequence.
     */
    public static final int LoginFirst = 2131951666;
    public static final int Login_false_SystemError = 2131951667;
    public static final int Login_time_out = 2131951668;
    public static final int Logo_off = 2131951669;
    public static final int Logon = 2131951670;
    public static final int Logon_summary = 2131951671;
    public static final int Logon_tips = 2131951672;
    public static final int Membersub = 2131951673;
    public static final int MoreClients = 2131951674;
    public static final int NetworkDown = 2131951675;
    public static final int NetworkNotSupportIPV4 = 2131951676;
    public static final int NetworkNotSupportIPV6 = 2131951677;
    public static final int NetworkSupportIPV4 = 2131951678;
    public static final int NetworkSupportIPV6 = 2131951679;
    public static final int Not_Logon = 2131951680;
    public static final int Not_having_Account = 2131951681;
    public static final int OS_Not_Support_VPN = 2131951682;
    public static final int Paid_User = 2131951683;
    public static final int Password = 2131951684;
    public static final int Password_Change_False = 2131951685;
    public static final int Password_Changed = 2131951686;
    public static final int PayNeed = 2131951689;
    public static final int Pay_By_Gift_Card = 2131951690;
    public static final int Plan = 2131951691;
    public static final int PlanInfo = 2131951692;
    public static final int ReConnect_Network = 2131951693;
    public static final int Regist = 2131951694;
    public static final int RegistSummary = 2131951695;
    public static final int Remember_Account = 2131951696;
    public static final int SendMailError = 2131951697;
    public static final int Send_Reset_Mail_Summary = 2131951698;
    public static final int Send_reset_password = 2131951699;
    public static final int ServerNotUseableForYou = 2131951702;
    public static final int ServerSwitchSuccess = 2131951703;
    public static final int Share_ActiveCode_to = 2131951704;
    public static final int SubSuccessContent = 2131951705;
    public static final int SubmitSuccessTitle = 2131951706;
    public static final int Sure = 2131951708;
    public static final int TelegramChannel = 2131951711;
    public static final int TelegramGroup = 2131951712;
    public static final int Tips_Game_Server = 2131951713;
    public static final int Tips_Media = 2131951714;
    public static final int Tips_Social = 2131951715;
    public static final int Title_HowTo_game = 2131951716;
    public static final int Title_Media = 2131951717;
    public static final int Title_Social = 2131951718;
    public static final int Twitter = 2131951719;
    public static final int Update_New_Version_Found = 2131951721;
    public static final int Update_Qui_Version = 2131951722;
    public static final int Update_Version = 2131951723;
    public static final int Update_Wrong_Version = 2131951724;
    /**
     * Usaged (2131951725) and Useaged (2131951727) are separate fields with different values. A
     * caller that uses one name where the other was meant gets a different entry, and the compiler
     * reports no error.
     */
    public static final int Usaged = 2131951725;
    public static final int Use_ActiveCode_tips = 2131951726;
    public static final int Useaged = 2131951727;
    public static final int UserID = 2131951728;
    public static final int VPN_APK_Share = 2131951729;
    public static final int VPN_For_Games = 2131951730;
    public static final int VPN_For_NetFlix = 2131951731;
    public static final int VPN_For_Social = 2131951732;
    public static final int VPN_Game_Fast = 2131951733;
    public static final int Version_Out_Date = 2131951734;
    public static final int Version_Out_Date_Summary = 2131951735;
    public static final int Where_Get_Card = 2131951736;
    public static final int Your_Activity_Code = 2131951737;
    /**
     * The switch to lowercase names does not restart the numbering: Your_Activity_Code ends the
     * capitalized run at 2131951737, and this field continues at 2131951738.
     */
    public static final int abc_action_bar_home_description = 2131951738;
    public static final int abc_action_bar_up_description = 2131951739;
    public static final int abc_action_menu_overflow_description = 2131951740;
    public static final int abc_action_mode_done = 2131951741;
    public static final int abc_activity_chooser_view_see_all = 2131951742;
    public static final int abc_activitychooserview_choose_application = 2131951743;
    public static final int abc_capital_off = 2131951744;
    public static final int abc_capital_on = 2131951745;
    public static final int abc_menu_alt_shortcut_label = 2131951746;
    public static final int abc_menu_ctrl_shortcut_label = 2131951747;
    public static final int abc_menu_delete_shortcut_label = 2131951748;
    public static final int abc_menu_enter_shortcut_label = 2131951749;
    public static final int abc_menu_function_shortcut_label = 2131951750;
    public static final int abc_menu_meta_shortcut_label = 2131951751;
    public static final int abc_menu_shift_shortcut_label = 2131951752;
    public static final int abc_menu_space_shortcut_label = 2131951753;
    public static final int abc_menu_sym_shortcut_label = 2131951754;
    public static final int abc_prepend_shortcut_label = 2131951755;
    public static final int abc_search_hint = 2131951756;
    public static final int abc_searchview_description_clear = 2131951757;
    public static final int abc_searchview_description_query = 2131951758;
    public static final int abc_searchview_description_search = 2131951759;
    public static final int abc_searchview_description_submit = 2131951760;
    public static final int abc_searchview_description_voice = 2131951761;
    public static final int abc_shareactionprovider_share_with = 2131951762;
    public static final int abc_shareactionprovider_share_with_application = 2131951763;
    public static final int abc_toolbar_collapse_description = 2131951764;
    public static final int about_url = 2131951765;
    public static final int acl_rule_online_config = 2131951766;
    public static final int acl_rule_templates_domain = 2131951767;
    public static final int acl_rule_templates_generic = 2131951768;
    public static final int active_code_summary = 2131951769;
    public static final int adsump = 2131951770;
    public static final int adv_1day = 2131951771;
    public static final int adv_6hourse = 2131951772;
    public static final int aggree = 2131951773;
    public static final int all_app_via_vpn = 2131951774;
    public static final int androidx_startup = 2131951775;
    public static final int anonymouse_user = 2131951777;
    public static final int apk_file_download_fail = 2131951778;
    public static final int app_name = 2131951779;
    public static final int auto_connect = 2131951781;
    public static final int auto_connect_summary = 2131951782;
    public static final int automode = 2131951783;
    public static final int autoselectserver = 2131951784;
    public static final int available_this_month = 2131951785;
    public static final int btn_cancel_update = 2131951788;
    public static final int btn_update_now = 2131951789;
    public static final int camvpn = 2131951790;
    public static final int cancel = 2131951791;
    public static final int cancelconnect = 2131951792;
    public static final int checkerror = 2131951796;
    public static final int checkfalse = 2131951797;
    public static final int checkfalsemaybevpn = 2131951798;
    public static final int checkupdate = 2131951799;
    public static final int common_google_play_services_unknown_issue = 2131951812;
    public static final int confirm = 2131951822;
    public static final int connect = 2131951823;
    public static final int connect_success = 2131951824;
    public static final int connecting = 2131951826;
    public static final int connection_test_available = 2131951827;
    public static final int connection_test_error = 2131951828;
    public static final int connection_test_error_status_code = 2131951829;
    public static final int connection_test_fail = 2131951830;
    public static final int connection_test_pending = 2131951831;
    public static final int connection_test_testing = 2131951832;
    /**
     * connect, connect_success, connecting, the connection_test fields and then connectpressstr
     * fall in this order by the eighth character: '_' (95) is below 'i' (105), which is below 'p'
     * (112), and 'g' comes before 'o' in connecting versus connection. Their values, 2131951823
     * through 2131951833, rise in the same sequence.
     */
    public static final int connectpressstr = 2131951833;
    public static final int connectserver = 2131951834;
    public static final int connecttohomework = 2131951835;
    public static final int copy = 2131951836;
    public static final int currentappversion = 2131951839;
    public static final int currentversion = 2131951840;
    public static final int custom_app_summary = 2131951841;
    public static final int custom_rules = 2131951842;
    public static final int datafalse_wait = 2131951843;
    public static final int dataupdatefalse = 2131951844;
    public static final int dawnvpn_promotion = 2131951845;
    public static final int dawnweb = 2131951846;
    public static final int default_notification_channel_id = 2131951847;
    public static final int direct_boot_aware = 2131951850;
    public static final int direct_boot_aware_summary = 2131951851;
    public static final int disaggree = 2131951852;
    public static final int downing = 2131951853;
    public static final int download_apk = 2131951854;
    public static final int download_fail = 2131951855;
    public static final int downloading = 2131951856;
    public static final int enhanced_mode_summary = 2131951860;
    public static final int expand_button_title = 2131951862;
    public static final int expiredate = 2131951863;
    public static final int falsetemoveaccount = 2131951870;
    public static final int file_download = 2131951872;
    public static final int file_downloaded = 2131951873;
    public static final int findValidServer = 2131951874;
    public static final int findingbesetservers = 2131951875;
    public static final int follow_app_protect = 2131951877;
    /**
     * This is a blank final with no initializer. The static block gives it 2131951878, which still
     * falls between follow_app_protect at 2131951877 and gcm_defaultSenderId at 2131951879.
     * Because it is not a constant expression, it cannot label a switch case or supply an
     * annotation element. A read from another class goes through this class at run time and starts
     * its initialization if that has not yet happened.
     */
    public static final int forward_success;
    public static final int gcm_defaultSenderId = 2131951879;
    public static final int global_support_menu = 2131951881;
    public static final int globalmodesummary = 2131951882;
    public static final int go_to = 2131951883;
    public static final int goofficechannel = 2131951884;
    public static final int google_api_key = 2131951885;
    public static final int google_app_id = 2131951886;
    public static final int google_crash_reporting_api_key = 2131951887;
    public static final int google_storage_bucket = 2131951888;
    public static final int googleaddress = 2131951889;
    public static final int googlepaynotsupport = 2131951891;
    public static final int halfyeartitle = 2131951892;
    public static final int has_download = 2131951893;
    public static final int helpinopay = 2131951896;
    public static final int ihavegift = 2131951899;
    public static final int install = 2131951900;
    public static final int installing = 2131951901;
    public static final int invalid_password = 2131951902;
    /**
     * The static block assigns this field 2131951903, which sits between invalid_password at
     * 2131951902 and invalid_username at 2131951904. The same run-time read and switch-label
     * limits as forward_success apply.
     */
    public static final int invalid_server;
    public static final int invalid_username = 2131951904;
    public static final int linknow = 2131951906;
    public static final int linkviaaggree = 2131951907;
    public static final int linkwait = 2131951908;
    public static final int login_failed = 2131951910;
    /**
     * The step from login_failed at 2131951910 to monthtitle at 2131951961 is 51, so the distance
     * between two values says nothing about how close their names are.
     */
    public static final int monthtitle = 2131951961;
    public static final int netfast = 2131952004;
    public static final int netpacksumm0 = 2131952005;
    public static final int netpacksumm1 = 2131952006;
    public static final int netpacksumm2 = 2131952007;
    public static final int netpacksumm3 = 2131952008;
    public static final int netpacksumm4 = 2131952009;
    public static final int not_connected = 2131952011;
    public static final int not_set = 2131952012;
    public static final int notifytitle = 2131952016;
    public static final int officetele = 2131952017;
    public static final int officetwitter = 2131952018;
    public static final int officeyoutu = 2131952019;
    public static final int onlypayuserd = 2131952027;
    public static final int onlypayuserdsum = 2131952028;
    public static final int operSuccess = 2131952029;
    public static final int otherplatform = 2131952030;
    public static final int permission_to_store = 2131952043;
    public static final int phonegoogledisabled = 2131952044;
    public static final int phonegoogleinvaild = 2131952045;
    public static final int phonegoogleupdaterequire = 2131952046;
    public static final int phonegoogleupdating = 2131952047;
    public static final int phonenotinstallgoogle = 2131952048;
    public static final int poornetworkmode = 2131952049;
    public static final int preference_copied = 2131952050;
    public static final int privatepolice = 2131952052;
    public static final int privatepolice_menu = 2131952053;
    public static final int profile_default = 2131952054;
    /**
     * Blank final set to 2131952055 in the static block, between profile_default (2131952054) and
     * project_id (2131952056).
     */
    public static final int profile_empty;
    public static final int project_id = 2131952056;
    public static final int prompt_password = 2131952057;
    /**
     * Blank final set to 2131952058 in the static block, one above prompt_password and one below
     * publicrecourcetitle. Callers read it at run time rather than as an inlined constant.
     */
    public static final int proxy_empty;
    public static final int publicrecourcetitle = 2131952059;
    public static final int quick_toggle = 2131952060;
    public static final int rateus_menu = 2131952061;
    public static final int readprivatepolice = 2131952062;
    public static final int readuserpolice = 2131952063;
    /**
     * Blank final set to 2131952064 in the static block. With readuserpolice at 2131952063 and
     * regsuccdetail at 2131952066, the rise in declaration order still holds.
     */
    public static final int reboot_required;
    public static final int regsuccdetail = 2131952066;
    public static final int regsuccess = 2131952067;
    public static final int removeaccount = 2131952068;
    public static final int removeaccountwarning = 2131952069;
    public static final int route_entry_all = 2131952070;
    public static final int route_entry_bypass_chn = 2131952071;
    public static final int route_entry_bypass_lan = 2131952072;
    public static final int route_entry_bypass_lan_chn = 2131952073;
    public static final int route_entry_chinalist = 2131952074;
    public static final int route_entry_gfwlist = 2131952075;
    public static final int search_menu_title = 2131952083;
    public static final int servercheckto = 2131952086;
    public static final int serverconnected = 2131952087;
    public static final int serverconnecttimeout = 2131952088;
    public static final int serverinfofalse_network = 2131952089;
    public static final int serverinfowong = 2131952090;
    public static final int serverlistempty = 2131952091;
    /**
     * Blank final set to 2131952092 in the static block, one above serverlistempty and one below
     * service_mode_proxy, so it keeps the ascending order.
     */
    public static final int service_failed;
    public static final int service_mode_proxy = 2131952093;
    public static final int service_mode_transproxy = 2131952094;
    public static final int service_mode_vpn = 2131952095;
    /**
     * service_proxy (2131952096) and service_transproxy (2131952097) are both blank finals that
     * get their values in the static block. They sit between service_mode_vpn at 2131952095 and
     * service_vpn at 2131952098.
     */
    public static final int service_proxy;
    public static final int service_transproxy;
    public static final int service_vpn = 2131952098;
    public static final int serviceandpolice = 2131952099;
    public static final int servicepolice = 2131952100;
    public static final int servicewarg = 2131952101;
    public static final int settingapppermis = 2131952102;
    public static final int settingvpntype = 2131952103;
    /**
     * The doubled underscore puts this name before share_apk_to, because '_' (95) is lower than
     * 'a' (97) at the seventh character. Their values, 2131952104 and 2131952105, follow that
     * order.
     */
    public static final int share__dream_apk = 2131952104;
    public static final int share_apk_to = 2131952105;
    public static final int share_apk_to_friends = 2131952106;
    public static final int share_with_friends = 2131952107;
    public static final int shareappmenu = 2131952108;
    public static final int shareinfolink = 2131952109;
    public static final int sharemoretime = 2131952110;
    public static final int sharenow = 2131952111;
    public static final int sharetitle = 2131952112;
    public static final int sharevpnbylan = 2131952113;
    public static final int sharevpnbylansummary = 2131952114;
    public static final int sharevpnvialan = 2131952115;
    public static final int speed = 2131952116;
    public static final int start_service = 2131952117;
    public static final int start_service_default = 2131952118;
    public static final int stat_summary = 2131952119;
    public static final int status_bar_notification_info_overflow = 2131952120;
    /**
     * Blank final set to 2131952121 in the static block, between
     * status_bar_notification_info_overflow at 2131952120 and stop_service at 2131952122. Because
     * callers read it at run time, a changed assignment reaches them without recompiling them,
     * which is not true of stop_service.
     */
    public static final int stop;
    public static final int stop_service = 2131952122;
    public static final int stopping = 2131952123;
    public static final int submitlog = 2131952124;
    public static final int submitnow = 2131952125;
    public static final int submitpay = 2131952126;
    public static final int subonlineservice = 2131952127;
    public static final int subsum = 2131952128;
    public static final int successremoveaccount = 2131952129;
    public static final int summary_collapsed_preference_list = 2131952130;
    /**
     * Java names are case-sensitive, so supportIpv4Only here (2131952131) and supportipv4only
     * further down (2131952135) are two fields with two values. They sort apart because 'I' (73)
     * is below '_' (95) while 'i' (105) is above it.
     */
    public static final int supportIpv4Only = 2131952131;
    public static final int support_ipv4_6 = 2131952132;
    public static final int support_menu = 2131952133;
    public static final int supportandservice = 2131952134;
    public static final int supportipv4only = 2131952135;
    public static final int tcp_fastopen_failure = 2131952136;
    public static final int tcp_fastopen_summary = 2131952137;
    public static final int tcp_fastopen_summary_unsupported = 2131952138;
    public static final int tips = 2131952139;
    public static final int tips_new_version = 2131952140;
    public static final int title_activity_server_select = 2131952154;
    public static final int title_activity_settings = 2131952155;
    public static final int title_activity_v_p_n_settings = 2131952157;
    public static final int titlechecknum = 2131952158;
    public static final int toggle_service_state = 2131952160;
    public static final int traffic = 2131952161;
    public static final int trylater = 2131952162;
    public static final int trynow = 2131952163;
    public static final int turnonboot = 2131952164;
    public static final int updateviaweb = 2131952166;
    public static final int v7_preference_off = 2131952167;
    public static final int v7_preference_on = 2131952168;
    public static final int vipsubmit = 2131952169;
    public static final int vpn_connected = 2131952170;
    public static final int vpn_error = 2131952171;
    public static final int vpn_name = 2131952172;
    /**
     * The last of the blank finals, set to 2131952173 in the static block, between vpn_name at
     * 2131952172 and vpn_proxy_demolocal at 2131952174.
     */
    public static final int vpn_permission_denied;
    public static final int vpn_proxy_demolocal = 2131952174;
    public static final int vpn_proxy_instructions = 2131952175;
    public static final int vpnlinekknow = 2131952176;
    public static final int vpnlinkselect = 2131952177;
    public static final int vpnreconnect = 2131952178;
    public static final int vpnsetting_menu = 2131952179;
    public static final int watchads = 2131952180;
    public static final int watchadv = 2131952181;
    public static final int weektitle = 2131952183;
    public static final int weltouse = 2131952184;
    public static final int wifi_tips = 2131952185;
    /**
     * This is the highest identifier here, 2131952186. The values in R$xml start at 2132148224, so
     * the two classes' ranges do not overlap.
     */
    public static final int yeartitle = 2131952186;

    /**
     * Private, so no code outside the class can create an instance; since every field is static,
     * an instance would carry no data anyway.
     */
    private R$string() {
    }

    static {
        // Runs once, when the class is initialized, and assigns each of the ten blank finals
        // declared above exactly once. A blank static final left unassigned here, or assigned
        // twice, fails to compile. Readers in other classes wait for this block to finish, so they
        // get these values rather than the default 0.
        forward_success = 2131951878;
        invalid_server = 2131951903;
        profile_empty = 2131952055;
        proxy_empty = 2131952058;
        reboot_required = 2131952064;
        service_failed = 2131952092;
        service_proxy = 2131952096;
        service_transproxy = 2131952097;
        stop = 2131952121;
        vpn_permission_denied = 2131952173;
    }
}
