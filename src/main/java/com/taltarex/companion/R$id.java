/*
 * Maps names to fixed int values, one public static final int per name, so other code can refer to
 * a value by name instead of by number. The class has only these constants: it declares no
 * methods, holds no state that changes, and needs no order of calls. The values rise by one in the
 * character-code order of the names, starting at 2131230720, which puts capitalised names ahead of
 * lowercase ones. Each field is a compile-time constant, so Java copies the number into any class
 * that uses it rather than reading it from here at run time.
 */
package com.taltarex.companion;

/**
 * Declared final, so no subclass can add or shadow names. Every field is static, so code reads the
 * constants through the class name and never needs an instance. The dollar sign is an ordinary
 * identifier character here, so code refers to the class exactly as R$id.
 */
public final class R$id {
    /**
     * ALT holds the lowest value in the class, 2131230720. Each following name in character-code
     * order gets the next integer, so AMButtons is 2131230721 and the sequence climbs from there.
     */
    public static final int ALT = 2131230720;
    public static final int AMButtons = 2131230721;
    public static final int Accounts = 2131230723;
    public static final int AdFlipper = 2131230724;
    public static final int AlertRow = 2131230725;
    /**
     * AbortButton is written after AlertRow, yet its value 2131230722 falls between AMButtons
     * (2131230721) and Accounts (2131230723). That matches character-code order, since 'M' < 'b' <
     * 'c'. Where a field is declared in the source does not affect its value, so moving it changes
     * nothing.
     */
    public static final int AbortButton = 2131230722;
    public static final int CTRL = 2131230726;
    public static final int CalorieLabel = 2131230727;
    public static final int CalorieLayout = 2131230728;
    /**
     * Calories and the lowercase calories further down are separate fields with different values,
     * 2131230729 and 2131230859, because Java names are case-sensitive. Getting the capitalisation
     * wrong still compiles and quietly selects the other number.
     */
    public static final int Calories = 2131230729;
    public static final int Choose = 2131230730;
    /**
     * Custom (2131230731) and the lowercase custom (2131230899) are likewise two unrelated values
     * whose names differ only in the case of the first letter.
     */
    public static final int Custom = 2131230731;
    public static final int DistInterval = 2131230732;
    public static final int DistIntervalLabel = 2131230733;
    public static final int DistIntervalValue = 2131230734;
    public static final int DistRow = 2131230735;
    public static final int DistTotal = 2131230736;
    public static final int DistTotalLabel = 2131230737;
    public static final int DistTotalValue = 2131230738;
    /**
     * Empty1 and Empty2 are 2131230739 and 2131230740. They differ by one only because the names
     * sit next to each other in sort order.
     */
    public static final int Empty1 = 2131230739;
    public static final int Empty2 = 2131230740;
    public static final int FUNCTION = 2131230741;
    public static final int Faq = 2131230742;
    public static final int FinishButton = 2131230743;
    public static final int FunRun = 2131230744;
    public static final int Gender = 2131230745;
    /**
     * HR, HRInfo, HRMStatusIcon and HRStatus take 2131230746 to 2131230749, and all of them come
     * before HeartRate at 2131230750, since capital 'R' sorts before lowercase 'e'.
     */
    public static final int HR = 2131230746;
    public static final int HRInfo = 2131230747;
    public static final int HRMStatusIcon = 2131230748;
    public static final int HRStatus = 2131230749;
    public static final int HeartRate = 2131230750;
    public static final int HeartRateLabel = 2131230751;
    public static final int HeartRateStatus = 2131230752;
    /**
     * IntervalType (2131230753) sorts before Intervals (2131230754) because capital 'T' has a
     * lower character code than lowercase 's'.
     */
    public static final int IntervalType = 2131230753;
    public static final int Intervals = 2131230754;
    /**
     * LinearLayout01 here and linearLayout1 among the lowercase names are different constants,
     * 2131230755 and 2131230982. The capitalised form sorts into the first block and the lowercase
     * one into the second.
     */
    public static final int LinearLayout01 = 2131230755;
    public static final int LinearLayout02 = 2131230756;
    public static final int META = 2131230757;
    public static final int MFPButton = 2131230758;
    public static final int MasterFrame = 2131230759;
    public static final int Options = 2131230760;
    public static final int PaceAverage = 2131230761;
    public static final int PaceAverageLabel = 2131230762;
    public static final int PaceAverageValue = 2131230763;
    public static final int PaceInterval = 2131230764;
    public static final int PaceIntervalLabel = 2131230765;
    public static final int PaceIntervalValue = 2131230766;
    public static final int PaceRow = 2131230767;
    public static final int PaceToggle = 2131230768;
    public static final int PauseButton = 2131230769;
    public static final int Plan = 2131230770;
    /**
     * Three similar names map to three values: Playlist is 2131230771, playlist is 2131231034 and
     * playlisttab is 2131231035. The last two are adjacent because playlist is a prefix of
     * playlisttab.
     */
    public static final int Playlist = 2131230771;
    public static final int PlaylistEdit = 2131230772;
    public static final int Previous = 2131230773;
    public static final int RootFrame = 2131230774;
    public static final int Rotate = 2131230775;
    public static final int SHIFT = 2131230776;
    public static final int SYM = 2131230777;
    public static final int Scroller = 2131230778;
    public static final int ScrollerLayout = 2131230779;
    public static final int ShareButton = 2131230780;
    public static final int SkipButton = 2131230781;
    public static final int StageNumberLabel = 2131230782;
    public static final int StageValue = 2131230783;
    /**
     * Start (2131230784) and StartButton (2131230785) sit side by side because a name sorts
     * directly before a longer name that begins with it. The lowercase start is a separate value,
     * 2131231102.
     */
    public static final int Start = 2131230784;
    public static final int StartButton = 2131230785;
    public static final int StatsTable = 2131230786;
    /**
     * Numeric suffixes in names carry no meaning for the values. TableRow01 is 2131230787 and
     * TableRow03 is the very next integer, 2131230788, with no value between them.
     */
    public static final int TableRow01 = 2131230787;
    public static final int TableRow03 = 2131230788;
    public static final int TextView01 = 2131230789;
    public static final int TextView02 = 2131230790;
    public static final int TextView03 = 2131230791;
    public static final int TextView04 = 2131230792;
    public static final int TextView05 = 2131230793;
    public static final int TimeInterval = 2131230794;
    public static final int TimeIntervalLabel = 2131230795;
    public static final int TimeIntervalValue = 2131230796;
    public static final int TimeRow = 2131230797;
    public static final int TimeToggle = 2131230798;
    public static final int TimeTotal = 2131230799;
    public static final int TimeTotalLabel = 2131230800;
    public static final int TimeTotalValue = 2131230801;
    public static final int Upgrade = 2131230802;
    public static final int View01 = 2131230803;
    public static final int Volume = 2131230804;
    public static final int ZoneRow = 2131230805;
    /**
     * Lowercase names begin here, and the values carry on without a break: ZoneRow, the last
     * capitalised name, is 2131230805 and action0 is 2131230806. Within this block '0' sorts
     * before '_', which is why action0 precedes action_bar.
     */
    public static final int action0 = 2131230806;
    public static final int action_bar = 2131230807;
    public static final int action_bar_activity_content = 2131230808;
    public static final int action_bar_container = 2131230809;
    public static final int action_bar_root = 2131230810;
    public static final int action_bar_spinner = 2131230811;
    public static final int action_bar_subtitle = 2131230812;
    public static final int action_bar_title = 2131230813;
    public static final int action_container = 2131230814;
    public static final int action_context_bar = 2131230815;
    public static final int action_divider = 2131230816;
    public static final int action_image = 2131230817;
    public static final int action_menu_divider = 2131230818;
    public static final int action_menu_presenter = 2131230819;
    public static final int action_mode_bar = 2131230820;
    public static final int action_mode_bar_stub = 2131230821;
    public static final int action_mode_close_button = 2131230822;
    public static final int action_text = 2131230823;
    public static final int actions = 2131230824;
    public static final int activity_chooser_view_content = 2131230825;
    public static final int add = 2131230826;
    public static final int adjust_height = 2131230827;
    public static final int adjust_width = 2131230828;
    public static final int age = 2131230829;
    public static final int albumtab = 2131230830;
    public static final int alertTitle = 2131230831;
    public static final int alerts = 2131230832;
    public static final int all = 2131230833;
    public static final int alphaFrame = 2131230834;
    public static final int always = 2131230835;
    public static final int announcementVolume = 2131230836;
    public static final int artistalbum = 2131230837;
    public static final int artisttab = 2131230838;
    public static final int async = 2131230839;
    public static final int auto = 2131230840;
    public static final int automatic = 2131230841;
    public static final int back = 2131230842;
    public static final int beginning = 2131230843;
    public static final int better = 2131230844;
    public static final int betterLabel = 2131230845;
    public static final int blocking = 2131230846;
    public static final int bottom = 2131230847;
    public static final int box_count = 2131230848;
    public static final int browser_actions_header_text = 2131230849;
    public static final int browser_actions_menu_item_icon = 2131230850;
    public static final int browser_actions_menu_item_text = 2131230851;
    public static final int browser_actions_menu_items = 2131230852;
    public static final int browser_actions_menu_view = 2131230853;
    public static final int btn_tokens = 2131230854;
    public static final int button = 2131230855;
    public static final int buttonPanel = 2131230856;
    public static final int buttonbar = 2131230857;
    public static final int buttons = 2131230858;
    public static final int calories = 2131230859;
    public static final int cancel = 2131230860;
    /**
     * Four cancel names get four distinct values, 2131230860 to 2131230863: cancel, cancelButton,
     * cancel_action and cancel_button. cancelButton and cancel_button differ only in a capital
     * versus an underscore, and 'B' sorting before '_' sets their order.
     */
    public static final int cancelButton = 2131230861;
    public static final int cancel_action = 2131230862;
    public static final int cancel_button = 2131230863;
    public static final int center = 2131230864;
    public static final int center_horizontal = 2131230865;
    public static final int center_vertical = 2131230866;
    /**
     * checkBox1 (2131230867) comes before checkbox (2131230868) because capital 'B' has a lower
     * character code than 'b'. The two are not interchangeable.
     */
    public static final int checkBox1 = 2131230867;
    public static final int checkbox = 2131230868;
    public static final int chronometer = 2131230869;
    public static final int clip_horizontal = 2131230870;
    public static final int clip_vertical = 2131230871;
    public static final int collapseActionView = 2131230872;
    /**
     * The com_facebook_ prefixed names form one unbroken stretch, 2131230873 through 2131230882,
     * because their shared prefix keeps them together in sort order.
     */
    public static final int com_facebook_body_frame = 2131230873;
    public static final int com_facebook_button_xout = 2131230874;
    public static final int com_facebook_device_auth_instructions = 2131230875;
    public static final int com_facebook_fragment_container = 2131230876;
    public static final int com_facebook_login_fragment_progress_bar = 2131230877;
    public static final int com_facebook_smart_instructions_0 = 2131230878;
    public static final int com_facebook_smart_instructions_or = 2131230879;
    public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131230880;
    public static final int com_facebook_tooltip_bubble_view_text_body = 2131230881;
    public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131230882;
    public static final int compatLink = 2131230883;
    public static final int completeddate = 2131230884;
    public static final int completionDate = 2131230885;
    public static final int completionIcon = 2131230886;
    public static final int config = 2131230887;
    public static final int configLayout = 2131230888;
    public static final int confirmation_code = 2131230889;
    public static final int connected = 2131230890;
    public static final int content = 2131230891;
    public static final int contentLayout = 2131230892;
    public static final int contentPanel = 2131230893;
    public static final int controlPanel = 2131230894;
    public static final int controlPanelInner = 2131230895;
    public static final int coolrunning = 2131230896;
    public static final int create = 2131230897;
    public static final int ctlOn = 2131230898;
    public static final int custom = 2131230899;
    public static final int customPanel = 2131230900;
    public static final int dark = 2131230901;
    public static final int debugCode = 2131230902;
    public static final int decor_content_parent = 2131230903;
    public static final int default_activity_button = 2131230904;
    public static final int delete = 2131230905;
    public static final int description = 2131230906;
    public static final int devid = 2131230907;
    public static final int disableHome = 2131230908;
    public static final int display_always = 2131230909;
    public static final int distanceLabel = 2131230910;
    public static final int doneButton = 2131230911;
    public static final int duration = 2131230912;
    public static final int editText = 2131230913;
    public static final int editText1 = 2131230914;
    public static final int edit_query = 2131230915;
    public static final int email = 2131230916;
    public static final int enableHRM = 2131230917;
    public static final int enableRun = 2131230918;
    public static final int enableWalk = 2131230919;
    public static final int end = 2131230920;
    public static final int end_padder = 2131230921;
    public static final int expand_activities_button = 2131230922;
    public static final int expanded_menu = 2131230923;
    /**
     * The f-prefixed names here and the i-prefixed names below share stems such as Cool,
     * ModeDistance, ModeTime, Run, RunUnit, Start and Warm. Each such pair still holds different
     * values, for example fCool 2131230924 and iCool 2131230951.
     */
    public static final int fCool = 2131230924;
    public static final int fModeDistance = 2131230925;
    public static final int fModeTime = 2131230926;
    public static final int fRun = 2131230927;
    public static final int fRunUnit = 2131230928;
    public static final int fStart = 2131230929;
    public static final int fWarm = 2131230930;
    public static final int fbConnect = 2131230931;
    public static final int fbIdent = 2131230932;
    public static final int fbStatus = 2131230933;
    public static final int fill = 2131230934;
    public static final int fill_horizontal = 2131230935;
    public static final int fill_vertical = 2131230936;
    public static final int findfb = 2131230937;
    public static final int forever = 2131230938;
    public static final int frameLayout1 = 2131230939;
    public static final int frameLayout2 = 2131230940;
    public static final int googleConnect = 2131230941;
    public static final int googleStatus = 2131230942;
    public static final int group_divider = 2131230943;
    public static final int headerLayout = 2131230944;
    public static final int home = 2131230945;
    public static final int homeAsUp = 2131230946;
    public static final int hrmList = 2131230947;
    /**
     * htCm and htIn are adjacent at 2131230948 and 2131230949, because 'C' sorts before 'I'.
     */
    public static final int htCm = 2131230948;
    public static final int htIn = 2131230949;
    public static final int hybrid = 2131230950;
    public static final int iCool = 2131230951;
    public static final int iModeDistance = 2131230952;
    public static final int iModeTime = 2131230953;
    public static final int iRep = 2131230954;
    public static final int iRun = 2131230955;
    public static final int iRunUnit = 2131230956;
    public static final int iStart = 2131230957;
    public static final int iWalk = 2131230958;
    public static final int iWalkUnit = 2131230959;
    public static final int iWarm = 2131230960;
    public static final int icon = 2131230961;
    public static final int icon_group = 2131230962;
    public static final int icon_only = 2131230963;
    public static final int ifRoom = 2131230964;
    public static final int image = 2131230965;
    public static final int imageView = 2131230966;
    public static final int imageView1 = 2131230967;
    public static final int imageView2 = 2131230968;
    public static final int info = 2131230969;
    public static final int inline = 2131230970;
    public static final int italic = 2131230971;
    /**
     * itemName (2131230972), itemValue (2131230973) and itemname (2131230974) show the ordering
     * rule. Capital 'N' and 'V' both sort before lowercase 'n', so itemValue lands between the two
     * spellings of itemname.
     */
    public static final int itemName = 2131230972;
    public static final int itemValue = 2131230973;
    public static final int itemname = 2131230974;
    public static final int large = 2131230975;
    public static final int layout = 2131230976;
    public static final int left = 2131230977;
    public static final int light = 2131230978;
    public static final int line1 = 2131230979;
    public static final int line2 = 2131230980;
    public static final int line3 = 2131230981;
    public static final int linearLayout1 = 2131230982;
    public static final int linearLayout2 = 2131230983;
    public static final int linearLayout3 = 2131230984;
    public static final int linearLayout4 = 2131230985;
    public static final int listContainer = 2131230986;
    public static final int listMode = 2131230987;
    public static final int list_item = 2131230988;
    public static final int lockFrame = 2131230989;
    public static final int lockScreen = 2131230990;
    public static final int logoutButton = 2131230991;
    public static final int mEdit = 2131230992;
    public static final int mFacebook = 2131230993;
    public static final int mMap = 2131230994;
    public static final int mPrivacy = 2131230995;
    public static final int mShare = 2131230996;
    public static final int mUpload = 2131230997;
    public static final int mainStat = 2131230998;
    public static final int mainStatTable = 2131230999;
    public static final int map = 2131231000;
    public static final int mapPrivacy = 2131231001;
    public static final int mediaVolume = 2131231002;
    public static final int media_actions = 2131231003;
    public static final int menuButton = 2131231004;
    public static final int message = 2131231005;
    public static final int messenger_send_button = 2131231006;
    public static final int mfpResend = 2131231007;
    public static final int middle = 2131231008;
    public static final int mscBack = 2131231009;
    public static final int mscFwd = 2131231010;
    public static final int mscPause = 2131231011;
    public static final int multiply = 2131231012;
    public static final int musicControls = 2131231013;
    public static final int name = 2131231014;
    /**
     * never (2131231015) and never_display (2131231016) are separate values, as are always
     * (2131230835) and display_always (2131230909). A shared word keeps names together in value
     * order only when it is a shared prefix.
     */
    public static final int never = 2131231015;
    public static final int never_display = 2131231016;
    public static final int next = 2131231017;
    public static final int noButton = 2131231018;
    public static final int none = 2131231019;
    public static final int normal = 2131231020;
    public static final int notification_background = 2131231021;
    public static final int notification_main_column = 2131231022;
    public static final int notification_main_column_container = 2131231023;
    public static final int nowPlaying = 2131231024;
    public static final int nowplayingtab = 2131231025;
    public static final int npPanel = 2131231026;
    public static final int okayButton = 2131231027;
    public static final int open_graph = 2131231028;
    public static final int page = 2131231029;
    public static final int parentPanel = 2131231030;
    public static final int planPrivacy = 2131231031;
    public static final int planname = 2131231032;
    public static final int play_indicator = 2131231033;
    public static final int playlist = 2131231034;
    public static final int playlisttab = 2131231035;
    public static final int pricebutton = 2131231036;
    public static final int pricevalue = 2131231037;
    public static final int progressContainer = 2131231038;
    public static final int progress_bar = 2131231039;
    public static final int progress_circular = 2131231040;
    public static final int progress_horizontal = 2131231041;
    public static final int prompt = 2131231042;
    public static final int purchase = 2131231043;
    public static final int purchasetext = 2131231044;
    public static final int radio = 2131231045;
    public static final int rate = 2131231046;
    public static final int rateUsLabel = 2131231047;
    public static final int ratingBar1 = 2131231048;
    public static final int removeButton = 2131231049;
    public static final int reply = 2131231050;
    public static final int right = 2131231051;
    public static final int right_icon = 2131231052;
    public static final int right_side = 2131231053;
    public static final int root = 2131231054;
    public static final int rtEnabled = 2131231055;
    public static final int rtRunTempo = 2131231056;
    public static final int rtWalkTempo = 2131231057;
    public static final int runDistance = 2131231058;
    public static final int runTime = 2131231059;
    public static final int runTitle = 2131231060;
    public static final int satellite = 2131231061;
    public static final int screen = 2131231062;
    public static final int scrollIndicatorDown = 2131231063;
    /**
     * scrollIndicatorDown precedes scrollIndicatorUp, and both precede scrollView, because 'I'
     * sorts before 'V'. scrollView (2131231065) and scrollView1 (2131231066) are two different
     * constants.
     */
    public static final int scrollIndicatorUp = 2131231064;
    public static final int scrollView = 2131231065;
    public static final int scrollView1 = 2131231066;
    public static final int sd_icon = 2131231067;
    public static final int sd_message = 2131231068;
    public static final int searchStatus = 2131231069;
    public static final int search_badge = 2131231070;
    public static final int search_bar = 2131231071;
    public static final int search_button = 2131231072;
    public static final int search_close_btn = 2131231073;
    public static final int search_edit_frame = 2131231074;
    public static final int search_go_btn = 2131231075;
    public static final int search_mag_icon = 2131231076;
    public static final int search_plate = 2131231077;
    public static final int search_src_text = 2131231078;
    public static final int search_voice_btn = 2131231079;
    public static final int select_dialog_listview = 2131231080;
    public static final int select_plan = 2131231081;
    public static final int selection_profile_pic = 2131231082;
    public static final int selection_user_name = 2131231083;
    public static final int sendButton = 2131231084;
    public static final int set = 2131231085;
    public static final int settings = 2131231086;
    public static final int shortcut = 2131231087;
    public static final int showCustom = 2131231088;
    public static final int showHome = 2131231089;
    public static final int showTitle = 2131231090;
    public static final int slide = 2131231091;
    public static final int small = 2131231092;
    public static final int songtab = 2131231093;
    public static final int spacer = 2131231094;
    /**
     * spinner and spinnera hold 2131231095 and 2131231096, so one extra letter in a name is enough
     * to select a different value.
     */
    public static final int spinner = 2131231095;
    public static final int spinnera = 2131231096;
    public static final int split_action_bar = 2131231097;
    public static final int src_atop = 2131231098;
    public static final int src_in = 2131231099;
    public static final int src_over = 2131231100;
    public static final int standard = 2131231101;
    public static final int start = 2131231102;
    public static final int statGraph = 2131231103;
    public static final int stats = 2131231104;
    public static final int status_bar_latest_event_content = 2131231105;
    public static final int submenuarrow = 2131231106;
    public static final int submit_area = 2131231107;
    /**
     * tab1, tab2 and tab3 come first, then tabHost and tabMode, then the table names. Digits sort
     * before capitals, and capitals sort before lowercase 'l'.
     */
    public static final int tab1 = 2131231108;
    public static final int tab2 = 2131231109;
    public static final int tab3 = 2131231110;
    public static final int tabHost = 2131231111;
    public static final int tabMode = 2131231112;
    public static final int tableLayout1 = 2131231113;
    public static final int tableLayout1_ref = 2131231114;
    public static final int tableRow = 2131231115;
    public static final int tableRow1 = 2131231116;
    public static final int tableRow2 = 2131231117;
    public static final int tableRow3 = 2131231118;
    /**
     * The tag_ names run in a block from 2131231119 to 2131231121 and sort after tableRow3 because
     * "tag" follows "tab".
     */
    public static final int tag_transition_group = 2131231119;
    public static final int tag_unhandled_key_event_manager = 2131231120;
    public static final int tag_unhandled_key_listeners = 2131231121;
    public static final int tapCaption = 2131231122;
    public static final int terms = 2131231123;
    public static final int terrain = 2131231124;
    public static final int text = 2131231125;
    public static final int text2 = 2131231126;
    public static final int textSpacerNoButtons = 2131231127;
    public static final int textSpacerNoTitle = 2131231128;
    public static final int textView = 2131231129;
    /**
     * Sorting goes by characters, not by numeric suffix. textView1 is 2131231130, textView10
     * through textView15 take 2131231131 to 2131231136, and only then does textView2 follow at
     * 2131231137. Counting on from textView1 to find textView2 would come out six short.
     */
    public static final int textView1 = 2131231130;
    public static final int textView10 = 2131231131;
    public static final int textView11 = 2131231132;
    public static final int textView12 = 2131231133;
    public static final int textView13 = 2131231134;
    public static final int textView14 = 2131231135;
    public static final int textView15 = 2131231136;
    public static final int textView2 = 2131231137;
    public static final int textView3 = 2131231138;
    public static final int textView4 = 2131231139;
    public static final int textView5 = 2131231140;
    public static final int textView6 = 2131231141;
    public static final int textView7 = 2131231142;
    public static final int textView8 = 2131231143;
    public static final int textView9 = 2131231144;
    public static final int thumbIcon = 2131231145;
    public static final int time = 2131231146;
    /**
     * title, titleDividerNoCustom, titleLines and title_template run from 2131231147 to
     * 2131231150. Capitals sort before the underscore, which places title_template last of the
     * four.
     */
    public static final int title = 2131231147;
    public static final int titleDividerNoCustom = 2131231148;
    public static final int titleLines = 2131231149;
    public static final int title_template = 2131231150;
    public static final int top = 2131231151;
    public static final int topPanel = 2131231152;
    public static final int topView = 2131231153;
    public static final int totalDistance = 2131231154;
    public static final int trackname = 2131231155;
    public static final int trial = 2131231156;
    public static final int uniform = 2131231157;
    public static final int unknown = 2131231158;
    public static final int up = 2131231159;
    public static final int upgrades = 2131231160;
    public static final int url = 2131231161;
    public static final int useLogo = 2131231162;
    public static final int version = 2131231163;
    public static final int view1 = 2131231164;
    public static final int view2 = 2131231165;
    public static final int warmCoolDistance = 2131231166;
    public static final int warmCoolTime = 2131231167;
    public static final int warmStat = 2131231168;
    public static final int warmStatTable = 2131231169;
    public static final int weekColor = 2131231170;
    public static final int weeks = 2131231171;
    public static final int wide = 2131231172;
    public static final int withText = 2131231173;
    public static final int wrap_content = 2131231174;
    /**
     * wtKg (2131231175) precedes wtlb (2131231176) because 'K' sorts before lowercase 'l'. The
     * second name is spelled with a lowercase l throughout, and references must match it exactly.
     */
    public static final int wtKg = 2131231175;
    public static final int wtlb = 2131231176;
    public static final int yesButton = 2131231177;
    /**
     * zone holds the largest value in the class, 2131231178. From ALT at 2131230720 that spans 459
     * integers, and it stays 16252469 below Integer.MAX_VALUE (2147483647), so these values fit in
     * an int as positive numbers.
     */
    public static final int zone = 2131231178;
}
