/*
 * Holds the app-wide constants that other classes read: string keys for stored values, integer
 * request codes passed to startActivityForResult, numeric screen identifiers, two item limits,
 * user-facing message strings, two durations in milliseconds and API endpoint URLs. Interface
 * fields are implicitly public static final, so each value is fixed at compile time and shared by
 * every class that refers to it.
 */
package ez.ezprice2.ezconfig;

public interface EZConfig {
    String LOGTAG = "EZDebug";

    String VERSION_KEY = "VERSION";
    String TIME_KEY = "TIME_KEY";
    String LIN_KEY = "LIN_KEY";
    String LID_KEY = "LID_KEY";
    String CURRENT_VERSION_KEY = "CURRENT_VERSION_KEY";
    String EZMAIN_RELOAD = "EZMAIN_RELOAD";
    String EZMAIN_RELOAD_COLLECT = "EZMAIN_RELOAD_COLLECT";
    String EZMAIN_RELOAD_ALARM_CLOCK = "EZMAIN_RELOAD_ALARM_CLOCK";
    String PUSH_NOTIFICAION_KEY = "PUSH_NOTIFICAION_KEY";
    String PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY = "PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY";
    String APP_SCORE_KEY = "APPSCOREKEY";
    String APP_SCORE_LINKOUT_KEY = "APP_SCORE_LINKOUT_KEY";
    String APP_SCORE_OPEN_APP_KEY = "APP_SCORE_OPEN_APP_KEY";
    /**
     * EZLinkoutScore reads this key as a long from the link-out score data and opens the rating
     * screen only while it holds 0.
     */
    String LINKOUT_SCORE_TIME = "LINKOUT_SCORE_TIME";
    String LINKOUT_SCORE = "LINKOUT_SCORE";
    String APP_SCORE_TIME_KEY = "APP_SCORE_TIME_KEY";
    String IS_SHOW_COLLECT_BEFORE_REVISION_KEY = "IS_SHOW_COLLECT_BEFORE_REVISION_KEY";
    String APP_SCORE_ISSHOW_APP_KEY = "APP_SCORE_ISSHOW_APP_KEY";
    String LASTCOLLECTEDKEY = "LASTCOLLECTEDKEY";
    String IS_SHOW_NOTE_KEY = "IS_SHOW_NOTE_KEY";
    String COUNT_DATA = "COUNT_DATA";
    String COUNT_COLLECT = "COUNT_COLLECT";
    String COUNT_ALARMCLOCK = "COUNT_ALARMCLOCK";
    String COUNT_SEARCH = "COUNT_SEARCH";
    /**
     * EZDetectChrome.detectWeb records an action under this key on each link-out, and
     * EZLinkoutScore prompts for a rating only when the stored count equals 1.
     */
    String COUNT_LINKOUT = "COUNT_LINKOUT";
    String COUNT_LOGIN = "COUNT_LOGIN";
    String COUNT_EZMAIN = "COUNT_EZMAIN";

    int CollectedReloadCode = 50;
    int CollectCode = 501;
    int CollectListCode = 502;

    int SelectCollectGroupCode = 500;
    int EditCollectGroupCode = 503;
    /**
     * CollectCode and AddCollectGroupCode both equal 501, as do LowPriceAlarmClockCode and
     * LowPriceAlarmClockDetailCode at 505, so code that compares only the number cannot tell each
     * pair apart.
     */
    int AddCollectGroupCode = 501;
    int LowPriceAlarmClockCode = 505;
    int LowPriceAlarmClockDetailCode = 505;
    int LinkoutPageCode = 506;
    int MyLogCode = 507;
    int ModifyPasswordCode = 508;
    int MoveCollectCode = 509;
    int AddAlarmClockCode = 610;
    int EditAlarmClockPriceCode = 504;
    int CollectListReloadCode = 55;
    int AddedAlarmClockReloadCode = 51;
    int EZWebCode = 611;
    /**
     * EZLinkoutScore passes this as the request code when it opens the rating screen.
     */
    int LinkoutScoreCode = 612;
    int LinkoutScoreThxCode = 613;
    int LinkoutScoreProblemCode =614 ;
    int DataErrorCode = 404;


    int FromSearhPageCode = 300;
    int ReturnKeywordCode = 200;
    int EnterWordCode = 103;
    int SearchPageCode = 102;
    int ProductListCode = 101;
    int ProductPageCode = 100;
    int ReloadCode = 99;
    int RefreshCode = 52;
    int GetDataCode = 53;
    int GoEnterWordCode = 54;
    int GetWantedPriceCode = 58;
    int CollectListMoveFolder = 56;
    int FinishCode = 61;

    /**
     * Request code that EZDetectChrome.lauchChrome uses when it starts the Custom Tab for result.
     */
    int ChromeCustomTabsCode = 9999;


    int EZMainActivity = 4999;
    //分頁
    int EZMainFragment = 5000;
    int CollectFragment = 5001;
    int SearchFragment = 5002;
    int AlarmClockFragment = 5003;
    int MemberFragment = 5004;
    int CollectListFragment = 5005;
    int EmptyFragment = 5006;

    //Activity
    int ProductPage = 6006;
    int EZModifyBottomView = 6005;
    int AddAlarmClock = 6001;
    int LowPriceAlarmClockDetail = 6002;
    int LinkoutPage = 6004;
    int MoveCollect = 6000;
    int EditAlarmClockPrice = 6003;
    int SelectCollectGroup = 6007;
    int EditCollectGroup = 6009;
    int AddCollectGroup = 6008;
    int LinkoutScore = 6010;
    int LinkoutScoreThx = 6011;
    int LinkoutScoreProblem = 6012;
    int login = 6013;
    int MyFirebaseInstanceIdService = 6014;







    int AlarmClockLimit = 180;
    int CollectLimit = 180;
    //interface
    int NotSetAlarmClockEdit = 57;
    int NotSetAlarmClockNotEdit = 60;
    int ShowCloseAlarmClockMessageCode = 59;

    //print out
    String EZDataError = "資料格式錯誤";
    String EZGetError = "資料讀取錯誤";

    String EZAddSuccess = "新增成功";
    String EZDeleteSuccess = "刪除成功";
    String EZEditSuccess = "修改成功";
    String EZSendSuccess = "傳送成功";

    String EZAddError = "新增出現錯誤";
    String EZDeleteError = "刪除出現錯誤";
    String EZEditError = "修改出現錯誤";
    String EZSendError = "傳送出現錯誤";

    String EZError = "發生錯誤";

    String EZTurnOnAlarmClock = "此筆商品已開啟推播";
    String EZTurnOffAlarmClock = "此筆商品已關閉推播";
    String EZFix = "維修中";

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day.
     */
    Long EZCollectedTime = 86400000L;
    /**
     * 604800000 ms is 7 × 86400000, one week.
     */
    Long EZUserScoreANdOpinionTime = 604800000L;
    String EZAPI_Suggest = "https://api.shopcompare.example/suggest/suggest_v2016_app.php";
    /**
     * The alarm-clock and collection endpoints are the same URL, and the comment and password
     * endpoints share one base URL, so these names differ only in meaning.
     */
    String EZAPI_AlarmClock = "https://sp.shopcompare.example/app/?method=album";
    String EZAPI_Collected = "https://sp.shopcompare.example/app/?method=album";
    String EZAPI_Comment = "https://sp.shopcompare.example/app/";
    String EZAPI_ModifyPassword = "https://sp.shopcompare.example/app/";

}
