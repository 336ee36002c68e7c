/*
 * Runs a device test session for a script. init_rdt_session evaluates the config, sets up the
 * proxy and any cloud vendor connection, gets a RemoteWebDriver, and builds one RDTSession that
 * the action service, assertion, cloud API and screenshot thread all share. The ns_* script calls
 * mostly hand their work to that shared RDTActionImpl, which wraps each page action between
 * startPageInternal and endPageInternal to record page status and timing. exit_rdt_session must
 * run last: it stops the screenshot thread, quits the driver, fetches cloud video and speed index
 * where a cloud API exists, sends stats and deletes screenshots. Apart from the two remote-debug
 * helpers, the ns_* methods need init_rdt_session to have run first, because session, service and
 * thread stay null until then.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.driver.RDTDriverManger;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.service.RDTAction;
import com.dorrerio.rdt.service.impl.RDTActionImpl;
import com.dorrerio.rdt.service.impl.RDTNSApiImpl;
import com.dorrerio.rdt.util.RDTDebugTrace;
import com.dorrerio.rdt.util.RDTUtils;

import io.appium.java_client.android.Activity;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Log;

import pacJnvmApi.MessageFactory;
import pacJnvmApi.NSApi;

public class RDTMain implements RDTConstant{
	
	/**
	 * Static and read once at class load, so every instance and RDTProcess share one level; any
	 * value above 0 turns on the debugLog calls.
	 */
	public static int debugLevel = NSApi.javaNvmDebugLevel;
	
	public static int traceLevel = 1;
	
	RDTTestConfig testConfig;
	
	/**
	 * -1 means not yet known; initEnv fills it from the test id only on the first session, and
	 * later sessions keep that value.
	 */
	public static int testRunNum = -1;
	
	private RDTSession session;
	
	private RDTAction actionApiService = null;
	
	/**
	 * Created only when native mode is on cloud, or web mode is on cloud with a proxy;
	 * exit_rdt_session checks the same condition before using it.
	 */
	RDTCloudApi rdtCloudApiInstance;
	
	/** long to save the time of pageStart*/
	private long pageStartTime = 0;
	
	/** long to save the partition of pageStart*/
	private String pageStartPartition = null;
	
	private RDTAssertion assertion;
	
	/**
	 * Created in initServices but not started; ns_launch_app starts it.
	 */
	private RDTScreenshotThread screenshotTh;
	
	private NSApi nsApi = null;
	
	public RDTSession init_rdt_session(RDTTestConfig testConfig, NSApi nsApi) throws Exception {
		
	    // The trace log is static and built once, named by the test id, so later sessions in the
	    // same JVM reuse it.
	    if(RDTUtils.debugTraceLog == null) {
	    	RDTUtils.debugTraceLog = new RDTDebugTrace("" + nsApi.ns_get_testid());
	    }
	    
	    this.testConfig = testConfig;
	    this.nsApi = nsApi;
	    
	    // Config evaluation runs before initEnv and driver creation, which both take the same
	    // testConfig.
	    testConfig.doAdvance_EvalParameter(nsApi);
	    initEnv(testConfig, nsApi);
	    // The driver is requested only after initEnv, so any proxy or cloud vendor connection
	    // already exists.
	    RemoteWebDriver driver = RDTDriverManger.getDriver(testConfig, nsApi);
	    RDTUtils.debugTraceLog.debugLog(nsApi , "Initialize RDT session on device: " + testConfig.getParameters().get("device") + ", platform: "
	    									+ testConfig.getParameters().get("platform") + ", os_version: " + testConfig.getParameters().get("platform_version"));
	    
	    // initServices assigns the session field that is returned here.
	    initServices(testConfig, nsApi, driver);
		return session;
	}

	private void initServices(RDTTestConfig testConfig, NSApi nsApi, RemoteWebDriver driver) {
		this.session = new RDTSession(driver);	
		// The action service gets the same session and driver, so every later page action runs on
		// this driver.
		actionApiService = RDTActionImpl.getRDTActionImplObject(testConfig, nsApi, session);
		((RDTActionImpl) actionApiService).setDriver(driver);
		if(testConfig.isNativeModeOnCloud() || (testConfig.isWebModeOnCloud() && testConfig.isProxyEnabled())) {
			rdtCloudApiInstance = new RDTCloudApi(testConfig, nsApi, session);
		}
		this.assertion = new RDTAssertion((RDTActionImpl)actionApiService, nsApi);
		new RDTCheckPoint(nsApi);
		// Snapshot delay comes from the config; the thread only starts on the first ns_launch_app.
		screenshotTh = new RDTScreenshotThread(nsApi, driver, testConfig.getCaptureSnapDelay());
	}

	/**
	 * Call once, after init_rdt_session; the session object is returned after its driver has been
	 * quit.
	 */
	public RDTSession exit_rdt_session() throws Exception {
	
		// Get session details
		RemoteWebDriver driver = session.get_nativeDriver();
		// The session id is read before quit, because the cloud video download and clip split
		// below need it.
		String sessionId = driver.getSessionId().toString();
		((RDTActionImpl) actionApiService).endThinkTime(System.currentTimeMillis());
		// Clearing the running flag and then joining waits out the thread's last capture before
		// the driver closes.
		screenshotTh.setRunning(false);
		// a capture still under way would write after removeScreenShots
		screenshotTh.join();

		session.get_nativeDriver().quit();
		RDTUtils.debugTraceLog.debugLog(nsApi , "Session completed");
		
		if (testConfig.isNativeModeOnCloud() || (testConfig.isWebModeOnCloud() && testConfig.isProxyEnabled())) {
			// The partition is taken at exit time and passed with pageStartTime to the video
			// download.
			pageStartPartition = RDTUtils.getCurrentPartition();
			rdtCloudApiInstance.downloadVideoForSession(sessionId, testConfig, pageStartTime, pageStartPartition);
			// Page table entries mark where the session video is cut into per-page clips; the
			// resulting speed index is handed to the action service before the stats are sent.
			rdtCloudApiInstance.splitClipIntoPageVideo(((RDTActionImpl) actionApiService).getPageTableMap(), pageStartTime, sessionId);
			((RDTActionImpl) actionApiService).setSpeedIndex(rdtCloudApiInstance.speedIndexArraylist);
		}
		((RDTActionImpl) actionApiService).sendRBUStatsToCJVM();
		// Screenshots are deleted only after the thread has joined and the stats have been sent.
		screenshotTh.removeScreenShots();
		
		return session;
	}
	

	public WebDriver ns_get_remote_debug_driver(String hostWithPort) {
		if (debugLevel > 0)
			Log.debugLog(RDTActionImpl.class.getName(), "ns_get_remote_debug_driver", null, null, "RDT ns_get_remote_debug_driver: " + hostWithPort);

		// The chromedriver binary is looked up under the NS_WDIR directory, in RDT/chromedriver.
		System.setProperty("webdriver.chrome.driver", System.getenv("NS_WDIR") + "/RDT/chromedriver");
		ChromeOptions options = new ChromeOptions();
		options.setExperimentalOption("debuggerAddress", hostWithPort);
		try {
			// The driver service listens on a port from RDTUtils.getFreePort rather than a fixed
			// one.
			int port = RDTUtils.getFreePort();
			Log.debugLogAlways(RDTActionImpl.class.getName(), "ns_get_remote_debug_driver",
					null, null, "PortProber.findFreePort: " +port);
			ChromeDriverService service = new ChromeDriverService.Builder().usingPort(port).build();
			return new ChromeDriver(service, options);

		} catch (Exception e) {
			Log.stackTraceLog(RDTMain.class.getName(), "ns_get_remote_debug_driver", "", "", "Error in get remote debug driver - " + e.getMessage(), e);
			return null;
		}
	}

	public void ns_quit_browser_driver(Object webDriverObj) {
		// The cast runs outside the try, so an argument that is not a WebDriver throws instead of
		// being logged; null is accepted and ignored.
		WebDriver webDriver = (WebDriver) webDriverObj;
		if (debugLevel > 0)
			Log.debugLog(RDTActionImpl.class.getName(), "ns_quit_browser_driver", null, null, "RDT calling ns_quit_browser_driver: ");

		if (webDriver != null) {
			try {
				if (debugLevel > 0)
					Log.debugLog(RDTActionImpl.class.getName(), "ns_quit_browser_driver", null, null, "RDT ns_quit_browser_driver: ");

				webDriver.quit();
			} catch (Exception e) {
				Log.stackTraceLog(RDTMain.class.getName(), "ns_quit_browser_driver", "", "", "Error in quiting driver - " + e.getMessage(), e);
			}
		}
	}

	
	/**
	 * Opens the app as one page. heroLocators holds both appPackage=/appActivity= options and hero
	 * locators, and the whole array is also handed to ns_waitfor_app_load. The outcome goes to
	 * endPageInternal as a status; the method returns 0.
	 */
	public int ns_launch_app(int pageId , String pageName, String... heroLocators) {
		String appPackage = null, appActivity = null;
		long overallDur = 0L;
		long launchAppDur = 0L;
		long startPageDur = 0L;
		long endPageDur = 0L;
		long heroWaitDur = 0L;
		long waitAssertDur = 0L;
		int status = STATUS_SUCCESS;
		long tStart = System.currentTimeMillis();
		NSElement ele = new NSElement();
		try {
			// Keys match case-insensitively, and split with limit 2 keeps later '=' in the value,
			// so "AppActivity=.Main=x" gives ".Main=x". If a key repeats, the last one wins.
			for(String str : heroLocators) {
				if(str.toLowerCase().startsWith("apppackage=")) {
					appPackage = str.split("=",2)[1];
				} else if(str.toLowerCase().startsWith("appactivity=")) {
					appActivity = str.split("=",2)[1];
				}
			}
		} catch (Exception e) {
			Log.stackTraceLog(RDTMain.class.getName(), "ns_launch_app", "", "", "Error in parsing appPackage/appActivity - " + e.getMessage(), e);
		}
		try {
			long t = System.currentTimeMillis();
			actionApiService.startPageInternal(pageId, pageName);
			startPageDur = System.currentTimeMillis() - t;
			// started by the session's first launch only; a thread cannot be started twice
			if(screenshotTh.getState() == Thread.State.NEW) screenshotTh.start();
			// Android, local or cloud, uses the Android calls; iOS takes the iOS branch.
			if(testConfig.isPlatformAndroid()) {
				try {
					long tLaunch = System.currentTimeMillis();
					// With no script-level package, the app named in the driver capabilities is
					// launched.
					if(appPackage == null) {
						//Launches the app specified in caps
						((AndroidDriver)session.get_nativeDriver()).launchApp();
					} else {//If app package/activity were passed at script level
						if(appPackage != null && appActivity != null) {
							// Both values go through ns_eval_string before the Activity is built;
							// a failed start sets MISC_ERROR but the hero wait still runs.
							appPackage = nsApi.ns_eval_string(appPackage);						
							appActivity = nsApi.ns_eval_string(appActivity);
							Activity activity = new Activity(appPackage, appActivity);
							try {
								((AndroidDriver)session.get_nativeDriver()).startActivity(activity);
							} catch (Exception e) {
								status = MISC_ERROR;
								Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", e.getMessage(), e);
							}
						} 
						//otherwise use the app package/activity from the test config
						else if (testConfig.getAppPackage() != null && testConfig.getAppActivity() != null) {
							// When a package is given without an activity and the config lacks
							// either value, no launch call is made and the code goes straight to
							// the hero wait.
							appPackage = nsApi.ns_eval_string(testConfig.getAppPackage());						
							appActivity = nsApi.ns_eval_string(testConfig.getAppActivity());
							Activity activity = new Activity(appPackage, appActivity);
							try {
								((AndroidDriver)session.get_nativeDriver()).startActivity(activity);
							} catch (Exception e) {
								status = MISC_ERROR;
								Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", e.getMessage(), e);
							}
						}
					}
					launchAppDur = System.currentTimeMillis() - tLaunch;
					// With locators, load is detected by the hero element or assertions; with
					// none, the thread sleeps for the configured idle time.
					if(heroLocators != null && heroLocators.length > 0) {
						long tHeroWait = System.currentTimeMillis();
						boolean loaded = ns_waitfor_app_load(ele, heroLocators);
						heroWaitDur = System.currentTimeMillis() - tHeroWait;
						if(!loaded) {
							status = MISC_ERROR;
							Log.errorLog(RDTMain.class.getName(), "ns_launch_app", "", "", "App load detection via HeroElement failed.");
						}
					} else {
						Thread.sleep(testConfig.getPageLoadIdleTime());
					}
				} catch (InterruptedException e) {
					// Only an interrupted sleep is caught here; other exceptions reach the outer
					// catch, which also sets MISC_ERROR.
					status = MISC_ERROR;
					Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", "Error in sleep for Android - " + e.getMessage(), e);
				}
			} else {
				try {
					if(debugLevel > 0) Log.debugLog(RDTActionImpl.class.getName(), "ns_launch_app", null, null, "method called with args for IOS: pageId = " + pageId +
							", pagename = " + pageName + ", appPackage = " + appPackage + ", appActivity = " + appActivity); 
					// On iOS appPackage is used as the bundle id, falling back to the config value
					// when the script gave none.
					if(appPackage == null) {
						appPackage = nsApi.ns_eval_string(testConfig.getAppPackage());
					}
					long tLaunch = System.currentTimeMillis();
					( (IOSDriver) session.get_nativeDriver()).activateApp(appPackage); //Activates the app by its bundle id
					launchAppDur = System.currentTimeMillis() - tLaunch;
					if(heroLocators != null && heroLocators.length > 0) {
						long tHeroWait = System.currentTimeMillis();
						boolean loaded = ns_waitfor_app_load(ele, heroLocators);
						heroWaitDur = System.currentTimeMillis() - tHeroWait;
						if(!loaded) {
							status = MISC_ERROR;
							Log.errorLog(RDTMain.class.getName(), "ns_launch_app", "", "", "App load detection via HeroElement failed.");
						}
					} else {
						Thread.sleep(testConfig.getPageLoadIdleTime());
					}
				} catch (InterruptedException e) {
					status = MISC_ERROR;
					Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", "Error in sleep for IOS - " + e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			status = MISC_ERROR;
			Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", e.getMessage(), e);
		}
		long tEnd = System.currentTimeMillis();
		// Reached on every path, so the page opened by startPageInternal is always closed with the
		// status collected so far.
		actionApiService.endPageInternal(ele , pageId, pageName, status);
		endPageDur = System.currentTimeMillis() - tEnd;
		overallDur = System.currentTimeMillis() - tStart;
		if(debugLevel > 0) {
			Log.debugLog(RDTMain.class.getName(), "ns_launch_app", "", "", "Timing page='" + pageName + "'"
					+ " overall=" + overallDur + "ms launchApp=" + launchAppDur + "ms startPage=" + startPageDur
					+ "ms heroWait=" + heroWaitDur + "ms waitAssert=" + waitAssertDur + "ms endPage=" + endPageDur + "ms");
		}
		return 0;
	}

	/**
	 * Returns true when a hero element is located, or when every hero assertion passed.
	 */
	public boolean ns_waitfor_app_load(NSElement ele, String... heroLocators) {
		if(debugLevel > 0) Log.debugLog(RDTMain.class.getName(), "ns_waitfor_app_load", null, null, "HeroElement locators: " + Arrays.toString(heroLocators));
		// The action type is set before parsing, and the parse result replaces the caller's
		// element reference.
		ele.setActionType("waitForElement");
		ele = ((RDTActionImpl) actionApiService).parseOptsAndLocateElement(ele, true, true, heroLocators);
		Log.debugLog(RDTMain.class.getName(), "ns_waitfor_app_load", null, null, "HeroElement found " + (ele != null) +
				", HeroElement= " + (ele.getHeroElement() != null) + "locators=" + ele.getHeroElement());
		long start = System.currentTimeMillis();
		
		// A located hero element decides the result; otherwise every locator is parsed as an
		// assertion and the result is whether they pass.
		if(ele.getHeroElement() != null) {
			WebElement nsHeroEle = ((RDTActionImpl)actionApiService).locateHeroElement(ele.getHeroElement());
			// The found WebElement is stored on the hero element, and a null here makes the method
			// return false.
			ele.getHeroElement().setElement(nsHeroEle);
			long end = System.currentTimeMillis();
			if(debugLevel > 0) Log.debugLog(RDTActionImpl.class.getName(), "ns_waitfor_app_load", "", "", "waited for hero element till " + (end - start) + "ms" + ele.getHeroElement().toString());
			
			return ele.getHeroElement().getElement() != null;
		} else {
			RDTActionImpl actionImplObj = ((RDTActionImpl) actionApiService);
			List<RDTAssertion> assertions = actionImplObj.parseHeroElementsAsAssertions(heroLocators);
			return actionImplObj.waitForAssertionUsedAsHeroElement(assertions);
		}
	}
	
	public int ns_open_url(int pageId , String pageName, String... options) {
		int status = STATUS_SUCCESS;
		try {
		String url = "";
		// The last url= option wins; with none, an empty string is set and loaded.
		for(String str : options) {
			if(str.toLowerCase().startsWith("url=")) {
				url = str.split("=",2)[1];
			}
		}
		if(debugLevel > 0) Log.debugLog(RDTMain.class.getName(), "ns_open_url", null, null, "url:" + url);
		((RDTActionImpl)actionApiService).setURL(url);
		actionApiService.startPageInternal(pageId, pageName);
		((RDTActionImpl)actionApiService).setDriver(session.get_nativeDriver());
		session.get_nativeDriver().manage().window().maximize();
		session.get_nativeDriver().get(url);
		}catch (Exception e) {
			status = MISC_ERROR;
			Log.stackTraceLog(RDTMain.class.getName(), "ns_open_url", "", "", e.getMessage(), e);
		}
		
		// Called on every path with a null element, so the page is closed even when loading
		// failed.
		actionApiService.endPageInternal(null , pageId, pageName, status);
		
		return 0;
	}
	
	public int ns_click(int pageId , String pageName ,String... options) {
		actionApiService.doClick(pageId, pageName, options);
		return 0;
	}
	

	
	public int ns_send_keys(int pageId , String pageName ,String... options) {
		actionApiService.doSendKeys(pageId, pageName, options);
		return 0;
	}

	/**
	 * True only when the parse step attaches a WebElement; otherwise false.
	 */
	public boolean ns_waitfor_element(String... locators) {
		if(debugLevel > 0) Log.debugLog(RDTMain.class.getName(), "ns_waitfor_element", null, null, "locators:" + Arrays.toString(locators));
		NSElement ele = new NSElement();
		ele.setActionType("waitForElement");
		ele = ((RDTActionImpl)actionApiService).parseOptsAndLocateElement(ele, true, true, locators);
			if(ele.getElement() != null) {
				return true;
			}
		return false;
	}

	public NSElement ns_find_element (String... locators) {
		if(debugLevel > 0) Log.debugLog(RDTMain.class.getName(), "ns_find_element", null, null, "locators:" + Arrays.toString(locators));
		NSElement ele = new NSElement();
		ele.setActionType("findElement");
		// Unlike ns_waitfor_element, this passes false as the first flag and returns the NSElement
		// itself for the caller to inspect.
		ele = ((RDTActionImpl)actionApiService).parseOptsAndLocateElement(ele, false, true, locators);
		return ele;
 	}
	
	private void initEnv(RDTTestConfig testConfig, NSApi nsApi) throws Exception {
		
		if (testRunNum == -1)
			testRunNum = nsApi.ns_get_testid();
		//For cloud device or local device with rdt_proxy provided in userdevicedata
		if (testConfig.isNativeModeOnCloud() && !testConfig.isProxyDisabled()) {
			RDTProxy.initializeProxy(testConfig);
			connectToCloudVendor(testConfig);
		} else if ((testConfig.isWebModeOnCloud() || testConfig.isWebModeOnLocal() || testConfig.isNativeModeOnLocal())
				&& testConfig.isProxyPortProvidedInUserDeviceData()) {
			RDTProxy.initializeProxy(testConfig);
			if(testConfig.isCloud()) connectToCloudVendor(testConfig);
		}
		nsApi.setRDTDeviceName(testConfig.getDeviceInfo());
	}

	
	private void connectToCloudVendor(RDTTestConfig testConfig) {
		String vendor = testConfig.getVendor();
		// Vendor codes are matched exactly and case-sensitively; null or any other value leaves
		// the connection as it is.
		if (vendor != null) {
			if (vendor.equals("bs"))
				RDTUtils.connectToBS(testConfig);
			else if (vendor.equals("sl"))
				RDTUtils.connectToSL(testConfig);
		}
	}
	
	public String ns_assert(String assertionName, String... args) {
		
		// Returns only the message from the assertion result, so the caller sees a string, not the
		// result object.
		return assertion.assertCondition(assertionName , args).getAssertMsg();
	}
	
	public int ns_swipe(int pageId , String pageName, String... options) {
		actionApiService.doSwipe(pageId, pageName, options);
		return 0;
	}
	
	public int ns_scroll(int pageId , String pageName, String... options) {
		actionApiService.doScroll(pageId, pageName, options);
		return 0;
	}
	
	public RemoteWebDriver ns_get_driver() {
		// Null until init_rdt_session has built the session.
		return session.get_nativeDriver();
	} 
	
	public Object[] getPageInfoForEndPage(int pageId) {
		RDTPageTable pageData = ((RDTActionImpl)actionApiService).getPageTable(pageId);
		if(pageData != null) {
			// The array order is fixed (status, load time, partition, assertion applied, stop on
			// assertion fail), so callers read it by index; an unknown page id gives null.
			return new Object[] {pageData.getPageStatus(), pageData.getPageLoadTime(), 
					pageData.getPagePartition(), pageData.isAssertionApplied(), pageData.isStopSessionOnAssertionFail()};
		}
		return null;
	}
	
	/**
	 * Overwrites the device, env, platform, profiling and proxy port parameters with fixed values
	 * for a local debug run.
	 */
	private void initLocalSetupSettings(RDTTestConfig testConfig)  {
		
		//for cloud any one capabilities from set of capabilities 
		testConfig.getParameters().put("device", "Samsung Galaxy S21");
		testConfig.getParameters().put("env", "cloud");
		testConfig.getParameters().put("platform", "android");
		testConfig.getParameters().put("profiling_enabled", "off");
		testConfig.getParameters().put("proxy_port", "1234");
	}
	
	/**
	 * A standalone debug run: sets logging up by hand, then runs launch, two clicks and exit
	 * against a native mobile config.
	 */
	public static void main(String[] args) {
		debugLevel = 4;
		pac1.Bean.Config.configProp = new Properties();
		pac1.Bean.Config.logFilePrefix = "CavScriptJavaEngine";
		pac1.Bean.Config.addConfigParam("logFilePath", "/logs/TR1234/ns_logs/");
		
		System.out.println("Hello Developer! starting RDT Test for debugging....");
		
		RDTMain main = new RDTMain();
		RDTTestConfig testConfig = RDTTestConfig.builder()
											.mode(NATIVE)
											.deviceType(MOBILE)
											.testApp("bs://APP_ID_PLACEHOLDER")
											.build();
		try {
			main.initLocalSetupSettings(testConfig);
			
			NSApi nsApi = new NSApi();
			nsApi.messageFactory = new MessageFactory();
			// The bare NSApi is wrapped in RDTNSApiImpl before it reaches the session.
			main.init_rdt_session(testConfig, new RDTNSApiImpl(nsApi));
			
			// No hero locators are passed, so the launch waits for the configured idle time
			// instead.
			main.ns_launch_app(0, "LaunchApp");
			
			//Bottom menu item 4th xpath
			main.ns_click(0, "Click_1", "XPATH=(//android.widget.ImageView[@resource-id=\"com.example.demoapp:id/navigation_bar_item_icon_view\"])[4]");
			main.ns_click(1, "Click_2", "CLASS=android.widget.Button");
			
			main.exit_rdt_session();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("Test Ended..........");
	}
	
}
