/*
 * Turns each API call into a background request: every method builds a target URL, passes it and
 * its arguments to a new thread object from the functions package, starts that thread and returns
 * null at once. Most URLs are the base URI from ApiConstant plus a fixed path. The two session
 * calls use a fixed authentication host, and the tuner, program and system calls use https plus
 * ApiConstant.ACCESS_IP plus a gapi/v4 path. One call takes its URL from the caller and one from
 * Constant. The class has no fields, so calls share no state here, need no order and may finish in
 * any order.
 */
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

public class IxvitroApiImplement implements IxvitroApiInterface {
    @Override
    public ApiResult loginServer(String gid,String passwd,String response_type,ApiEventHandler handler){
        // The path is appended to getApiBaseUri() with no separator added, so any slash between
        // host part and path must come from the base URI itself; the same holds for every base-URI
        // call below.
        String url = ApiConstant.getApiBaseUri()+"Site/Login/issueAuthkey";
        LoginServer thread = new LoginServer(url,gid,passwd,response_type,handler);
        // start() runs the request on its own thread, so this method returns before the request
        // completes. The return value is always null, so a caller gets nothing from it and depends
        // on what the thread does with handler.
        thread.start();
        return null;
    }
    @Override
    public ApiResult checkAuthKey(String response_type,ApiEventHandler handler){
        // Unlike loginServer, no credentials are passed here, only the response type and the
        // handler.
        String url = ApiConstant.getApiBaseUri()+"Site/Login/checkAuthkey";
        AuthKeyCheck thread = new AuthKeyCheck(url,response_type,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getNotifications(String response_type,String id_info,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Site/Feature/information";
        // id_info is handed on as given; this method checks neither it nor response_type for null.
        GetNotifications thread = new GetNotifications(url,response_type,id_info,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getTopicPrograms(String response_type,String version,String area_code,ApiEventHandler handler){
        String url=ApiConstant.getApiBaseUri()+"Program/Program/getPopularPrograms";
        GetTopicPrograms thread = new GetTopicPrograms(url,response_type,version,area_code,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getReviews(String response_type,String keyword,int page,int num,String sort,ApiEventHandler handler){
        String url=ApiConstant.getApiBaseUri()+"Program/Review/search";
        // keyword, page, num and sort pass through unchecked, so a zero or negative page or num
        // reaches the thread as is. page and num are adjacent ints, so swapping them still
        // compiles.
        GetReviews thread = new GetReviews(url,response_type,keyword,page,num,sort,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getTopReviewers(String response_type,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Site/Feature/reviewer";
        GetTopReviewers thread = new GetTopReviewers(url,response_type,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getMostWatchedPrograms(String response_type,String area_code,ApiEventHandler handler){
        String url=ApiConstant.getApiBaseUri()+"Program/Program/accessRanking";
        GetMostWatchedPrograms thread = new GetMostWatchedPrograms(url,response_type,area_code,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getProgramReviews(String response_type,String gtvid,String version,ApiEventHandler handler){
        String url=ApiConstant.getApiBaseUri()+"Program/Review/getProgramReviews";
        GetProgramReviews thread = new GetProgramReviews(url,response_type,gtvid,version,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getNextPrograms(String response_type,String gtvid,String area_code,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Program/Program/getNextPlayPrograms";
        GetNextPrograms thread = new GetNextPrograms(url,response_type,gtvid,area_code,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getGtvSession(String gid,String passwd,ApiEventHandler handler){
        // A fixed authentication host is used instead of the base URI, so changing ApiConstant's
        // base has no effect on the two session calls.
        String url = "https://auth.tvbox.example/service/Auth/Gtvsession/get";
        GetGtvSession thread = new GetGtvSession(url,gid,passwd,handler);
        thread.start();
        return null;
    }
    @Override
    public  ApiResult checkGtvSession(String gid,String gtvsession,ApiEventHandler handler){
        // Same host as getGtvSession, but nothing here ties gtvsession to an earlier getGtvSession
        // result; the caller supplies whatever value it holds.
        String url = "https://auth.tvbox.example/service/Auth/Gtvsession/checkWithGid";
        CheckGtvSession thread = new CheckGtvSession(url,gid,gtvsession,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult postReview(String response_type,String gtvid,String title,String text,int rate,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Program/Review/post";
        // rate is an int passed without a range check here, so any limit on its value is enforced
        // elsewhere or not at all.
        PostReview thread = new PostReview(url,response_type,gtvid,title,text,rate,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult search(String response_type,String tsids,String keyword,int genre1_no,int genre2_no,String starttime,String endtime,
                            int startperiod,int endperiod,String sort,
                            int page,int num,
                            String search_type,ApiEventHandler handler){
        String url=ApiConstant.getApiBaseUri()+"Program/Search/search";
        // Arguments go through in the exact order of the Search constructor. Several neighbours
        // are ints (genre1_no and genre2_no, startperiod and endperiod, page and num), so
        // swapping any pair still compiles.
        Search thread = new Search(url,response_type,tsids,keyword,genre1_no,genre2_no,starttime,endtime,startperiod,endperiod,sort,
                page,num,
                search_type,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult registerAction(String response_type,String action,String data,ApiEventHandler handler){
        // action and data are both plain strings handed on unchanged; their format is whatever the
        // caller builds.
        String url = ApiConstant.getApiBaseUri()+"Site/Action/post";
        RegisterAction thread = new RegisterAction(url,response_type,action,data,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult searchYoutube(String response_type,String keyword,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Program/Search/tube";
        SearchYoutube thread = new SearchYoutube(url,response_type,keyword,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getBCNames(ApiEventHandler handler){
        // The Tuner URL is identical for getBCNames, getRecordDate, getNowRecordingPrograms,
        // startChannelScanning, checkChannelScanningStatus and setChannelsToRecod, so the thread
        // class, not the URL, decides which tuner operation runs. Each of them reads
        // ApiConstant.ACCESS_IP when the method runs.
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Tuner/";
        GetBCNames thread = new GetBCNames(url,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getRecordDate(ApiEventHandler handler){
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Tuner/";
        GetRecordDate thread = new GetRecordDate(url,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult getNowOnAirPrograms(String response_type,String version,String tsids,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Program/Program/nowOnAir";
        // The interface method is named getNowOnAirPrograms, but the work goes to
        // GetCurrentOnAirProgram with version before tsids, both Strings, so swapping them still
        // compiles.
        GetCurrentOnAirProgram thread = new GetCurrentOnAirProgram(url,response_type,version,tsids,handler);
        thread.start();
        return null;
    }

    @Override
    public ApiResult getProgramInfo(String response_type,String gtvid,ApiEventHandler handler){
        String url = ApiConstant.getApiBaseUri()+"Program/Search/programInfo";
        GetProgramInfo thread = new GetProgramInfo(url,response_type,gtvid,handler);
        thread.start();
        return null;
    }

    @Override
    public ApiResult checkAccessIP(String uri,ApiEventHandler handler,int timeout){
        // The only call with no URL built here: uri is used exactly as given, so it must already
        // be a complete address, and timeout is handed on unchanged.
        CheckAccesIP thread = new CheckAccesIP(uri,handler,timeout);
        thread.start();
        return null;
    }

    @Override
    public ApiResult programActionUnfavorite(String action, String starttime,String endtime,int tsid10,String tsid16,int service_type,ApiEventHandler handler){
        // The Program URL is shared with multiProgramAction, so the action argument and the thread
        // class tell the requests apart. starttime and endtime are adjacent Strings, so swapping
        // them still compiles.
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Program/";
        ProgramActionUnfavorite thread = new ProgramActionUnfavorite(url,action,starttime,endtime,tsid10,tsid16,service_type,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult programActionFavorite(String regkey, String gtvid, ApiEventHandler handler){
        // Its URL comes from Constant, not ApiConstant, so it follows neither the base URI nor
        // ACCESS_IP.
        String url=Constant.URL_FAVORITE_PROGRAM;
        ProgramActionFavorite thread = new ProgramActionFavorite(url,regkey,gtvid,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult multiProgramAction(String action, Program[] programs,ApiEventHandler handler){
        String url = "https://"+ ApiConstant.ACCESS_IP+"/gapi/v4/Program/";
        // programs goes to the thread as given; a null or empty array is not rejected here.
        MultiProgramAction thread = new MultiProgramAction(url,action,programs,handler);
        thread.start();
        return null;
    }
    @Override
    public ApiResult systemInfoGet(ApiEventHandler handler){
        // The System URL is the same for systemInfoGet, systemInfoLed and rebootTerminal, so a
        // read and a reboot differ only in which thread class is started.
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
        // Starts the reboot at once with no confirmation step in this method; any guard must sit
        // with the caller.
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
        // Nothing here waits for the scan or orders it against checkChannelScanningStatus; two
        // calls made back to back run on separate threads and may reach the tuner in either order.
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
        // handler comes before channels here, the reverse of every other method, and channels is
        // passed as one unchecked string.
        SetChannelsToRecord thread = new SetChannelsToRecord(url,handler,channels);
        thread.start();
        return null;
    }
}
