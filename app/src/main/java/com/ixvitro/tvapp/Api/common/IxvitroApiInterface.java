package com.ixvitro.tvapp.Api.common;

import com.ixvitro.tvapp.Data.Model.Program;

/**
 * Contract for all API calls. IxvitroApiImplement always returns null, so the ApiResult return
 * value carries nothing; results are reached only through the ApiEventHandler argument.
 */
public interface IxvitroApiInterface {
    ApiResult loginServer(String loginID, String password, String terminal, ApiEventHandler handler);
    ApiResult checkAuthKey(String authKey, ApiEventHandler handler);
    ApiResult getNotifications(String authKey,String userId,ApiEventHandler handler);
    ApiResult getTopicPrograms(String authKey,String userId,String terminalId,ApiEventHandler handler);
    ApiResult getReviews(String authKey,String userId,int count, int page,String sort,ApiEventHandler handler);
    ApiResult getTopReviewers(String authKey,ApiEventHandler handler);
    ApiResult getMostWatchedPrograms(String authKey,String userId,ApiEventHandler handler);
    ApiResult getProgramReviews(String authKey,String userId,String programId,ApiEventHandler handler);
    ApiResult getNextPrograms(String authKey,String userId,String terminalId,ApiEventHandler handler);
    ApiResult getGtvSession(String GUID,String terminalId,ApiEventHandler handler);
    ApiResult checkGtvSession(String sessionId,String terminalId,ApiEventHandler handler);
    ApiResult postReview(String authKey, String userId, String programId, String reviewText, int rate, ApiEventHandler handler);
    ApiResult search(String authKey,String userId, String terminalId, int wkAudioType, int wkTitleHit, String wkTitle, String wkTag,
                     int wkLimit, int wkOffset, String wkPerson,
                     int wkGenre, int bcChannel,
                     String wkSearchByOnTV, ApiEventHandler handler);
    ApiResult registerAction(String authKey,String userId,String action,ApiEventHandler handler);
    ApiResult searchYoutube(String authKey,String keyword,ApiEventHandler handler);
    ApiResult getBCNames(ApiEventHandler handler);
    ApiResult getRecordDate(ApiEventHandler handler);
    /**
     * The third parameter is named wkDateFrom here, but IxvitroApiImplement treats it as
     * terminalId and passes it on under that name.
     */
    ApiResult getNowOnAirPrograms(String authKey,String userId,String wkDateFrom,ApiEventHandler handler);
    ApiResult getProgramInfo(String authKey, String programId, ApiEventHandler handler);
    ApiResult checkAccessIP(String uri,ApiEventHandler handler,int timeout);
    ApiResult programActionUnfavorite(String action, String starttime, String endtime, int tsid10, String tsid16, int service_type, ApiEventHandler handler);
    ApiResult programActionFavorite(String authKey, String userId, ApiEventHandler handler);
    ApiResult multiProgramAction(String authKey, Program[] programs,ApiEventHandler handler);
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
