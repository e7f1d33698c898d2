/*
 * Runs an API request on a worker thread and hands back its ApiResult. Subclasses override
 * doProcess() and build requests with the doGet/doPost helpers, which form-encode a parameter map,
 * send it, record the status in response_code and return the body text. getResult() calls start(),
 * which raises isRunning, then polls that flag every 200 ms until run() has stored doProcess()'s
 * result and cleared it, so the calling thread blocks for the whole request. Because getResult()
 * starts the Thread itself, each instance serves one request; a second call throws
 * IllegalThreadStateException.
 */
package com.ixvitro.tvapp.Api.common;

import com.ixvitro.tvapp.utils.LOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApiProcess extends Thread
{
    /**
     * Status of the most recent fileExists() or do* call on this instance; each call overwrites
     * it, and a request whose getInputStream() throws leaves the previous value in place.
     */
    protected int response_code;
    private String TAG = "ApiProcess";
    /**
     * volatile so the thread waiting in getResult() sees run()'s final write without locking.
     */
    protected volatile boolean isRunning = false;
    /**
     * Starts as an empty result with code 0, which matches none of ApiResult's CODE_ values, and
     * this is what getResult() returns if doProcess() throws.
     */
    protected ApiResult apiResult = new ApiResult();
    /**
     * 20 000 ms, used for both the connect and the read timeout in the two-argument doGet(); the
     * doPost variants set no timeout and keep HttpURLConnection's defaults.
     */
    private int TIMEOUT_20_SECONDS = 1000 * 20;

    public ApiProcess()
    {
        super();
    }

    /**
     * isRunning is cleared when doProcess() ends, also when it throws; apiResult is then left as
     * it was.
     */
    public void run()
    {        
        try
        {
            apiResult = doProcess();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            isRunning = false;
        }
    }

    public void start()
    {
        // Set before super.start() so getResult()'s loop cannot see false before run() has begun;
        // the reverse order could let it return the initial apiResult at once.
        isRunning = true;
        super.start();
    }

    /**
     * Blocks the caller until doProcess() finishes, adding up to 200 ms of polling delay on top of
     * the request itself.
     */
    public ApiResult getResult()
    {
        start();
        while (isRunning)
        {
            try
            {
                // An interrupt is swallowed and the loop keeps waiting, so getResult() cannot be
                // cancelled by interrupting the caller.
                sleep(200);
            }
            catch (Exception e)
            {
            }
        }
        return apiResult;
    }
    
    
    public boolean fileExists(String strURL) {
		try {
			// setFollowRedirects is static, so this turns off redirect following for every
			// HttpURLConnection created afterwards in the process; here it means a 3xx answer
			// makes the method return false.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) new URL(strURL).openConnection();
			con.setRequestMethod("HEAD");
			
			response_code = con.getResponseCode();

			// True only for status 200; any exception, such as a malformed URL or no network,
			// gives false.
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}
	
	protected String doGet(String urlStr, HashMap<String, Object> params) throws Exception
	{		
		return doGet(urlStr, params, TIMEOUT_20_SECONDS);
	}
	
	/**
	 * Appends the encoded parameters after "?" only when there are any, e.g. {"q":"a b"} becomes
	 * urlStr?q=a+b, and returns the body with each line ended by '\r', so "x\ny\n" comes back as
	 * "x\ry\r".
	 */
	protected String doGet(String urlStr, HashMap<String, Object> params, int timeout) throws Exception
	{
		HttpURLConnection conn = null;
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();
		String line = null;
		String postData = getPostDataString(params);
		try
		{
			
			URL url = new URL(postData.isEmpty() ? urlStr : urlStr + "?" + postData);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setUseCaches(false);
			conn.setDoInput(true);      // input을 사용하도록 설정
			conn.setDoOutput(true);	    // output을 사용하도록 설정

			conn.setDefaultUseCaches(false);
			 			
			// HttpURLConnection.getInputStream() throws for statuses of 400 and above, so those
			// surface as an IOException and the lines below run only for lower statuses.
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			sb = new StringBuffer();
			response_code = conn.getResponseCode();
			while ((line = br.readLine()) != null)
			{
				sb.append(line).append('\r');
			}
			br.close();
			return sb.toString();
		}
		catch (IOException e)
		{
			// Rethrown unchanged; the finally block still disconnects the connection.
			throw e;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
    
    /**
     * Sends params as an application/x-www-form-urlencoded body and returns the response lines
     * joined with '\r', as doGet() does.
     */
    protected String doPost(String urlStr, HashMap<String, Object> params) throws Exception
    {
        HttpURLConnection conn = null;
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        String line = null;
        String postData = getPostDataString(params);
        try
        {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // URLEncoder output is plain ASCII, so this byte count equals the length of the UTF-8
            // bytes written below.
            conn.setRequestProperty("Content-Length", String.valueOf(postData.getBytes().length));
            conn.setUseCaches(false);
            conn.setDoInput(true);      // input을 사용하도록 설정
            conn.setDoOutput(true);	    // output을 사용하도록 설정

            LOG.i(TAG, "doPost() pre urlStr:" + urlStr);
           

            //OS로 부터 연결을 위한 stream을 가져옴
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(postData.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();   //stream의 사용이 끝나면 닫아준다.

            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            sb = new StringBuffer();
            response_code = conn.getResponseCode();
            while ((line = br.readLine()) != null)
            {
                sb.append(line).append('\r');
            }
            br.close();
            LOG.i(TAG, "doPost() post urlStr:" + urlStr);
            LOG.i(TAG, "doPost() response_code:" + response_code);
            return sb.toString();
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }


    /**
     * Same request as the two-argument doPost() plus one extra request header named by
     * addon_prop_key; its log lines reuse the doPost() text.
     */
    protected String doPostWithHeader(String urlStr, HashMap<String, Object> params, String addon_prop_key, String addon_prop_val) throws Exception
    {
        HttpURLConnection conn = null;
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        String line = null;
        String postData = getPostDataString(params);
        try
        {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postData.getBytes().length));
            conn.setRequestProperty(addon_prop_key,addon_prop_val);
            conn.setUseCaches(false);
            conn.setDoInput(true);      // input을 사용하도록 설정
            conn.setDoOutput(true);	    // output을 사용하도록 설정

            

            LOG.i(TAG, "doPost() pre urlStr:" + urlStr);

            //OS로 부터 연결을 위한 stream을 가져옴
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(postData.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();   //stream의 사용이 끝나면 닫아준다.

            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            sb = new StringBuffer();
            response_code = conn.getResponseCode();
            while ((line = br.readLine()) != null)
            {
                sb.append(line).append('\r');
            }
            br.close();
            LOG.i(TAG, "doPost() post urlStr:" + urlStr);
            LOG.i(TAG, "doPost() response_code:" + response_code);
            return sb.toString();
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    

    
    /**
     * Adds raw entries from params_ArrStr after the encoded map, which lets a key repeat,
     * something a single HashMap cannot hold.
     */
    protected String doPost(String urlStr, HashMap<String, Object> params,
                            ArrayList<String> params_ArrStr) throws Exception
    {
        HttpURLConnection conn = null;
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        String line = null;
        String postData = getPostDataString(params, params_ArrStr);
        try
        {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postData.getBytes().length));
            conn.setUseCaches(false);
            conn.setDoInput(true);      // input을 사용하도록 설정
            conn.setDoOutput(true);	    // output을 사용하도록 설정

            //OS로 부터 연결을 위한 stream을 가져옴
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(postData.getBytes());
            outputStream.flush();
            outputStream.close();   //stream의 사용이 끝나면 닫아준다.

            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            sb = new StringBuffer();
            response_code = conn.getResponseCode();
            while ((line = br.readLine()) != null)
            {
                sb.append(line).append('\r');
            }
            br.close();
            return sb.toString();
        }
        catch (IOException e)
        {
            LOG.i(TAG, "---=== IOException ===---");
            throw e;
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    
    /**
     * Joins UTF-8 URL-encoded key=value pairs with "&", e.g. {"id":7,"q":"a&b"} gives
     * "id=7&q=a%26b"; HashMap order is unspecified, so pair order can vary, a null value becomes
     * "null", and an empty map gives "".
     */
    private String getPostDataString(HashMap<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, Object> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");
            
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * List entries are appended as given, without encoding, so each must already be an encoded
     * "key=value"; {a:1} with ["b=2","b=3"] gives "a=1&b=2&b=3", and an empty map with ["b=2"]
     * gives "&b=2".
     */
    private String getPostDataString(HashMap<String, Object> params, ArrayList<String> params_ArrStr) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, Object> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        String returnVal = result.toString();
        for(int i = 0; i< params_ArrStr.size(); i++)
        {
            returnVal += "&"+params_ArrStr.get(i);
        }
        return returnVal;
    }

    /**
     * Default body for subclasses to override; left as is, run() stores null and getResult()
     * returns null.
     */
    public ApiResult doProcess()
    {
        return null;
    }
}
