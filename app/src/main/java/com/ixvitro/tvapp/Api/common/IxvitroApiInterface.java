/*
 * Declares every request the app sends to its content server, a fixed session host and the device
 * at ApiConstant.ACCESS_IP. IxvitroApiImplement implements each method by building a URL, passing
 * it and the arguments to a request object, and returning right after starting that object.
 */
package com.ixvitro.tvapp.Api.common;

import com.ixvitro.tvapp.Data.Model.Program;

/**
 * Contract for all API calls. IxvitroApiImplement always returns null, so the ApiResult return
 * value carries nothing; results are reached only through the ApiEventHandler argument.
 */
public interface IxvitroApiInterface {
    ApiResult loginServer(String gid, String passwd, String response_type, ApiEventHandler handler);
    ApiResult checkAuthKey(String response_type, ApiEventHandler handler);
    ApiResult getNotifications(String response_type,String id_info,ApiEventHandler handler);
    ApiResult getTopicPrograms(String response_type,String version,String area_code,ApiEventHandler handler);
    ApiResult getReviews(String response_type,String keyword,int page, int num,String sort,ApiEventHandler handler);
    ApiResult getTopReviewers(String response_type,ApiEventHandler handler);
    ApiResult getMostWatchedPrograms(String response_type,String area_code,ApiEventHandler handler);
    ApiResult getProgramReviews(String response_type,String gtvid,String version,ApiEventHandler handler);
    ApiResult getNextPrograms(String response_type,String gtvid,String area_code,ApiEventHandler handler);
    /**
     * The session pair goes to one fixed host in the implementation, so pointing getApiBaseUri()
     * elsewhere leaves these two calls unchanged.
     */
    ApiResult getGtvSession(String gid,String passwd,ApiEventHandler handler);
    ApiResult checkGtvSession(String gid,String gtvsession,ApiEventHandler handler);
    ApiResult postReview(String response_type, String gtvid, String title, String text, int rate, ApiEventHandler handler);
    /**
     * The implementation passes all fourteen arguments to Search in this order, so any reordering
     * here must be matched there and at every caller.
     */
    ApiResult search(String response_type,String tsids, String keyword, int genre1_no, int genre2_no, String starttime, String endtime,
                     int startperiod, int endperiod, String sort,
                     int page, int num,
                     String search_type, ApiEventHandler handler);
    ApiResult registerAction(String response_type,String action,String data,ApiEventHandler handler);
    ApiResult searchYoutube(String response_type,String keyword,ApiEventHandler handler);
    /**
     * In IxvitroApiImplement this and the other Tuner calls below share one address on ACCESS_IP,
     * so the implementing request class alone selects the operation.
     */
    ApiResult getBCNames(ApiEventHandler handler);
    ApiResult getRecordDate(ApiEventHandler handler);
    ApiResult getNowOnAirPrograms(String response_type,String version,String tsids,ApiEventHandler handler);
    ApiResult getProgramInfo(String response_type, String gtvid, ApiEventHandler handler);
    /**
     * The only method that takes a complete address and a timeout, since the implementation
     * prepends nothing.
     */
    ApiResult checkAccessIP(String uri,ApiEventHandler handler,int timeout);
    ApiResult programActionUnfavorite(String action, String starttime, String endtime, int tsid10, String tsid16, int service_type, ApiEventHandler handler);
    ApiResult programActionFavorite(String regkey, String gtvid, ApiEventHandler handler);
    ApiResult multiProgramAction(String action, Program[] programs,ApiEventHandler handler);
    /**
     * systemInfoGet, systemInfoLed and rebootTerminal share one System/ address; only the request
     * class separates a reboot from an information read.
     */
    ApiResult systemInfoGet(ApiEventHandler handler);
    ApiResult systemInfoLed(ApiEventHandler handler);
    ApiResult rebootTerminal(ApiEventHandler handler);
    ApiResult getNowRecordingPrograms(ApiEventHandler handler);
    ApiResult startChannelScanning(ApiEventHandler handler);
    ApiResult checkChannelScanningStatus(ApiEventHandler handler);
    /**
     * channels comes after handler, the only method in this interface with that order.
     */
    ApiResult setChannelsToRecod(ApiEventHandler handler, String channels);
}
