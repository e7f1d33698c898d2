package com.ixvitro.tvapp.Api.common;

import com.ixvitro.tvapp.Api.functions.AuthKeyCheck;
import com.ixvitro.tvapp.Api.functions.CheckAccesIP;
import com.ixvitro.tvapp.Api.functions.CheckChannelScanningStatus;
import com.ixvitro.tvapp.Api.functions.CheckGtvSession;
import com.ixvitro.tvapp.Api.functions.GetBCNames;
import com.ixvitro.tvapp.Api.functions.GetCurrentOnAirProgram;
import com.ixvitro.tvapp.Api.functions.GetGtvSession;
import com.ixvitro.tvapp.Api.functions.GetMostWatchedPrograms;
import com.ixvitro.tvapp.Api.functions.GetNextPrograms;
import com.ixvitro.tvapp.Api.functions.GetNotifications;
import com.ixvitro.tvapp.Api.functions.GetNowRecordingChannels;
import com.ixvitro.tvapp.Api.functions.GetProgramInfo;
import com.ixvitro.tvapp.Api.functions.GetProgramReviews;
import com.ixvitro.tvapp.Api.functions.GetRecordDate;
import com.ixvitro.tvapp.Api.functions.GetReviews;
import com.ixvitro.tvapp.Api.functions.GetTopReviewers;
import com.ixvitro.tvapp.Api.functions.GetTopicPrograms;
import com.ixvitro.tvapp.Api.functions.LoginServer;
import com.ixvitro.tvapp.Api.functions.MultiProgramAction;
import com.ixvitro.tvapp.Api.functions.PostReview;
import com.ixvitro.tvapp.Api.functions.ProgramActionFavorite;
import com.ixvitro.tvapp.Api.functions.ProgramActionUnfavorite;
import com.ixvitro.tvapp.Api.functions.RebootTerminal;
import com.ixvitro.tvapp.Api.functions.RegisterAction;
import com.ixvitro.tvapp.Api.functions.Search;
import com.ixvitro.tvapp.Api.functions.SearchYoutube;
import com.ixvitro.tvapp.Api.functions.SetChannelsToRecord;
import com.ixvitro.tvapp.Api.functions.StartChannelScannig;
import com.ixvitro.tvapp.Api.functions.SystemInfoGet;
import com.ixvitro.tvapp.Api.functions.SystemInfoLed;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.Data.Model.Program;

/**
 * Each method builds an endpoint URL, hands it and the arguments to a request object, starts that
 * object and returns null at once. Callers never get data from the return value; whatever the
 * request produces can only come back through the handler passed in.
 */
public class IxvitroApiImplement implements IxvitroApiInterface {
    @Override
    public ApiResult loginServer(String loginID,String password,String terminalId,ApiEventHandler handler){
        // The path is appended to getApiBaseUri() with no separator, so the base URI must already
        // end with a slash or the path fuses with its last segment. The same holds for every
        // getApiBaseUri() call below.
        String url = ApiConstant.getApiBaseUri()+"Site/Login/issueAuthkey";
        LoginServer thread = new LoginServer(url,loginID,password,terminalId,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult checkAuthKey(String authKey,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Site/Login/checkAuthkey";
        AuthKeyCheck thread = new AuthKeyCheck(url,authKey,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getNotifications(String authKey,String userId,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Site/Feature/information";
        GetNotifications thread = new GetNotifications(url,authKey,userId,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getTopicPrograms(String authKey,String userId,String terminalId,ApiEventHandler handler){
        String url=ApiConstant.getApiBaseUri()+"Program/Program/getPopularPrograms";
        GetTopicPrograms thread = new GetTopicPrograms(url,authKey,userId,terminalId,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getReviews(String authKey,String userId,int count,int page,String sort,ApiEventHandler handler){
        String url=ApiConstant.getApiBaseUri()+"Program/Review/search";
        GetReviews thread = new GetReviews(url,authKey,userId,count,page,sort,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getTopReviewers(String authKey,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Site/Feature/reviewer";
        GetTopReviewers thread = new GetTopReviewers(url,authKey,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getMostWatchedPrograms(String authKey,String userId,ApiEventHandler handler){
        String url=ApiConstant.getApiBaseUri()+"Program/Program/accessRanking";
        GetMostWatchedPrograms thread = new GetMostWatchedPrograms(url,authKey,userId,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getProgramReviews(String authKey,String userId,String programId,ApiEventHandler handler){
        String url=ApiConstant.getApiBaseUri()+"Program/Review/getProgramReviews";
        GetProgramReviews thread = new GetProgramReviews(url,authKey,userId,programId,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getNextPrograms(String authKey,String userId,String terminalId,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Program/Program/getNextPlayPrograms";
        GetNextPrograms thread = new GetNextPrograms(url,authKey,userId,terminalId,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getGtvSession(String GUID,String terminalId,ApiEventHandler handler){
        // This is a fixed absolute URL, not getApiBaseUri(), so changing the base URI does not
        // move session requests.
        String url = "https://auth.tvbox.example/service/Auth/Gtvsession/get";
        GetGtvSession thread = new GetGtvSession(url,GUID,terminalId,handler);
        thread.start();
        return null;
    }
    @Override
    public  ApiResult checkGtvSession(String sessionId,String terminalId,ApiEventHandler handler){
        // Same fixed host as getGtvSession; if the host changes, both must change together.
        String url = "https://auth.tvbox.example/service/Auth/Gtvsession/checkWithGid";
        CheckGtvSession thread = new CheckGtvSession(url,sessionId,terminalId,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult postReview(String authKey,String userId,String programId,String reviewText,int rate,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Program/Review/post";
        PostReview thread = new PostReview(url,authKey,userId,programId,reviewText,rate,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult search(String authKey,String userId,String terminalId,int wkAudioType,int wkTitleHit,String wkTitle,String wkTag,
                            int wkLimit,int wkOffset,String wkPerson,
                            int wkGenre,int bcChannel,
                            String wkSearchByOnTV,ApiEventHandler handler){
        String url=ApiConstant.getApiBaseUri()+"Program/Search/search";
        // Arguments go through in the exact order of the Search constructor. Several neighbours
        // are ints (wkAudioType and wkTitleHit, wkLimit and wkOffset, wkGenre and bcChannel), so
        // swapping any pair still compiles.
        Search thread = new Search(url,authKey,userId,terminalId,wkAudioType,wkTitleHit,wkTitle,wkTag,wkLimit,wkOffset,wkPerson,
                wkGenre,bcChannel,
                wkSearchByOnTV,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult registerAction(String authKey,String userId,String action,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Site/Action/post";
        RegisterAction thread = new RegisterAction(url,authKey,userId,action,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult searchYoutube(String authKey,String keyword,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Program/Search/tube";
        SearchYoutube thread = new SearchYoutube(url,authKey,keyword,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getBCNames(ApiEventHandler handler){
        // ACCESS_IP is read on each call, so whatever it holds at that moment is the address used.
        // Tuner, Program and System requests under /gapi/v4/ go to that address, never to
        // getApiBaseUri().
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Tuner/";
        GetBCNames thread = new GetBCNames(url,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getRecordDate(ApiEventHandler handler){
        // This is the same Tuner URL as getBCNames. The request class, not the URL, decides the
        // operation, and the same applies to every Tuner/ and System/ method below.
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Tuner/";
        GetRecordDate thread = new GetRecordDate(url,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getNowOnAirPrograms(String authKey,String userId,String terminalId,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Program/Program/nowOnAir";
        GetCurrentOnAirProgram thread = new GetCurrentOnAirProgram(url,authKey,userId,terminalId,handler);
        thread.start();
        return null;
    }

    @Override
    public ApiResult getProgramInfo(String authKey,String programId,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Program/Search/programInfo";
        GetProgramInfo thread = new GetProgramInfo(url,authKey,programId,handler);
        thread.start();
        return null;
    }

    /**
     * uri is used exactly as given, with no base prepended, so the caller must supply the full
     * address. timeout is passed through unchanged.
     */
    @Override
    public ApiResult checkAccessIP(String uri,ApiEventHandler handler,int timeout){
        CheckAccesIP thread = new CheckAccesIP(uri,handler,timeout);
        thread.start();
        return null;
    }

    @Override
    public ApiResult programActionUnfavorite(String authKey, String userId,String terminalId,int rgid,String action,int rsvId,ApiEventHandler handler){
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Program/";
        // This method takes (authKey, userId, terminalId, ...) while the interface names the same
        // positions (authKey, method, userId, ...). Values bind by position, so the second
        // argument is always used as userId here.
        ProgramActionUnfavorite thread = new ProgramActionUnfavorite(url,authKey,userId,terminalId,rgid,action,rsvId,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult programActionFavorite(String authKey, String userId, ApiEventHandler handler){
        // The target comes from Constant.URL_FAVORITE_PROGRAM, not from ACCESS_IP or the base URI
        // as programActionUnfavorite does.
        String url=Constant.URL_FAVORITE_PROGRAM;
        ProgramActionFavorite thread = new ProgramActionFavorite(url,authKey,userId,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult multiProgramAction(String authKey, Program[] programs,ApiEventHandler handler){
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Program/";
        // The programs array is handed over here without copying.
        MultiProgramAction thread = new MultiProgramAction(url,authKey,programs,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult systemInfoGet(ApiEventHandler handler){
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/System/";
        SystemInfoGet thread = new SystemInfoGet(url,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult systemInfoLed(ApiEventHandler handler){
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/System/";
        SystemInfoLed thread = new SystemInfoLed(url,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult rebootTerminal(ApiEventHandler handler){
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/System/";
        RebootTerminal thread = new RebootTerminal(url,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getNowRecordingPrograms(ApiEventHandler handler){
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Tuner/";
        GetNowRecordingChannels thread = new GetNowRecordingChannels(url,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult startChannelScanning(ApiEventHandler handler){
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Tuner/";
        StartChannelScannig thread = new StartChannelScannig(url,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult checkChannelScanningStatus(ApiEventHandler handler){
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Tuner/";
        CheckChannelScanningStatus thread = new CheckChannelScanningStatus(url,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult setChannelsToRecod(ApiEventHandler handler, String channels){
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Tuner/";
        // handler comes before channels, both here and in the SetChannelsToRecord constructor, the
        // reverse of every other method.
        SetChannelsToRecord thread = new SetChannelsToRecord(url,handler,channels);
        thread.start();
        return null;
    }
}
