/*
 * Fetches a cloud device session's recording and logs once the session ends, then cuts the
 * recording into one clip per page and turns each clip into snapshot frames with a speed index.
 * downloadVideoForSession polls the vendor session API until the session reaches a final status,
 * then saves the video, the app profile JSON files and the appium, device and text logs under the
 * test run's partition folder. Parsing the appium log fills nativeAppVideoOffset and
 * appiumStartTime. splitClipIntoPageVideo reads both later, so it needs downloadVideoForSession to
 * have run first for the same session. Vendor "sl" and the default "bs" differ in API paths, JSON
 * field names and which logs exist.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTConf;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.util.RDTUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;

import pac1.Bean.CmdExec;
import pac1.Bean.Log;

import pacJnvmApi.NSApi;

public class RDTCloudApi 
{
	/**
	 * Read from the test config in the constructor; every request takes the cloud username,
	 * passkey, API URL and hub URL from it.
	 */
	RDTConf rdtConf;
	private String className = "RDTCloudApi";
	/**
	 * Seconds from the appium log start to the app launch line, as returned for the "appium" log;
	 * set to 0 for vendor "sl". splitClipIntoPageVideo reads it as the starting video offset.
	 */
	private int nativeAppVideoOffset ;
	private RDTTestConfig testConfig;
	private NSApi nsApi;
	/**
	 * First 22 characters of the downloaded appium log's first line, a timestamp in the form
	 * getEpochTimeStamp parses. createVideoPageWiseOnOffset measures page offsets from it, except
	 * for vendor "sl".
	 */
	private String appiumStartTime = "";
	/**
	 * Set by splitClipIntoPageVideo to a new timestamped path before the page clips are cut;
	 * createVideoPageWiseOnOffset appends one "file <path>" line per clip and ffmpeg's concat step
	 * reads the list back.
	 */
	private String pageClipListFile;
	/**
	 * One entry per page clip processed, in the order createClipFromPageVideo runs: the speed
	 * index in ms, or -1 when it is not positive.
	 */
	public ArrayList<Integer> speedIndexArraylist = new ArrayList<Integer>();
	
	/**
	 * The session argument is not kept; only the test config, its RDT configuration and the NSApi
	 * handle are stored.
	 */
	public RDTCloudApi(RDTTestConfig rdtTestConfig, NSApi nsApi, RDTSession rdtSession) 
	{
		testConfig = rdtTestConfig;		
		rdtConf = testConfig.getRdtConf();
		this.nsApi= nsApi;
	}
	
	/**
	 * Returns the REST root for the vendor. A null vendor counts as "bs". A configured API URL
	 * wins over everything; otherwise vendor "sl" gets a regional host and any other vendor gets
	 * the fixed default host.
	 */
	private String getBaseApiUrl()
	{
		String vendor = testConfig.getVendor();
		
		if (vendor == null)
			vendor = "bs";
		
		// Checked before the vendor branch, so a configured URL also replaces the region-based
		// choice for "sl".
		if (rdtConf.getConfig().getCloud().getApiUrl() != null)
			return rdtConf.getConfig().getCloud().getApiUrl();
		
		if (vendor.equalsIgnoreCase("sl"))
        {
            String hubUrl = rdtConf.getConfig().getCloud().getHubUrl();
            String region = extractRegionFromHubUrl(hubUrl);

            // Only eu-central-1 and us-east-4 get their own host; any other region, including the
            // fallback from a missing hub URL, maps to the us-west-1 host.
            if (region.equalsIgnoreCase("eu-central-1"))
            {
                return "https://api.eu-central-1.saucelabs.com";
            }
            else if (region.equalsIgnoreCase("us-east-4"))
            {
                return "https://api.us-east-4.saucelabs.com";
            }
            else // default to us-west-1
            {
                return "https://api.us-west-1.saucelabs.com";
            }
        }

        return "https://api.browserstack.com";
	}
	
	private String extractRegionFromHubUrl(String hubUrl)
    {
        if (hubUrl == null || hubUrl.isEmpty())
            return "us-west-1"; // default region

        try
        {
            if (hubUrl.contains("eu-central-1"))
                return "eu-central-1";
            else if (hubUrl.contains("us-east-4"))
                return "us-east-4";
            else if (hubUrl.contains("us-west-1"))
                return "us-west-1";
        }
        catch (Exception e)
        {
            Log.errorLog(className, "extractRegionFromHubUrl", "", "", "Error extracting region from hubUrl: " + hubUrl + " - " + e.getMessage());
        }

        return "us-west-1"; // fallback default
    }
	
	/**
	 * Looks up the real-device job for this session in the vendor "sl" job list. A job matches
	 * only when its name is "RDT_TR" followed by the current test run number and its id equals
	 * sessionId, and the matched id is returned. Returns null when nothing matches or when the
	 * request or parsing throws.
	 */
	private String getSLjobID(String sessionId)
    {
        try
        {
            String authString = rdtConf.getConfig().getCloud().getUsername() + ":" + rdtConf.getConfig().getCloud().getPasskey();
            String authStringEnc = new String(Base64.encodeBase64(authString.getBytes()));

            // certificate checks are skipped only when CURL_INSECURE is set, as for curl
            boolean isInsecure = "1".equals(System.getenv("CURL_INSECURE"));

            // Accepts any server certificate, but sslContext uses it only when CURL_INSECURE is
            // "1"; otherwise null is passed and the JSSE default trust managers check the chain.
            TrustManager[] selfTrustManager = new TrustManager[]
            {
                    new X509TrustManager()
                    {
                        public X509Certificate[] getAcceptedIssuers() { return null; }
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                    }
            };

            // Accepts a host name only while isInsecure is true; the flag is effectively final, so
            // the anonymous class can capture it.
            HostnameVerifier hostnameVerifier = new HostnameVerifier()
            {
                public boolean verify(String arg0, SSLSession arg1) { return isInsecure; }
            };

            SSLContext sslContext = SSLContext.getInstance("ssl");
            sslContext.init(null, isInsecure ? selfTrustManager : null, null);

            // use region-specific sauce API url
            String url = getBaseApiUrl() + "/v1/rdc/jobs/";

            Client client = ClientBuilder.newBuilder()
                    .hostnameVerifier(hostnameVerifier)
                    .sslContext(sslContext)
                    .build();

            WebTarget webtarget = client.target(url);

            Response resp = webtarget
                    .request()
                    .accept("application/json")
                    .header("Authorization", "Basic " + authStringEnc)
                    .get(Response.class);

            String respStr = resp.readEntity(String.class);

            // parse general structure first
            Gson gson = new Gson();
            JsonObject respObj = gson.fromJson(respStr, JsonObject.class);
            // A response without an "entities" array makes the loop below throw; the catch then
            // logs the error and the method returns null.
            JsonArray entities = respObj.getAsJsonArray("entities");

            for (int i = 0; i < entities.size(); i++)
            {
                JsonObject entityObj = entities.get(i).getAsJsonObject();
                // The name check ties the job to this test run and the id check to this session,
                // so two jobs sharing a run name still resolve to the right one.
                if (entityObj.get("name").getAsString().equals("RDT_TR" + RDTMain.testRunNum) && entityObj.get("id").getAsString().equals(sessionId))
                {
                    return entityObj.get("id").getAsString();
                }
            }

            Log.errorLog(className, "getSLjobID", "", "", "No matching job found for test run: " + "RDT_TR" + RDTMain.testRunNum);
        }
        catch (Exception e)
        {
            Log.errorLog(className, "getSLjobID", "", "", "Error getting SauceLabs job ID: " + e.getMessage());
        }

        return null;
    }
	
	/**
	 * Builds the URL of the JSON that describes a session. For vendor "sl", native mode goes
	 * through the job lookup; when that lookup finds nothing, the id part of the path is the text
	 * "null" and the later poll gets no usable JSON. Vendor "bs" uses app-automate paths in native
	 * mode and automate paths otherwise.
	 */
	private String getSessionUrl(String sessionId) 
	{
		String vendor = testConfig.getVendor();
		
		if (vendor == null)
			vendor = "bs";
		
		if (vendor.equalsIgnoreCase("sl"))
        {
            if (testConfig.getMode() == RDTConstant.NATIVE)
                return getBaseApiUrl() + "/v1/rdc/jobs/" + getSLjobID(sessionId); // this session's real device job, from the Sauce API
            else
                return getBaseApiUrl() + "/v1/jobs/" + sessionId;
        }

        // default = BrowserStack
        if (testConfig.getMode() == RDTConstant.NATIVE)
            return getBaseApiUrl() + "/app-automate/sessions/" + sessionId + ".json";
        else
            return getBaseApiUrl() + "/automate/sessions/" + sessionId + ".json";
	}
	
	/**
	 * Returns the profiling endpoint for vendor "bs", v1 or v2 depending on isV2, and null for any
	 * other vendor. checkappProfileResponse rejects that null through isHttpUrl.
	 */
	private String getAppProfileUrl(String sessionId, boolean isV2)
	{
		String vendor = testConfig.getVendor();
		
		if (vendor == null)
			vendor = "bs";

		// Unlike getBaseApiUrl, the fallback here is a separate app-automate host, since profiling
		// is not served from the general API root.
		String base = rdtConf.getConfig().getCloud().getApiUrl() != null ? rdtConf.getConfig().getCloud().getApiUrl() : "https://app-automate.browserstack.com";

		if (vendor.equalsIgnoreCase("bs"))
		{
			if(isV2)
				return base + "/api/v2/sessions/" + sessionId + "/app_profiling";
	        else
	        	return base + "/api/v1/sessions/" + sessionId + "/app_profiling";
        }
        else
        	return null;
	}
	
	/**
	 * Polls the session JSON once a second, for up to 120 retries, until it reports a video URL
	 * and a final status. It then saves the video and, in native mode, the app profile and log
	 * files. pageStartPartition picks the partition folder for all output; pageStartTime is only
	 * logged. Every failure is logged and swallowed, so callers get no error signal.
	 */
	public void downloadVideoForSession(String sessionId, RDTTestConfig testConfig, long pageStartTime, String pageStartPartition) 
	{
		String videoUrl = null, appiumLogsUrl = null;
		String videoFilePath = "";
		String deviceLogUrl = null;
		String textLogsUrl = null, networkLogUrl = null, testfairyLogUrl = null;
		
		Log.debugLog(className, "downloadVideoForSession", null, null, "downloadVideoForSession partitionID/Partition: "+pageStartTime+"/"+pageStartPartition);
		try {
			
			// Built once before the loop, so for vendor "sl" in native mode the job lookup runs
			// only once even when the poll retries.
			String url = getSessionUrl(sessionId);

			String vendor = testConfig.getVendor();
			if (vendor == null) {
				vendor = "bs";
			}

			// Kept in raw user:passkey form as well, because the curl commands below take it with
			// -u while the REST calls take the Base64 form.
			String authString = rdtConf.getConfig().getCloud().getUsername() + ":" + rdtConf.getConfig().getCloud().getPasskey();
			String authStringEnc = new String(Base64.encodeBase64(authString.getBytes()));

			// One counter for both retry paths: unfinished 200 responses and non-200 responses
			// together use up the same 120 tries.
			int retryCount = 0;
			
			if (RDTMain.debugLevel > 0)
				Log.debugLog(className, "downloadVideoForSession", null, null, "Session Json URL: " + url + ", Vendor: " + vendor);
			
			// A new client is built on every pass; the CURL_INSECURE check is repeated each time,
			// so a change to the variable during the run takes effect on the next pass.
			while (true) {

				// certificate checks are skipped only when CURL_INSECURE is set, as for curl
				boolean isInsecure = "1".equals(System.getenv("CURL_INSECURE"));
				TrustManager[] selfTrustManager = new TrustManager[] { new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					}

					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					}
				} };
				HostnameVerifier hostnameVerifier = new HostnameVerifier() {
					public boolean verify(String arg0, SSLSession arg1) {
						return isInsecure;
					}
				};
				SSLContext sslContext = SSLContext.getInstance("ssl");
				sslContext.init(null, isInsecure ? selfTrustManager : null, null);
				Client client = ClientBuilder.newBuilder().hostnameVerifier(hostnameVerifier).sslContext(sslContext).build();
				WebTarget webtarget = client.target(url);

				Response resp = webtarget.request().accept("application/json").header("Authorization", "Basic " + authStringEnc).get(Response.class);

				if (RDTMain.debugLevel > 0)
					Log.debugLog(className, "downloadVideoForSession", null, null, "Response Status Code: " + resp.getStatus());

				// hitting this api frequently till video url is not generated
				if (resp.getStatus() == 200) 
				{
					// The body is read as a generic map; nested JSON objects come back as maps
					// too, which the "automation_session" cast below relies on.
					HashMap<String, Object> sessionUrlObj = resp.readEntity(HashMap.class);
					HashMap<String, Object> automationSessionObj = null;
					// Vendor "sl" returns the session fields at the top level, while "bs" nests
					// them under "automation_session".
					if (vendor.equalsIgnoreCase("sl"))
                        automationSessionObj = sessionUrlObj;
                    else
                        automationSessionObj = (HashMap) sessionUrlObj.get("automation_session");

					// add this check than go only or repeat 
					if (automationSessionObj != null) 
					{
						Object videoUrlObj = automationSessionObj.get("video_url");
						Object statusObj = automationSessionObj.get("status");

						// Both fields must be present before the status counts. For example, a
						// body holding video_url with status "running" is retried, and one with
						// status "done" goes on to the download.
						if (videoUrlObj != null && statusObj != null) 
						{
							videoUrl = videoUrlObj.toString();
							// The two vendors name their log links differently. Only "sl" supplies
							// the network and testfairy links, so those stay null for "bs".
							if (vendor.equalsIgnoreCase("bs")) 
							{
								if (automationSessionObj.get("appium_logs_url") != null)
									appiumLogsUrl = automationSessionObj.get("appium_logs_url").toString();
								if (automationSessionObj.get("device_logs_url") != null)
									deviceLogUrl = automationSessionObj.get("device_logs_url").toString();
								if (automationSessionObj.get("logs") != null)
									textLogsUrl = automationSessionObj.get("logs").toString();
							}
							else 
							{
								if (automationSessionObj.get("framework_log_url") != null)
									appiumLogsUrl = automationSessionObj.get("framework_log_url").toString();
								if (automationSessionObj.get("device_log_url") != null)
									deviceLogUrl = automationSessionObj.get("device_log_url").toString();
								if (automationSessionObj.get("requests_url") != null)
									textLogsUrl = automationSessionObj.get("requests_url").toString();
								if (automationSessionObj.get("testfairy_log_url") != null)
									testfairyLogUrl = automationSessionObj.get("testfairy_log_url").toString();
								if (automationSessionObj.get("network_log_url") != null)
									networkLogUrl = automationSessionObj.get("network_log_url").toString();
							}

							if (RDTMain.debugLevel > 0)
								Log.debugLog(className, "downloadVideoForSession", null, null, "Video Url: " + videoUrl + ", Session Status: " + statusObj.toString());

							String status = statusObj.toString().toLowerCase();
							// Any status other than done, timeout, complete, passed or failed,
							// compared case-insensitively, means the session is still running.
							// Once retryCount reaches 120, the download goes ahead anyway with the
							// video URL just read.
							if (!status.equalsIgnoreCase("done") && !status.equalsIgnoreCase("timeout") && !status.equalsIgnoreCase("complete") && !status.equalsIgnoreCase("passed") && !status.equalsIgnoreCase("failed") && retryCount < 120)
							{
								retryCount++;
								// sleep only for one second
								Thread.sleep(1000);
								videoUrl = null;
								if (RDTMain.debugLevel > 0)
									Log.debugLog(className, "downloadVideoForSession", null, null, "going to retry video url not found in response: " + automationSessionObj.get("status"));
								continue;
							} 
						} 
						else 
						{
							// Missing video_url or status: retried like a running session. After
							// 120 retries the code falls through to the download with videoUrl
							// still null, and downloadVideo then logs its failures.
							if (retryCount < 120) 
							{
								retryCount++;
								// sleep only for one second
								Thread.sleep(1000);
								videoUrl = null;
								if (RDTMain.debugLevel > 0)
									Log.debugLog(className, "downloadVideoForSession", null, null, "going to retry video url not found in response: " + automationSessionObj.get("status"));
								continue;
							}
						}
					} 
					else 
					{
						// No session object in the body at all; same retry rule as above.
						if (retryCount < 120) {
							retryCount++;
							// sleep only for one second
							Thread.sleep(1000);
							videoUrl = null;
							if (RDTMain.debugLevel > 0)
								Log.debugLog(className, "downloadVideoForSession", null, null, "going to retry video url not found in response: null");
							continue;
						}
					}
					// Reached once a final status is seen or the retries are used up; the pass
					// ends with the break below.
					Log.debugLog(className, "downloadVideoForSession", null, null, "After Break");
					// after break goes to below code 
					
					Log.debugLog(className, "downloadVideoForSession", null, null, "going to get videoFilePath - partitionName/TestId" +pageStartPartition);
					// Output lives under <work dir>/logs/TR<test id>/<partition>/rbu_logs;
					// splitClipIntoPageVideo later rebuilds this same path from the current
					// partition.
					videoFilePath = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + pageStartPartition + "/rbu_logs/sessionVideos/";
					Log.debugLog(className, "downloadVideoForSession", null, null, "going to get videoFilePath: " + videoFilePath);
					
					//create sessionVideo folder-------
					File f = new File(videoFilePath);
					// mkdir creates only the last folder, so rbu_logs must already exist; if it
					// does not, the save below fails and downloadVideo logs the error.
					if(f.exists() == false)
						f.mkdir();
					Log.debugLog(className, "downloadVideoForSession", null, null, "going to get videoFilePath: " + "session_video_" + nsApi.ns_get_nvmid() + 
							"_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + 
							"_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + ".mp4");
					
					// The five NSApi ids make the file name unique per virtual user session;
					// splitClipIntoPageVideo rebuilds this name to find the file again.
					videoFilePath = videoFilePath + "session_video_" + nsApi.ns_get_nvmid() + 
							"_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + 
							"_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + ".mp4";
					
					if (RDTMain.debugLevel > 0)
						Log.debugLog(className, "downloadVideoForSession", null, null, "The videoFilePath: " + videoFilePath);
					
					RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading session video from the device");
					// the api call is successfull 
					downloadVideo(videoUrl, videoFilePath); 
					
					// download app performance
					if (testConfig.getMode() == RDTConstant.NATIVE) 
					{

						// Reads NS_WDIR from the environment, while the video path above uses
						// RDTConstant.NS_WDIR.
						String basePath = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + pageStartPartition + "/rbu_logs/";
                        String fileId = nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid();

                        if (vendor.equalsIgnoreCase("bs"))
                        {
                            //* ---------------------V1-----------------------*
                            // Create destination directory
                            String appProfilePath = basePath + "/appProfile";
                            File appProfilePathFileObj = new File(appProfilePath);
                            // mkdirs, unlike the mkdir above, also creates any missing parent
                            // folders.
                            appProfilePathFileObj.mkdirs();

                            // Construct destination file path
                            appProfilePath = appProfilePath + "/profile_" + fileId + ".json";

                            // Generate app profile URL
                            String appProfileUrl = getAppProfileUrl(sessionId, false);

                            // Fetch and save profile response
                            checkappProfileResponse(appProfileUrl, appProfilePath, authString, authStringEnc, false);

                            //* ---------------------V2-----------------------*
                            String appProfilePathV2 = basePath + "/appProfile";

                            // Construct destination file path
                            appProfilePathV2 = appProfilePathV2 + "/profileV2_" + fileId + ".json";

                            // Generate app profile URL
                            String appProfileUrlV2 = getAppProfileUrl(sessionId, true);

                            // Fetch and save profile response
                            checkappProfileResponse(appProfileUrlV2, appProfilePathV2, authString, authStringEnc, true);

                            if (RDTMain.debugLevel > 0)
                                Log.debugLog(className, "downloadAppProfile", null, null, "App Profile Url:" + appProfileUrl + ", App Profile fileName :" + appProfilePath);
                        }
                        else if (vendor.equalsIgnoreCase("sl"))
                        {
                            //* ---------------------V2-----------------------*
                            // Create destination directory
                            String appProfilePath = basePath + "/appProfile";
                            File appProfilePathFileObj = new File(appProfilePath);
                            appProfilePathFileObj.mkdirs();

                            // Construct destination file path
                            appProfilePath = appProfilePath + "/profileV2_" + fileId + ".json";

                            // For vendor "sl", the testfairy log link is saved as the v2 profile
                            // file; the same link is saved again further down as a "testfairy"
                            // log.
                            checkappProfileResponse(testfairyLogUrl, appProfilePath, authString, authStringEnc, true);
                        }
						
						RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading appium log");
						
						// Besides returning the launch offset, parsing the "appium" log sets
						// appiumStartTime and may record the driver start time in the test config.
						// Only this call's return value is kept; the device and text calls are
						// made just to save their files.
						nativeAppVideoOffset = getOffsetFromAppiumLogs(appiumLogsUrl, nsApi, pageStartPartition, "appium");
						//  getting device logs
						RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading device log");
						getOffsetFromAppiumLogs(deviceLogUrl, nsApi, pageStartPartition, "device");
						//  getting text logs
						RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading text log");
						getOffsetFromAppiumLogs(textLogsUrl, nsApi, pageStartPartition, "text");
						
                        // For vendor "sl" the launch offset found above is dropped: the video is
                        // treated as starting at the app launch, and the extra network and
                        // testfairy logs are saved too.
                        if (vendor.equalsIgnoreCase("sl"))
                        {
                            //  getting Network Har logs
                            nativeAppVideoOffset = 0;
                            RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading Network Har log");
                            getOffsetFromAppiumLogs(networkLogUrl, nsApi, pageStartPartition, "network");

                            //  getting Performance Metrics logs
                            RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading Performance Metrics log");
                            getOffsetFromAppiumLogs(testfairyLogUrl, nsApi, pageStartPartition, "testfairy");
                        }
						RDTUtils.debugTraceLog.debugLog(nsApi, "Log files downloaded successfully. You can view it from Dashboard > Manage Load > Logs > Log Viewer");
						
                        // Merge app profile V1 & V2 json files and convert to usable formate CSV
                        if (vendor.equalsIgnoreCase("bs"))
                        {
                            // Paths rebuilt the same way as the ones written above; the merge
                            // needs both files and is skipped, with an error logged, if either
                            // download failed.
                            String appProfilePath = basePath + "/appProfile/profile_" + fileId + ".json";
                            String appProfilePathV2 = basePath + "/appProfile/profileV2_" + fileId + ".json";

                            // Check if both app profile json files exist
                            if (new File(appProfilePath).exists() && new File(appProfilePathV2).exists())
                            {
                                // Merge the V1 and V2 Json files and convert to CSV
                                AppProfileJsonToCSV appProfileJsonToCSV = new AppProfileJsonToCSV(testConfig);
                                appProfileJsonToCSV.mergeV1WithV2Json(appProfilePath, appProfilePathV2);
                            }
                            else
                                Log.errorLog(className, "downloadVideoForSession", "", "", "App profile (v1 & v2) files are not available - ");
                        }
					}
					// Leaves the poll after a 200 response whether or not a final status was seen;
					// only non-200 responses reach the code below.
					break;
				}
				// any other status is retried once a second, up to the same limit
				if (retryCount++ >= 120)
					break;
				// A non-200 response is retried after one second; the post-increment test stops
				// the loop on the first such pass that finds retryCount already at 120.
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			// The message needs debug mode, but the stack trace below is always logged.
			if (RDTMain.debugLevel > 0)
				Log.errorLog(className, "downloadVideoForSession", "", "", "Error getting Download Session Video - " + e);
			
			Log.stackTraceLog(RDTCloudApi.class.getName(), "downloadVideoForSession", null, null, "Exception in download video = ", e);
		}
	}
	
	/**
	 * Confirms the profiling endpoint answers 200 with a JSON body of the expected shape (an
	 * object for v2, an array for v1), then downloads the same URL to appProfilePath with curl.
	 * Tries up to 10 times; invalid URLs and exceptions are only logged, and the method reports no
	 * result to its caller.
	 */
	private void checkappProfileResponse(String appProfileUrl, String appProfilePath, String authString, String authStringEnc, Boolean isV2)  
	{
		// Catches a null URL from getAppProfileUrl for non-"bs" vendors, and a missing testfairy
		// link for "sl".
		if (!isHttpUrl(appProfileUrl))
		{
			Log.errorLog(className, "checkappProfileResponse", "", "",  "The response appProfileUrl  Error: invalid url " + appProfileUrl);
			return;
		}
		try {
		    // certificate checks are skipped only when CURL_INSECURE is set, as for curl
		    boolean isInsecure = "1".equals(System.getenv("CURL_INSECURE"));
		    TrustManager[] selfTrustManager = new TrustManager[] { new X509TrustManager() {
		        public X509Certificate[] getAcceptedIssuers() {return null;}
		        public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {}
		        public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {}
		    } };
		    HostnameVerifier hostnameVerifier = new HostnameVerifier() {public boolean verify(String arg0, SSLSession arg1) {return isInsecure;} };
	        SSLContext sslContext = SSLContext.getInstance("ssl");
	        sslContext.init(null, isInsecure ? selfTrustManager : null, null);
	        // A non-200 response starts the next try at once, with no pause; only a 200 whose body
	        // parsed to null waits 5 seconds.
	        for(int i=0; i < 10; i++){
		        Client client = ClientBuilder.newBuilder().hostnameVerifier(hostnameVerifier).sslContext(sslContext).build();
		        WebTarget webtarget = client.target(appProfileUrl);
		        Response resp = webtarget
		                .request()
		                .accept("application/json")
		                .header("Authorization", "Basic " + authStringEnc)
		                .get(Response.class);
		        if (RDTMain.debugLevel > 0)
		            Log.debugLog(className, "checkappProfileResponse", null, null, "The response appProfileUrl- " + resp.getStatus()+ " resp String: " + resp.toString());
		        if(resp.getStatus() == 200){
		        	ArrayList respList = null;
		        	HashMap<String,Object> respListV2 = null;
			        // The parsed body only proves the response is usable; what lands in the file
			        // is written by curl, not taken from this object.
			        if(isV2)
                        respListV2 = resp.readEntity(HashMap.class);
                    else
                        respList = resp.readEntity(ArrayList.class);
                    
                    if (RDTMain.debugLevel > 0)
			        	Log.debugLog(className, "checkappProfileResponse", "", "", "Got 200 resp code goign to fill resp List: Iteration: "+i+": " + respListV2);

			        String[] cmd = null;
			        // Mirrors the TLS choice of the REST call, so curl skips certificate checks
			        // only when CURL_INSECURE is "1".
			        if (isInsecure)
                        cmd = new String[] {"curl", "--insecure", "-u", authString, appProfileUrl, "-o", appProfilePath};
                    else
                        cmd = new String[] {"curl", "-u", authString, appProfileUrl, "-o", appProfilePath};

			        // The raw credentials are replaced with "****" before the command is logged.
			        if (RDTMain.debugLevel > 0)
			        	Log.debugLog(className, "checkappProfileResponse", "", "", "Download Link : " + String.join(" ", cmd).replace(authString, "****"));

					
			        // The array form passes each argument as is, so no argument is split at
			        // spaces; the call waits up to 60 seconds for curl to finish.
			        executeCommand(cmd, true);

			        // For v1, respListV2 stays null, so success depends on respList; for v2,
			        // respList stays null and success depends on respListV2.
			        if((isV2 && respListV2 != null) || respList != null)
			        	break;
			        else
			        	Thread.sleep(5000);
		        }
	        }
		} catch (Exception e) {
        	Log.errorLog(className, "checkappProfileResponse", "", "",  "The response appProfileUrl  Error: " +appProfileUrl + " -- " + e);
		}
	}
	

	/**
	 * Runs a shell-free command line and waits up to 60 seconds for it; the string is split into
	 * arguments at whitespace.
	 */
	public Process executeCommand(String command)
	{
		return executeCommand(command, true);
	}

	/**
	 * Starts the process with the arguments exactly as given. The log line replaces whatever
	 * follows "-u " up to the next space with "****". After at most 60 seconds of waiting, the
	 * process is returned whether or not it has finished; null comes back if starting it throws.
	 */
	private Process executeCommand(String[] command, boolean waitForProcess)
	{
		try
		{
			// credentials passed to curl are masked in the log
			if (RDTMain.debugLevel > 0)
				Log.debugLog(className, "executeCommand", "", "", "command to Execute :" + String.join(" ", command).replaceAll("-u \\S+", "-u ****"));
			Process child = Runtime.getRuntime().exec(command);
			if(waitForProcess) child.waitFor(60000, TimeUnit.MILLISECONDS);
			if (RDTMain.debugLevel > 0)
				Log.debugLog(className, "executeCommand", "", "", "command executed successfully.");
			return child;
		}
		catch (Exception e)
		{
			Log.errorLog(className, "executeCommand", "", "", e.getMessage() + e);
			return null;
		}
	}

	private boolean isHttpUrl(String url)
	{
		if (url == null)
			return false;
		try
		{
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && uri.getHost() != null;
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}

	/**
	 * Runtime.exec(String) splits the command at whitespace, so a path with a space in it turns
	 * into two arguments. Waits up to 60 seconds, returns the process even if it is still running,
	 * and returns null when starting it throws.
	 */
	public Process executeCommand(String command, boolean waitForProcess)
	{
		try
		{
			// credentials passed to curl are masked in the log
			if (RDTMain.debugLevel > 0)
				Log.debugLog(className, "executeCommand", "", "", "command to Execute :" + command.replaceAll("-u \\S+", "-u ****"));
			Process child = Runtime.getRuntime().exec(command);
			if(waitForProcess) child.waitFor(60000, TimeUnit.MILLISECONDS);
			if (RDTMain.debugLevel > 0)
				Log.debugLog(className, "executeCommand", "", "", "command executed successfully.");
			return child;
		}
		catch (Exception e)
		{
			Log.errorLog(className, "executeCommand", "", "", e.getMessage() + e);
			return null;
		}
	}

	
/**
 * Calls getResponse, and if it throws, waits 10 seconds and tries again. That makes 13 attempts in
 * all, as retryCount runs from 0 to 12. Success means getResponse returned and the target file
 * exists; failure is only logged.
 */
private void downloadVideo(String videoUrl, String videoFilePath)
	{
		try
		{
			int retryCount = 0;
			boolean isFileSaved = false;
			// retrying up to 12 times to download the session video in case of any issue
			while (true)
			{
				if (isFileSaved)
					break;
				else
				{
					try
					{
						getResponse(videoUrl, videoFilePath);
						File f = new File(videoFilePath);
						// getResponse creates the file before reading, so this check passes
						// whenever getResponse returns; only an exception leads to a retry.
						if (f.exists())
						{
							if (RDTMain.debugLevel > 0)
								Log.debugLog(className, "downloadVideo", null, null, "Session video saved successfully. Video File path - " + videoFilePath);
							return;
						}
					}
					catch (Exception e)
					{
						Log.errorLog(className, "downloadVideo", "", "", e.getMessage());
					}
					if (retryCount == 12)
					{
						if (RDTMain.debugLevel > 0)
							Log.debugLog(className, "downloadVideo", null, null, "Error: Reached upto maximum retry count. Video file is not avaiable. URL = " + videoUrl);
						return;
					}
					Thread.sleep(10000);
					retryCount++;
				}
			}
		}
		catch (Exception e)
		{
			Log.stackTraceLog(className, "downloadVideo", "", "", e.getMessage(), e);
		}
	}

	/**
	 * Only vendor "sl" gets a Basic header for direct file downloads; for other vendors it returns
	 * null and the video URL is fetched with no credentials.
	 */
	private String getAuthorizationHeader()
    {
        if ("sl".equalsIgnoreCase(testConfig.getVendor()))
        {
            String authString = rdtConf.getConfig().getCloud().getUsername() + ":" + rdtConf.getConfig().getCloud().getPasskey();
            return "Basic " + new String(Base64.encodeBase64(authString.getBytes()));
        }

        return null;
    }

	/**
	 * Streams the URL into filePath in 1 KB chunks and returns true when the stream ends. It
	 * throws if the URL is malformed, if the connection fails, or if a chunk read as text contains
	 * an XML declaration; an XML body is taken as an error response, not video data.
	 */
	public boolean getResponse(String url, String filePath) throws Exception
	{
		int size = 1024;
		URLConnection uCon = null;
		URL downloadUrl;
		byte[] buf;
		int bytesRead;
		downloadUrl = new URL(url);
		File download = new File(filePath);
		// The file is created, and then truncated by the stream below, before any data arrives, so
		// a failed download can leave a partial or empty file behind.
		if (!download.exists())
			download.createNewFile();
		uCon = downloadUrl.openConnection();

		  // Set before getInputStream, which is when the request is sent; a header added after
		  // that point would not be sent.
		  String authorizationHeader = getAuthorizationHeader();
        if (authorizationHeader != null)
        {
            uCon.setRequestProperty("Authorization", authorizationHeader);
        }

		buf = new byte[size];
		try (OutputStream outStream = new BufferedOutputStream(new FileOutputStream(filePath)))
		{
			try (InputStream is = uCon.getInputStream())
			{
				while ((bytesRead = is.read(buf)) != -1)
				{
					// Decoded with the platform charset only to search for the declaration; the
					// raw bytes are what is written.
					String chunk = new String(buf, 0, bytesRead);
					if (chunk.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"))
						throw new FileNotFoundException();
					outStream.write(buf, 0, bytesRead);
				}
				return true;
			}
		}
	}

	/**
	 * This method is used to parse app Log and find call for appium launch
	 */
	private int getOffsetFromAppiumLogs(String logsUrl, NSApi nsApi, String pageStartPartition, String fileName)
	{
		// Downloads the log with curl via CmdExec into rbu_logs/logs/<fileName>_<ids>.log. Only
		// for fileName "appium" does the parse also record the driver start time and
		// appiumStartTime. Returns the seconds from the log's first timestamp to the launch line,
		// -1 when the log was saved but either time is missing or it was never saved, and 0 for an
		// invalid URL or any exception.
		if (RDTMain.debugLevel > 0)
			Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "URL : " + logsUrl + " | FileName: " + fileName);
		int offset = -1;
		String lineStr = null;
		if (!isHttpUrl(logsUrl))
		{
			Log.errorLog(className, "getOffsetFromAppiumLogs", "", "", "Invalid log url: " + logsUrl + " | FileName: " + fileName);
			return 0;
		}
		try
		{
			// As with the video folder, mkdir needs rbu_logs to exist already.
			String appiumLogDumpPath = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + pageStartPartition + "/rbu_logs/logs/";			
			File f = new File(appiumLogDumpPath);			
			if (f.exists() == false)
				f.mkdir();
							
			appiumLogDumpPath = appiumLogDumpPath + fileName + "_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + 
					nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + ".log";	
			
			String authString = rdtConf.getConfig().getCloud().getUsername() + ":" + rdtConf.getConfig().getCloud().getPasskey();
			String cmd = "curl";
			
			if (RDTMain.debugLevel > 0)
				Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "Download Link : " + cmd);
			
			boolean isInsecure = "1".equals(System.getenv("CURL_INSECURE"));
			String args = null;
			// Sent as one string that CmdExec receives with the command; the leading "--insecure"
			// mirrors the TLS choice of the REST calls.
			if (isInsecure)
                args = "--insecure -u " + authString + " " + logsUrl + " -o " + appiumLogDumpPath;
            else
                args = " -u " + authString + " " + logsUrl + " -o " + appiumLogDumpPath;

			CmdExec cmdExecObj = new CmdExec();
			
			boolean isSaved = false;
			int countNum = 0;
			
			// trying 12 times to download the device log in case of any issue
			while (true)
			{
				// Counts attempts from 1. A saved file stops the loop; otherwise it sleeps one
				// second and tries again, giving up after the twelfth attempt.
				countNum ++;
				Vector vec = new Vector();
				cmdExecObj.getResultByCommand(vec, cmd, args, 1, "<username>", "<password>");
				// curl writes no file when it fails: an empty one is retried like an empty log
				new File(appiumLogDumpPath).createNewFile();
				FileReader fr = new FileReader(new File(appiumLogDumpPath));
	            BufferedReader br = new BufferedReader(fr);
		        String line;
		        // The first line alone decides: a missing line, an empty line or an XML
		        // declaration counts as not saved.
		        if ((line = br.readLine()) != null)
		        {
		                if (line.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"))
		                	br.close();
		                else if (line.equals(""))
		                	br.close();
		                else
		                 isSaved = true;
		         }
		        br.close();
				if(isSaved)
					break; 
				else
				{
					if(countNum!= 12)
						Thread.sleep(1000);
					else if (countNum == 12)
						break;
				}
			}
			if (RDTMain.debugLevel > 0)
				Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "APPIUM Logs Status :" +isSaved);			
			// A log that never passed the check leaves offset at -1 and appiumStartTime unchanged.
			if(isSaved)
			{
				FileReader fr = new FileReader(new File(appiumLogDumpPath));
		        BufferedReader br = new BufferedReader(fr);
				String line;
				String startDate = null;
				String applaunchTime = null;
				int count = 1;
				
				if (RDTMain.debugLevel > 0)
					Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "appiumLogsUrl" + logsUrl);
				
				while ((line = br.readLine()) != null)
				{
					lineStr = line;
					if (count == 1)
					{
						// The first line's leading 22 characters hold the log's start timestamp;
						// an XML first line leaves startDate null, which blocks the offset below.
						// A first line shorter than 22 characters throws and ends in the catch,
						// which returns 0.
						if (!line.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) 
							startDate = line.substring(0, 22);// cutting off date from the first line of appium logs
					}	
						
					else
					{	
						// Only in the "appium" log; this check comes first, so a line matching it
						// never ends the scan.
						if (line.contains("Event 'newSessionRequested' logged at") && fileName.equals("appium"))
						{
							if (RDTMain.debugLevel > 0)
								Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "found newSessionRequested at: " + line);
							
							String prefix = "logged at ";
							int startIndex = line.indexOf(prefix) + prefix.length();
							int endIndex = line.indexOf(" ", startIndex);
							// Takes the number after "logged at " up to the next space, or to line
							// end when there is none; "logged at 12345 (x)" gives 12345.
							long newSessionStartTime = Long.parseLong(line.substring(startIndex, endIndex == -1 ? line.length() : endIndex));

							// Setting the start time of Driver up
							testConfig.setDriverInitializedTime(newSessionStartTime);
							
							if (RDTMain.debugLevel > 0)
								Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "newSessionRequested at: " + newSessionStartTime);
						}
						else if (line.contains("android.intent.category.LAUNCHER"))
						{
							// The launch time is the timestamp on the line after the LAUNCHER
							// match. If that line is missing, readLine returns null, the substring
							// throws and the method returns 0.
							line = br.readLine();
							applaunchTime = line.substring(0, 22);
							break;
						}
						else if ((testConfig.getAppPackage() != null && testConfig.getAppActivity() != null) && line.contains(testConfig.getAppPackage()) && line.contains(testConfig.getAppActivity()) && (line.contains("to be focused")))
						{
							// Second launch rule, used only when the test config names both the
							// app package and activity: a line naming both and "to be focused"
							// marks the launch, timed like the rule above by the next line.
							line = br.readLine();
							applaunchTime = line.substring(0, 22);
							break;
						}
					}
					count++;
				}
				if (RDTMain.debugLevel > 0)
					Log.debugLog(className, "getOffsetFromAppiumLogs", "", "", "startDate: " + startDate + "applaunchTime: " + applaunchTime);
				
				/* This block will check for appium time stamp */
				if (fileName.equals("appium"))
					appiumStartTime = startDate;
				br.close();
				
				// Reached for every saved log, so appiumStartTime above is set even when no launch
				// line was found.
				if (startDate != null && applaunchTime != null) // if both null skip call for finding offset
				{
					offset = getOffsetFromDate(startDate, applaunchTime); // got offset for logs video.
				}
			}
		}
		catch (Exception e)
		{
			Log.errorLog(className, "getOffsetFromAppiumLogs", "", "", e.getMessage() + " line = " + lineStr + e);
			return 0;
		}
		return offset;
	}	
		
	/**
	 * Parses both 22-character log timestamps and returns the whole seconds between them. For a
	 * start at 10:00:05 and a launch at 10:00:17 of the same day it gives 12; a parse failure is
	 * logged and gives 0.
	 */
	private int getOffsetFromDate(String startTime, String appLaunchTime)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		try
		{
			Date startDate = formatter.parse(startTime);
			Date endDate = formatter.parse(appLaunchTime);
			// The cast applies to the millisecond difference before the division, so the integer
			// division drops the fraction: 12900 ms gives 12.
			int offset = (int)(endDate.getTime() - startDate.getTime()) / 1000;
			if (RDTMain.debugLevel > 0)
				Log.debugLog(className, "getOffsetFromDate", "", "", "OFFSET____------->" + offset);
			return offset;
		}
		catch (ParseException e)
		{
			Log.errorLog(className, "getOffsetFromDate", null, null, e.getMessage()+e);
			return 0;
		}
	}
	
	/* This method is used to create all page wise video from RBU Video*/
	public void splitClipIntoPageVideo(HashMap<Integer, RDTPageTable> pageTableMap, long driverInitializeStartTime, String sessionId)
	{
		// Reads the partition from RDTUtils.getCurrentPartition, not from a parameter, so it must
		// run while the partition matches the one used when the video was downloaded.
		// driverInitializeStartTime and sessionId are only logged.
		if (RDTMain.debugLevel > 0)
			Log.debugLog(className, "splitClipIntoPageVideo", null, null, "splitClipIntoPageVideo method called. driverInitializeStartTime - " +driverInitializeStartTime+", sessionId - " + sessionId + ", pageStartPartition - " + RDTUtils.getCurrentPartition());
	
		try{
			// Rebuilds the path and name downloadVideoForSession used for the session video.
			String videoFileNameWithPath = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + RDTUtils.getCurrentPartition() + "/rbu_logs/sessionVideos/";
			videoFileNameWithPath = videoFileNameWithPath + "session_video_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + ".mp4";	
			
			String sourceVideoFileName = "session_video_" + nsApi.ns_get_nvmid() + "_" + 
					nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + 
					"_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + 
					".mp4";
			
			// The millisecond suffix gives each call a new frame folder.
			String pageVideoFolder = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + RDTUtils.getCurrentPartition() + 
					"/rbu_logs/sessionVideos/image_" + System.currentTimeMillis();
			
			File f1 = new File(pageVideoFolder);
			if (RDTMain.debugLevel > 0)
				Log.debugLog(className, "splitClipIntoPageVideo", null, null, "pageVideoFolder - " + pageVideoFolder);
			
			// With a fresh timestamped name the folder rarely exists; if it does, the whole split
			// is skipped.
			if(f1.exists() == false) 
			{
				f1.mkdirs();
				// Need to create image from video, stating step
				String command = "nsu_split_video_to_img" + " -p " + videoFileNameWithPath + " -f " + 1 + " -i " + pageVideoFolder;
				// Splits the whole session video into frames at the rate given by -f (1 here) in
				// the new folder. Outside native mode this is all the method does.
				executeCommand(command);
				
				if(testConfig.getMode() == RDTConstant.NATIVE){
					
					int videoStartoffsetTime = nativeAppVideoOffset;
					
					// For an "ios" browserName the stored launch offset is ignored and the video
					// is taken to start at 0.
					if ("ios".equals(nsApi.ns_eval_string("{browserName}")))
						videoStartoffsetTime = 0;
					
					if (RDTMain.debugLevel > 0)
						Log.debugLog(className, "splitClipIntoPageVideo", null, null, "offset time" +videoStartoffsetTime);
					
					// A new list file per call; createVideoPageWiseOnOffset appends clip lines to
					// it, so it must be set before that call.
					pageClipListFile = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + RDTUtils.getCurrentPartition() + 
							"/rbu_logs/sessionVideos/test_" + 
						System.currentTimeMillis();
						
					createVideoPageWiseOnOffset(pageTableMap,sourceVideoFileName,videoFileNameWithPath,videoStartoffsetTime);
					
					// Joins the listed page clips and, with -y, writes the result over the
					// original session video, so afterwards that file holds only the page clips,
					// in list order.
					String concatCommand = "ffmpeg -y -f concat -safe 0 -i " + pageClipListFile + " -c copy " + videoFileNameWithPath;
					executeCommand(concatCommand);
					
					RDTUtils.debugTraceLog.debugLog(nsApi, "Downloading of session video completed");
				}
			}
		} catch (Exception e) {
			Log.stackTraceLog(className, "splitClipIntoPageVideo", "", "", e.getMessage(), e);
		}
	}
	
	/*
	 * Cuts the session video into one clip per page. The clip of a page starts at the page start time
	 * relative to the appium log start time (relative to the first page for SauceLabs) and every clip
	 * is listed in pageClipListFile.
	 */
	private void createVideoPageWiseOnOffset(HashMap<Integer, RDTPageTable> pageDurationMap, String sourceVideoFileName,String videoFileNameWithPath, int videoStartoffsetTime)
	{
		// Every clip is cut from the full session video; with pages that overlap or leave gaps,
		// the clips repeat or skip those parts of the video.
		String vendor = testConfig.getVendor();
		try {
			int lastIndex = videoFileNameWithPath.lastIndexOf("/");
			String destVideoFileName = videoFileNameWithPath.substring(0, lastIndex); 
			int videoOffset = videoStartoffsetTime;
			RDTPageTable firstPage = null;
			if(videoOffset <0)
				videoOffset = 0;
			
			// firstPage is whichever entry the map iterates first, and the clip list follows that
			// iteration order.
			for (Map.Entry<Integer, RDTPageTable> entry : pageDurationMap.entrySet()) 
			{
				Integer key = entry.getKey();
				RDTPageTable rdtPageTableDTO = entry.getValue();
				if(firstPage == null) {
					firstPage = rdtPageTableDTO;
				}
				// Clip length in seconds: the page's total interval time, else its load time when
				// the interval is not positive; a zero result becomes 1 so every page still gets a
				// clip. For example, an interval of 0 with a load time of 3.2 gives 3.2.
				double durationOfVideo = rdtPageTableDTO.getTotalPageInterValTime();
				if(durationOfVideo <= 0 ) {
					durationOfVideo = rdtPageTableDTO.getPageLoadTime();
				}
				
				if(durationOfVideo == 0) {
					durationOfVideo = 1;
				}
				

				if(RDTMain.debugLevel >0)
				{
					Log.debugLog(className ,"createVideoPageWiseOnOffset", "", "", "method called..."+key+" - "+rdtPageTableDTO.getPageStartTimeInMilis() + ", "+rdtPageTableDTO.getPageEndTimeInMilis()
					+", "+rdtPageTableDTO.getPageThinkTimeInMillis());
					Log.debugLog(className, "createVideoPageWiseOnOffset", "", "", "PAGELOAD: "+rdtPageTableDTO.getPageLoadTime() + " AppiumStartTime: "+appiumStartTime);
				}
				
				long pageDuration = (rdtPageTableDTO.getPageThinkTimeInMillis() - rdtPageTableDTO.getPageStartTimeInMilis())/1000;
				
				// Returns 0 when appiumStartTime cannot be parsed, so the offset below then equals
				// the page start time in seconds since the epoch.
				long appiumStartTimeInMilliSec = getEpochTimeStamp(appiumStartTime, ZoneOffset.UTC);
				
				// For vendor "sl" the first page's start time is the baseline, so that page's clip
				// starts at 0 s.
				if ("sl".equalsIgnoreCase(vendor)) {
					appiumStartTimeInMilliSec = firstPage.getPageStartTimeInMilis();
				}
				
				// Whole seconds from the baseline to the page start. A page starting 7500 ms after
				// the baseline gets offset 7, cut with -s 7 and -t set to its duration.
				videoOffset = (int)((rdtPageTableDTO.getPageStartTimeInMilis() - appiumStartTimeInMilliSec)/1000);
				
				if(RDTMain.debugLevel >0)
				 Log.debugLog(className, "createVideoPageWiseOnOffset", "" , "", " offset calculated: " +videoOffset);
				
				destVideoFileName = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + RDTUtils.getCurrentPartition() + "/rbu_logs/videos";
				File f = new File(destVideoFileName);
				if(f.exists() == false)
					f.mkdirs();
				
				String destVideoFileNameWithPath = destVideoFileName + "/V_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + 
						nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + "_" + key + ".mp4";
				if(RDTMain.debugLevel >0)
					Log.debugLog(className ,"createVideoPageWiseOnOffset", "", "startOffset: ", videoOffset + ", duration:" + durationOfVideo+ " for page:" + rdtPageTableDTO.getPageName() + ", session:" + nsApi.ns_get_sessinst() + ", userid:" + nsApi.ns_get_userid());
				// The command is split at whitespace, so none of these paths may contain spaces.
				String command = "nsu_split_video" + " -s " +videoOffset+ " -t " +durationOfVideo + " -i " + videoFileNameWithPath + " -d " + destVideoFileNameWithPath; 
				executeCommand(command);
				// Only clips that were actually produced are listed, so a failed cut leaves that
				// page out of the joined video but still goes on to frame extraction.
				if(new File(destVideoFileNameWithPath).exists() == true) 
				{
					 // Opened in append mode, so the lines of all pages add up in one list.
					 try (FileOutputStream fos = new FileOutputStream(new File(pageClipListFile), true)) {
						 fos.write(("file " + destVideoFileNameWithPath +  "\n").getBytes());
					 }
				}
				
				// Now create image from video for page
				createClipFromPageVideo(destVideoFileName, destVideoFileNameWithPath, rdtPageTableDTO.getPageName(), rdtPageTableDTO);
				
				videoOffset =  videoOffset + (int)durationOfVideo;
				
			}	
    	} catch (Exception e) {
    		Log.stackTraceLog(className, "createVideoPageWiseOnOffset", "" , "", e.getMessage(), e);
    	}
	}	
	
	// Here creating image and then get frames/second and size of files
	private void createClipFromPageVideo(String destVideoFileName, String destVideoFileNameWithPath,String pageName,RDTPageTable rdtPageTableDTO)
	{
		// Splits one page clip into frames in a new <page name>_<millis> folder, adds the clip's
		// speed index to speedIndexArraylist, and moves each frame into rbu_logs/snap_shots. Each
		// frame is renamed with the page's image clip format, filled with clip id 0, the frame
		// index, its time in ms and a size value. Errors are logged; a failure on one frame does
		// not stop the rest.
		try 
		{
			if(RDTMain.debugLevel >0)
			Log.debugLog(className, "createClipFromPageVideo", "", "", "method called ,destVideoFileName = " + destVideoFileName + ", destVideoFileNameWithPath = " + destVideoFileNameWithPath+ ", pageName = " + pageName);
			String filePath = destVideoFileName + "/"  + pageName + "_" +System.currentTimeMillis(); 
			File f = new File(filePath);
			if(f.exists() == false)
				f.mkdirs();
			// Ten frames a second, which is what gives each frame index 100 ms in clipTime below.
			String command = "nsu_split_video_to_img" + " -p " + destVideoFileNameWithPath + " -f " + 10 + " -i " + filePath;
			executeCommand(command);
			 
			String openCVLibPath = RDTConstant.NS_WDIR + "/thirdparty/lib/libopencv_java.so";
			if(RDTMain.debugLevel >0)
				Log.debugLog(className, "createClipFromPageVideo", "", "", "openCVLibPath: " + openCVLibPath); 
			System.load(openCVLibPath);
			
			// Runs before the frames are renamed away, because it reads the same folder.
			int speedIndex = createSpeedIndex(filePath);
			if(RDTMain.debugLevel >0)
			Log.debugLog(className, "createClipFromPageVideo", "", "", "speedIndex = " + speedIndex);
			// A speed index of 0, for a clip whose first and last frames match, is stored as -1
			// just like a failure.
			if(speedIndex>0)
				speedIndexArraylist.add(speedIndex);
			else
				speedIndexArraylist.add(-1);
			
			File[] listFiles = f.listFiles();
			//Sort the array 
			Arrays.sort(listFiles, new NumericalNameComparator()); 
			long firstFileSize = 0;
			if(listFiles.length > 0)
				firstFileSize = listFiles[0].length();
			
			int inpDirLen = listFiles.length;
			long clipTime = 0;
			String snapShotDirectory = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + RDTUtils.getCurrentPartition() + "/rbu_logs/snap_shots/";
			File snap = new File(snapShotDirectory);
			if(snap.exists() == false)
				snap.mkdirs();
			
			if(RDTMain.debugLevel >0)
			Log.debugLog(className, "createClipFromPageVideo", "", "", "inpDirLen = " + inpDirLen + ", file = " + f.getAbsolutePath());	
			
			for(int x = 0;x < inpDirLen; x++)
			{
				if(RDTMain.debugLevel >0)
				Log.debugLog(className, "createClipFromPageVideo", "", "", "List_File_Sorted_Name = " + listFiles[x].getName());
				
				String imageFileName =  listFiles[x].getName();
				String[] fileName = imageFileName.split("\\.");
				String index = fileName[0];
				try
				{
					// Frame names are taken as 1-based numbers: "5.jpg" gives counter 4 and
					// clipTime 400 ms. A name that is not a number throws and is logged and
					// skipped by the inner catch.
					int counter = Integer.parseInt(index) - 1;
					long fileLength = listFiles[x].length();
					
					// The size value is the frame's size minus the first frame's size when larger,
					// otherwise the raw size. With a 40 KB first frame, a 55 KB frame gets 15 KB
					// and a 30 KB frame keeps 30 KB.
					if(firstFileSize < fileLength)
						fileLength = fileLength - firstFileSize;
					
					int clipId = 0;
					clipTime = counter * 100;
					String outFile = String.format(rdtPageTableDTO.getPageImageClipFormat(), clipId, counter, clipTime, fileLength);
					String origFileName = snapShotDirectory + outFile;
					File newFileName = new File(origFileName);
					// renameTo moves the file into the snapshot folder; its result is only logged,
					// so a failed move leaves the frame where it was.
					boolean status = listFiles[x].renameTo(newFileName);
					Log.debugLog(className, "createClipFromPageVideo", null, null, "rename status = " +status  +",new = " +origFileName+ ",old =" + listFiles[x].getAbsolutePath() );
				} catch (Exception e) {
					Log.stackTraceLog(className, "createClipFromPageVideo", "", "", e.getMessage(), e);
				}
				
			}
		} catch(Exception e) {
			Log.stackTraceLog(className, "createClipFromPageVideo", "", "", e.getMessage(), e);
		}
	}

	/**
	 * Orders files by the integer formed from all digits in the name, with ties kept in place by
	 * Arrays.sort's stable merge sort.
	 */
	static class NumericalNameComparator implements Comparator<File> {

	    @Override
	    public int compare(File file1, File file2) {
	        // Extract numerical part from file name
	        int number1 = extractNumber(file1.getName());
	        int number2 = extractNumber(file2.getName());

	        // Compare numbers
	        return Integer.compare(number1, number2);
	    }

	    private int extractNumber(String name) {
	        // Assuming file names are in the format "number.extension" (e.g., "4.jpg")
	        String number = name.replaceAll("\\D", ""); // Remove non-numeric characters
	        // Every digit counts, so "frame2_10.jpg" gives 210 and a name without digits gives 0;
	        // a digit run too long for int makes parseInt throw.
	        return number.isEmpty() ? 0 : Integer.parseInt(number);
	    }
	}
	
	/*
	 * Speed index of a page clip in ms: the frames (10 a second) in clip order, each one's visual
	 * distance to the last frame, by colour histogram, as a share of the first frame's, summed over
	 * the clip's time. A frame that differs from the last only by the video's compression noise (no
	 * pixel's colour off by more than NOISE_LEVEL) is visually complete. -1 when the frames cannot
	 * be read.
	 */
	public int createSpeedIndex(String filePath)
	{
		try {
			File[] frames = new File(filePath).listFiles();
			Arrays.sort(frames, new NumericalNameComparator());
			// An empty or missing folder makes this indexing or the sort throw, which returns -1.
			// Example at 10 frames a second: three frames at distance T, T/2 and 0 from the last
			// give 100 + 50 + 0 = 150 ms.
			java.awt.image.BufferedImage lastFrame = javax.imageio.ImageIO.read(frames[frames.length - 1]);
			int[] last = histogram(lastFrame);
			double total = histogramDistance(histogram(javax.imageio.ImageIO.read(frames[0])), last);
			double speedIndex = 0;
			for (File frame : frames) {
				java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(frame);
				// A total of 0, meaning the first frame already has the last frame's histogram,
				// adds nothing for any frame, so the result is 0. Each frame adds at most 100,
				// since min caps the ratio at 1.
				if (total > 0 && !onlyNoiseApart(img, lastFrame))
					speedIndex += 100 * Math.min(1, histogramDistance(histogram(img), last) / total);
			}
			return (int) Math.round(speedIndex);
		} catch (Exception e) {
			Log.stackTraceLog(className, "createSpeedIndex", "", "", e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * Largest per-channel difference, on the 0 to 255 scale, still treated as compression noise by
	 * onlyNoiseApart.
	 */
	private static final int NOISE_LEVEL = 32;

	/**
	 * True when every pixel of a is within NOISE_LEVEL of b in each of the blue, green and red
	 * bytes; alpha is ignored. It loops over a's size, so both frames must have the same
	 * dimensions.
	 */
	private static boolean onlyNoiseApart(java.awt.image.BufferedImage a, java.awt.image.BufferedImage b)
	{
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++) {
				int p = a.getRGB(x, y), q = b.getRGB(x, y);
				// Shifts 0, 8 and 16 pick out blue, green and red in the packed ARGB int.
				for (int shift = 0; shift < 24; shift += 8)
					if (Math.abs(((p >> shift) & 255) - ((q >> shift) & 255)) > NOISE_LEVEL)
						return false;
			}
		return true;
	}

	private static int[] histogram(java.awt.image.BufferedImage img)
	{
		// 768 bins: red counts in 0 to 255, green in 256 to 511 and blue in 512 to 767. A pure red
		// pixel (255,0,0) adds one to bins 255, 256 and 512.
		int[] histogram = new int[768];
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				histogram[(rgb >> 16) & 255]++;
				histogram[256 + ((rgb >> 8) & 255)]++;
				histogram[512 + (rgb & 255)]++;
			}
		return histogram;
	}

	/**
	 * Sum of absolute bin differences. Both arrays come from histogram(), so they share the length
	 * 768; two images of equal size differ by at most six times their pixel count.
	 */
	private static double histogramDistance(int[] a, int[] b)
	{
		double distance = 0;
		for (int i = 0; i < a.length; i++)
			distance += Math.abs(a[i] - b[i]);
		return distance;
	}
	 
	/**
	 * Number of entries directly inside path. A path that is not a readable directory makes
	 * listFiles return null, which is caught and gives 0.
	 */
	public static int countFiles(String path)
	{
		try
		{
			File f = new File(path);
			File[] fileArr = f.listFiles();
			return fileArr.length;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}
	
    /**
     * Reads a trimmed timestamp in the form "yyyy-MM-dd HH:mm:ss:SS" at the given offset and
     * returns epoch milliseconds. The pattern needs exactly two fraction digits, so it fits the
     * 22-character prefix taken from a log line; null or any other form is logged and gives 0.
     */
    public long getEpochTimeStamp(String date, ZoneOffset offset)
	{  
		try {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss:SS");
			LocalDateTime dateTime = LocalDateTime.parse(date.trim(), formatter);   
			return dateTime.atOffset(offset).toInstant().toEpochMilli();
		} catch(Exception e) {
			Log.stackTraceLog(className, "getEpochTimeStamp", "" , "",e.getMessage(), e);
			return 0 ;
		}
	 }
		
}
