/*
 * Central table of request constants and shared session state for the API layer. String constants
 * name server endpoints and action values, the int codes label connection states, and a set of
 * public static fields holds values that any class can read and replace at run time. CURRENT_MOD
 * chooses which slot of the two mode-indexed arrays getApiBaseUri() and getDeveloperID() return.
 */
package com.ixvitro.tvapp.Api.common;

public class ApiConstant
{
    public static final String Protocol_Name    = "https://";

    /**
     * These paths have no leading slash, so appending one to getApiBaseUri(), which ends in "/",
     * gives a single separator.
     */
    public static final String API_GET_TOPIC_PROGRAMS           = "Program/Program/getPopularPrograms";
    public static final String API_GET_MOST_PROGRAMS            = "Program/Program/accessRanking";
    public static final String API_GET_REVIEWS                  = "Program/Review/search";
    public static final String API_GET_TOPREVIEWERS             = "Site/Feature/reviewer";
    public static final String API_SEARCH                       = "Program/Search/search";
    public static final String API_GET_NOWONAIR                 = "Program/Program/nowOnAir";
    public static final String API_NOTIFICATION                 = "Site/Feature/information";
    public static final String API_GET_NEXT_PROGRAMS            = "Program/Program/getNextPlayPrograms";
    public static final String API_REGISTER_ACTION              = "Site/Action/post";
    public static final String API_GET_PROGRAM_INFO             = "Program/Search/programInfo";
    public static final String API_GET_PROGRAM_REVIEWS          = "Program/Review/getProgramReviews";
    /**
     * Unlike its neighbours this entry already holds a full https URL, as does
     * API_CHECK_GTVSESSION, so joining it to a base would repeat the scheme.
     */
    public static final String API_GET_GTVSESSION               = "https://gtvm.ixvitro.tv/service/Auth/Gtvsession/get";
    public static final String API_GET_BCNAME                   = "Program/Broadcaster/getInformation";
    public static final String API_SEARCH_YOUTUBE               = "Program/Search/tube";

    /**
     * These three begin and end with "/", so they fit after a bare host and take a method name
     * after them; placed after getApiBaseUri() they would produce a double slash.
     */
    public static final String API_TV_TUNER_BASE        = "/gapi/v4/Tuner/";
    public static final String API_TV_PROGRAM_BASE      = "/gapi/v4/Program/";
    public static final String API_TV_SYSTEM            = "/gapi/v4/System/";
    public static final String API_LOGIN                = "Site/Login/issueAuthkey";
    public static final String API_CHECK_AUTHKEY        = "Site/Login/checkAuthkey";
    public static final String API_CHECK_GTVSESSION     = "https://gtvm.ixvitro.tv/service/Auth/Gtvsession/checkWithGid";
    public static final String API_POST_REVIEW          = "Program/Review/post";

    /*REVIEW - ACTION*/
    public static final String action_check_record      = "check";
    /**
     * Plain action values; each string is distinct, so one can be matched against them with
     * equals().
     */
    public static final String action_dofavorite      = "favorite";
    public static final String action_unfavorite      = "unfavorite";
    public static final String action_checkfavorite     = "isfavorite";

    /**
     * Distinct connection-state codes 0 to 5; CURRENT_CONNECT_TYPE below starts at
     * CONNECT_TYPE_INDOOR (0).
     */
    public static final int CONNECT_TYPE_INDOOR             = 0;
    public static final int CONNECT_TYPE_OUTDOOR            = 1;
    public static final int CONNECT_TYPE_P2PTUNNEL          = 2;
    public static final int CONNECT_TYPE_DISCONNECT         = 3;
    public static final int CONNECT_TYPE_OFFLINE            = 4;
    public static final int CONNECT_TYPE_CONNECT_FAILURE    = 5;

    /**
     * The mode numbers double as array indexes, so apiBaseUri and developerId each need an entry
     * at both 0 and 1.
     */
    private static final int PRODUCT_MODE = 1;    
    private static final int DEVELOP_MODE = 0;

    /**
     * Set to PRODUCT_MODE, so both getters read index 1; switching to DEVELOP_MODE makes them read
     * index 0 instead.
     */
    private static final int CURRENT_MOD = PRODUCT_MODE;

    /**
     * Shared mutable state: every String field here starts as "-1" except REC_START_TIME, which
     * starts as null, and being public and non-final, any class can replace them.
     */
    public static String AUTH_KEY       = "-1";
    public static String AREA_CODE      = "-1";
    public static String ACCESS_IP      = "-1";
    public static String GlOBAL_IP      = "-1";
    public static String PRIVATE_IP     = "-1";
    public static String GTV_SESSION    = "-1";
    public static String TSIDS          = "-1";
    public static String GID            = "-1";
    public static String PWD            = "-1";
    public static String REC_START_TIME = null;
    public static String AES_KEY        = "-1";
    public static String CHECK_SUM      = "-1";
    public static String DID            = "-1";
    public static String INIT_STRING    = "-1";
    public static int CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_INDOOR;

    private static final String[] apiBaseUri =
    {
    	"https://siteapi.ixvitro.tv/service/",
    	"https://siteapi.ixvitro.tv/service/",
    };

    /**
     * CURRENT_MOD is a compile-time constant, so the chosen index is fixed for the build.
     */
    public static String getApiBaseUri()
    {
        return apiBaseUri[CURRENT_MOD];
    }

    /**
     * Same two-slot layout as apiBaseUri, read through getDeveloperID() with the mode number as
     * index.
     */
    private static final String developerId[] =
    {
        "YOUR_DEVELOPER_ID",
        "YOUR_DEVELOPER_ID"
    };

    public static String getDeveloperID()
    {
        return developerId[CURRENT_MOD];
    }
}
