/*
 * Holds app-wide values as static fields. Fixed ones give the download action name, the preference
 * file name and the local streaming port. Non-final ones, such as the last download ID, file
 * directory, screen size and device token, can be reassigned anywhere in the process, and every
 * reader sees the change. It also lists the web page addresses the app uses.
 */
package com.ixvitro.tvapp.Constants;

public class Constant {
    public static final String DOWNLOAD_START_ACTION = "downloadmanager_action";
    public static final String SharedPreferenceName = "PreferInfo";
    public static final int LOCAL_STREAMING_PORT = 8080;

    public static final String DOWNLOAD_DIRECTORY = "/sdcard/IxvitroDownloads";
    /**
     * Starts at -1; being static and non-final, any assignment replaces it app-wide.
     */
    public static long LAST_DOWNLOAD_ID = -1;

    public static String FILE_DIRECTORY = "";
    public static boolean right_granted = false;

    /**
     * The five search-filter options are consecutive indexes 0 to 4, ordered from one week up to
     * six months. They are not final, so code can reassign them.
     */
    public static int SEARCH_FILTER_ONE_WEEK_OPTION = 0;
    public static int SEARCH_FILTER_TWO_WEEKS_OPTION = 1;
    public static int SEARCH_FILTER_ONE_MONTH_OPTION = 2;
    public static int SEARCH_FILTER_THREE_MONTHS_OPTION = 3;
    public static int SEARCH_FILTER_SIX_MONTHS_OPTION = 4;

    /**
     * Both screen size fields hold 0 until something assigns them.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static int DOWNLOAD_FILE_TIMEOUT = 20;

    public static final int PERMISSIONS_REQUEST_READ_WRITE_STORAGE = 500;
    public static String DEVICE_TOKEN = "";

    /**
     * Most of these page addresses go through the site login page and carry the destination path
     * in the referer query parameter. URL_FAVORITE_PROGRAM and URL_PWD_FORGOT instead point at
     * their service paths directly.
     */
    public static String URL_USER_INFO = "https://site.tvrecorder.example/service/Site/Login/login?referer=service/User/MySetting/form";
    public static String URL_HISTORY = "https://site.tvrecorder.example/service/Site/Login/login?referer=social_my_play_gtv_result";
    public static String URL_AUTO_FAV_RIGISTER = "https://site.tvrecorder.example/service/Site/Login/login?referer=service/Device/Favorite/showList";
    public static String URL_FAVORITE_PROGRAM = "https://siteapi.tvrecorder.example/service/Program/GtvFavorite/favorite";
    public static String URL_POINT = "https://site.tvrecorder.example/service/Site/Login/login?referer=service/User/Point/history";
    public static String URL_NOTIFICATION = "https://site.tvrecorder.example/service/Site/Login/login?referer=service/User/Mymessage/messageList";
    public static String URL_CHANNEL = "https://site.tvrecorder.example/service/Site/Login/login?referer=service/Device/Setting/channel";
    public static String URL_HARDDISK = "https://site.tvrecorder.example/service/Site/Login/login?referer=service/Device/Setting/hdd";
    public static String URL_SYSTEM = "https://site.tvrecorder.example/service/Site/Login/login?referer=service/Device/Setting/system";
    public static String URL_OUTDOOR_WATCH = "https://site.tvrecorder.example/service/Site/Login/login?referer=service/Device/Setting/network";
    public static String URL_PWD_FORGOT = "https://site.tvrecorder.example/service/Site/Password/requestReset";

    /**
     * The two help addresses sit on a different host from the service pages and do not go through
     * the login page.
     */
    public static String URL_APP_HELP = "https://tvrecorder.example/gtv6help/android-app/";
    public static String URL_LOGIN_FAIL_HELP = "https://tvrecorder.example/gtv6help/connection-error/";
}
