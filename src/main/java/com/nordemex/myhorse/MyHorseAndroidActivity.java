/*
 * Boots the game. It reads the manifest metadata to pick the store flavour and to decide whether
 * assets come from a downloaded expansion file. When that file is missing, it waits on the
 * expansion downloader and only then runs DoInstall. DoInstall starts MfInstallerService, which
 * reports back through mInstallHandler; a completion message posts onInstallComplete, which builds
 * the GL surface, market, sound, social, sensor and location parts. Static fields such as
 * gGlobalActivity, gbInstallingToSDCard and the splash flags let static callbacks and the
 * lifecycle methods agree on where startup stands. A failed install starts a background thread
 * that toasts the stored error message repeatedly.
 */
package com.nordemex.myhorse;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.nordemex.myhorse.Analytics.Analytics;
import com.nordemex.myhorse.Downloader.MfDownloaderService;
import com.nordemex.myhorse.Market3.MyMarket;
import com.nordemex.myhorse.Marketing.Marketing;
import com.nordemex.myhorse.MfInstaller.MfInstallListener;
import com.nordemex.myhorse.MfInstaller.MfInstaller;
import com.nordemex.myhorse.MfInstaller.MfInstallerService;
import com.nordemex.myhorse.MfSound.MfSound;
import com.nordemex.myhorse.Social.FacebookInterface;
import com.nordemex.myhorse.Social.MFSocial;
import com.nordemex.myhorse.notifications.mfLocalNotificationManager;

import java.io.File;

public class MyHorseAndroidActivity extends AppCompatActivity implements SensorEventListener, IDownloaderClient, MfInstallListener
{

	/**
	 * Name of the SharedPreferences file that both payload checks write to. PAYLOAD_KEY is the key
	 * the push payload is stored under.
	 */
	public static String PUSH_INFO_KEY				= "pushNotificationInfo"; 
	static public String PAYLOAD_KEY				= "payloadData";
	
	/**
	 * Each of these four keys serves twice: CheckMarketPayload reads an intent extra by that name
	 * and stores its value under the same preference key.
	 */
	public static String MARKET_ACTION_KEY 			= "marketPayloadData"; 
	public static String MARKET_DATA_PAYLOAD_KEY 	= "marketSignedData";
	public static String MARKET_SIG_PAYLOAD_KEY 	= "marketSignature";
	public static String MARKET_PRODUCT_KEY		= "marketProduct";
	

    MyLocationListener		mLocListener;
    LocationManager			mLocManager;
	
    public MyMarket mMyMarket = null;
    
    
	/**
	 * When true, onCreate skips expansionFilesDelivered and always asks the downloader whether a
	 * download is needed.
	 */
	final boolean alwaysDeleteAndReinstall = false;
	/**
	 * Defaults to true and becomes false only when the MF-BuildType metadata equals "GooglePlay".
	 * If reading the metadata throws, the value stays true and GCM registration is skipped.
	 */
	public static boolean gbAmazonBuild = true;
	public static FacebookInterface mFacebookInterface = null;
	
	/**
	 * Passed through MfPad.toString to MyMarket.Init when the install completes.
	 */
	public static byte[] MHPK = new byte[] { 0 }; // placeholder
	
	private FirebaseAnalytics mFirebaseAnalytics;
	private FirebaseCrashlytics mFirebaseCrashlytics;

	/**
	 * Set from the MF-AssetMethod metadata being "Downloaded". It controls both the expansion
	 * check in onCreate and whether CreateInstallThread passes an asset file path.
	 */
	boolean mbDoAPKDownload = false;
	GL2JNIView mGLSurfaceView = null;
	/**
	 * True between onStart and onStop.
	 */
	public static boolean gIsActive = false;
	public static boolean gNativeInitCalled = false;

	/**
	 * Set by QuitApp; the next onPause acts on it by exiting the process.
	 */
	public static boolean gbQuitRequested = false;
    /**
     * Set when DoInstall starts the installer service. It is cleared by the complete or failed
     * message, or by onResume once the service has stopped. While it is true, onPause leaves the
     * native side, the GL view and the sensors unpaused.
     */
    public static boolean gbInstallingToSDCard = false;
	/**
	 * Assigned in onCreate and onResume and cleared in onStop. The static helpers dereference it,
	 * so they may only run while it is set.
	 */
	public static MyHorseAndroidActivity gGlobalActivity = null;
	public static Context gApplicationContext = null;

	/**
	 * Updated in onConfigurationChanged. Any orientation other than portrait or landscape is
	 * stored as ORIENTATION_UNDEFINED.
	 */
	public static int mCurrentConfigurationOrientation = Configuration.ORIENTATION_LANDSCAPE;
	public static boolean mbPausedDraw = false;
	public static boolean gbWindowsFlagsAdded = false;
	/**
	 * Points to the app's external files directory when storage is mounted and to internal files
	 * otherwise. It is sent to the installer as "rootPath".
	 */
	public static String gRootPath = null;
	public static boolean gbIsAppPaused = false;
	
	
    /**
     * Built once by CreateSplashScreen. Later calls reuse it, and UpdateSplashScreen re-attaches
     * it after setContentView replaces the layout.
     */
    ImageView mpSplashScreen;
    /**
     * Static and one-shot. Once HideSplashScreen has run, UpdateSplashScreen stops re-adding the
     * splash.
     */
    static boolean gbHidSplash = false;
    static boolean gbQueuedToRun = false;
    /**
     * Set by the UI-thread runnable in UpdateSplashScreen after the splash is re-attached, so
     * later calls return true without queuing more work.
     */
    static boolean gbHasUpdated = false;
    /**
     * The display's rotation constant (0 to 3), read in onInstallComplete. onSensorChanged uses it
     * to remap axes.
     */
    int mNaturalOrientation;
    SensorManager mSensorManager;
    
    ProgressDialog mProgress = null;

    /**
     * Guards sensor registration in StartSensors. mbSensorsShouldResume records, at pause time,
     * whether onResume should register the sensors again.
     */
    boolean mbSensorsRunning			= false;
    boolean mbSensorsShouldResume	= false;
    
    /**
     * True once the install has been started, or when onResume finds an install under way.
     * DoInstall returns at once while it is true. Download states that show status text set it
     * back to false.
     */
    boolean mbSuccessfulStartup			= false;
    /**
     * Set when onCreateDialog hands out the progress dialog and cleared after dismissal in
     * onInstallComplete. While it is true, regaining window focus shows the dialog again.
     */
    boolean mbShowingDialog = false;
    /**
     * True from the download branch of onCreate until STATE_COMPLETED. It drives stub connect and
     * disconnect and makes onPause skip the game pause steps.
     */
    boolean mbDownloadingAssets = false;
    boolean mbHasPaused					= false;
    
    public static String mInstallErrorMsg;
	/**
	 * Created with the no-argument Handler constructor, so it posts to the looper of the thread
	 * that first calls a Setup...ProgressBar method. OnProgressChanged relies on it existing.
	 */
	private Handler mProgressHandler;
	
    // Stuff required for the downloader to work
    private IStub mDownloaderClientStub;
    /**
     * Proxy to the download service, built in onServiceConnected.
     */
    private IDownloaderService mRemoteService;
    /**
     * Last state given to onDownloadStateChanged, starting at 0. onDownloadProgress reads it to
     * decide whether to format speed and time.
     */
    int mCurrentDownloadState = 0;

    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started. The returned Uri is ignored.
     */
    ActivityResultLauncher<String> mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                }
            });
    
    /**
     * The instance accessor locks the activity, while the static error-message accessors lock the
     * class. The two do not exclude each other.
     */
    public synchronized boolean isSuccessfulStartup() {
		return mbSuccessfulStartup;
	}
    
	/**
	 * Read every cycle by OnFailThread, so a later setInstallErrorMsg changes the text that is
	 * toasted.
	 */
	public static synchronized String getInstallErrorMsg() {
		return mInstallErrorMsg;
	}

	public static synchronized void setInstallErrorMsg(String mInstallErrorMsg) {
		MyHorseAndroidActivity.mInstallErrorMsg = mInstallErrorMsg;
	}
	
    /**
     * True only for ConnectionResult.SUCCESS. Any other result, including one the user could
     * resolve, counts as unavailable and skips GCM.
     */
    private boolean isGooglePlayServicesAvailable(Context context){
        return(GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(context)
              ==ConnectionResult.SUCCESS);
    }

    /**
     * Returns false for every non-success result, but only shows the resolution dialog when the
     * error is user-resolvable.
     */
    private boolean isGooglePlayServicesAvailableDialog(Activity activity){
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        2404).show();
            }
            return false;
        }
        return true;
    }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Assigned first so that static helpers invoked during the rest of onCreate can reach this
		// instance.
		gGlobalActivity = this;
		
	    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);

		
		// Both checks run on every creation. CheckMarketPayload overwrites its stored values with
		// null when the extras lack its keys.
		CheckPushNotificationPayload(getIntent().getExtras());
		CheckMarketPayload(getIntent().getExtras());
		
		Log.w("[MF_LOG_JAVA]","Main onCreate.");

		
		try
		{          
			String packageName = getPackageName();
	        PackageManager manager = getPackageManager();
	        ApplicationInfo info = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
	        // Missing metadata or a missing key throws a NullPointerException at the equals calls
	        // below. The generic catch absorbs it and the defaults stay. For example, a present
	        // build type but no asset method sets gbAmazonBuild and leaves mbDoAPKDownload false.
	        String buildType = (String) info.metaData.get("MF-BuildType");
	        String assetMethod = (String) info.metaData.get("MF-AssetMethod");
	        
	        if(buildType.equals("GooglePlay"))
	        {
	        	gbAmazonBuild = false;
	        }
	        else
	        {
	        	gbAmazonBuild = true;
	        }
	        
	        if(assetMethod.equals("Downloaded"))
	        {
	        	mbDoAPKDownload = true;
	        }
	        else
	        {
	        	mbDoAPKDownload = false;
	        }	        
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Push registration runs only for the non-Amazon flavour and only when Play services
		// report SUCCESS.
		if( !gbAmazonBuild ) {
			//Start GCM:
			if (isGooglePlayServicesAvailable(getApplicationContext())) {
				RegisterForGCM();
			}
		}
		
		// Cached statically for code that needs a Context without holding this activity.
		gApplicationContext = this.getApplicationContext();
  		
		Marketing.onCreate(this);
		Analytics.onCreate(this);
			
			
	    // Must come before any content is added; setContentView and addContentView run later.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Window window = this.getWindow();
		if(window != null)
		{
        	// gbWindowsFlagsAdded records that these flags are set, so onResume does not add them
        	// again.
        	window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	gbWindowsFlagsAdded = true;
		}	    	

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

            try {
				// getExternalFilesDir can return null even when storage is mounted. The resulting
				// NullPointerException falls back to internal storage.
				gRootPath = getExternalFilesDir(null).getPath();
			} catch (NullPointerException e) {
				gRootPath = getFilesDir().getPath();
			}
            
        }
        else
        {
            gRootPath = getFilesDir().getPath();
        }
		    	
		
		// Starts as NO_DOWNLOAD_REQUIRED, so builds without a download, or with the file already
		// present, go straight to DoInstall.
		int startResult = DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
	    boolean bAPKAssetsOk = true;
	    
		if(mbDoAPKDownload) 
		{
			boolean bDownloadRequired = true;
			if(!alwaysDeleteAndReinstall)
			{
				// A download is required only when the main expansion file is absent from its
				// expected path.
				bDownloadRequired = !expansionFilesDelivered();
			}
			
			if( bDownloadRequired ) 
			{				
				Log.w("[MF_LOG_JAVA]","mbDoAPKDownload.");
				
				// The notification opens this activity again. FLAG_IMMUTABLE is needed because
				// recent Android versions require an explicit mutability flag on a PendingIntent.
				Intent notifierIntent = new Intent(this, getClass());
				notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				PendingIntent pendingIntent = PendingIntent.getActivity(
					this, 
					0, 
					notifierIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				// Start the download service (if required)
				try {
					startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
							pendingIntent,
							MfDownloaderService.class);
					bAPKAssetsOk = true;
				} catch (PackageManager.NameNotFoundException e) {
					// A package lookup failure is treated as needing a download, and the assets
					// are marked as not ready.
					startResult = DownloaderClientMarshaller.DOWNLOAD_REQUIRED;
					e.printStackTrace();
					bAPKAssetsOk = false;
				}
				
				// On this path the install is deferred: the method returns after showing the
				// splash and dialog. onResume connects the stub because mbDownloadingAssets is
				// set, and STATE_COMPLETED later calls DoInstall.
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) 
				{
					Log.w("[MF_LOG_JAVA]","Download required.");
					// Instantiate a member instance of IStub
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, MfDownloaderService.class);
					mbDownloadingAssets = true;
					//show a progress bar and call that method
					CreateSplashScreen();
					SetupDownloadProgressBar();
					// Dialog id 0 makes onCreateDialog return mProgress and set mbShowingDialog.
					showDialog(0);
					return;
				}
			}
		}//End of mbDoAPKDownload
		
		if(bAPKAssetsOk)
		{
			DoInstall();
			Log.w("[MF_LOG_JAVA]","bAPKAssetsOk.");
		}
		else
		{
			Log.w("[MF_LOG_JAVA]","CreateFailedInstallThread.");
			// The version code goes into the message that OnFailThread keeps toasting.
			int versionCode = getSoftwareVersion();
			setInstallErrorMsg("Assets not available for version code: " + versionCode );
			CreateFailedInstallThread();
			mbSuccessfulStartup = false;
		}

		Log.w("[MF_LOG_JAVA]","Main onCreate END.");
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{

			if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				mCurrentConfigurationOrientation = Configuration.ORIENTATION_PORTRAIT;  
			} else if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mCurrentConfigurationOrientation = Configuration.ORIENTATION_LANDSCAPE;
			} else {
				mCurrentConfigurationOrientation = Configuration.ORIENTATION_UNDEFINED;
			}
			
		// The orientation is recorded before the base class handles the change.
		super.onConfigurationChanged(newConfig);
	}
	
	
 	/**
 	 * Reuses one ProgressDialog shared with the install bar. The 50-of-100 values are shown only
 	 * until SetTotalProgress and UpdateProgress supply real totals.
 	 */
 	private void SetupDownloadProgressBar()
 	{
 		if(mProgressHandler == null)
 		{
 			mProgressHandler = new Handler();
 		}
 		
 		if(mProgress == null)
 		{
 		    mProgress = new ProgressDialog(this);
 		}
 		
	    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    mProgress.setMax(100);
	    mProgress.setMessage("Downloading Assets");
	    mProgress.setProgress(50);		
	}
	
 	/**
 	 * Identical to the download setup except for the message. DoInstall calls it even on the
 	 * failure path, so mProgress and mProgressHandler always exist after DoInstall.
 	 */
 	private void SetupInstallProgressBar()
 	{
 		if(mProgressHandler == null)
 		{
 			mProgressHandler = new Handler();
 		}
 		
 		if(mProgress == null)
 		{
 		    mProgress = new ProgressDialog(this);
 		}
 		
	    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    mProgress.setMax(100);
	    mProgress.setMessage("Installing");
	    mProgress.setProgress(50);		
	}
 	
 	/**
 	 * checkDevice and checkManifest throw RuntimeExceptions that the catch below absorbs. An empty
 	 * stored id requests registration. Otherwise the existing id is saved under the
 	 * GCMIntentService keys and passed to MyHorseLib.SetPushToken.
 	 */
 	private void RegisterForGCM() {
 		 try
         {
         	GCMRegistrar.checkDevice(this);
         	GCMRegistrar.checkManifest(this);
 			final String regId = GCMRegistrar.getRegistrationId(this);
 			
 			if (regId.equals("")) {
 				GCMRegistrar.register(this, "GCM_SENDER_ID_PLACEHOLDER");
 			}
 			else
 			{
 				Log.v("[MF_LOG_JAVA]","Already registered"); 				
 	        	// The id is saved in the preferences file named by
 	        	// GCMIntentService.PUSH_TOKEN_KEY, not in the PUSH_INFO_KEY file.
 	        	SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(GCMIntentService.PUSH_TOKEN_KEY, Context.MODE_PRIVATE);             
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(GCMIntentService.REGISTRATION_KEY, regId);
				editor.commit();
				MyHorseLib.SetPushToken(regId);
 			}
         }
         catch(RuntimeException e)
         {
         //This happens if we don't have google play services installed in the phone.
        	Log.w("[MF_LOG_JAVA]","We dont have Google Play Services in this phone!");
         }

 	}//End of RegisterForGCM
 	
    /**
     * Called from onCreate and from download completion. The mbSuccessfulStartup guard means a
     * second call after a successful start does nothing. Mounted storage starts the installer
     * service; anything else stores a message and starts the failure toasts.
     */
    private void DoInstall()
    {
    	Log.w("[MF_LOG_JAVA]","DoInstall.");
    	if( mbSuccessfulStartup )
    	{
    		Log.w("[MF_LOG_JAVA]","mbSuccessfulStartup.");
    		return;
    	}
    	else
    	{
    		Log.w("[MF_LOG_JAVA]","DoInstall 2.");
    	}
    	
    	
		boolean bSDCardReady = CheckSDCardStatus();

		SetupInstallProgressBar();
		
		if(bSDCardReady)
		{			
			CreateInstallThread();
			// Marked as started as soon as the service is asked to run, before any install message
			// arrives.
			mbSuccessfulStartup = true;
            gbInstallingToSDCard = true;			
		}
		else
		{		
			String state = Environment.getExternalStorageState();
			// For example, with storage shared to a PC, state is "shared" and the message ends
			// with "Status: shared".
			setInstallErrorMsg("SD Card not available. Will fail. Please unmount from PC. Status: " + state);		
			FirebaseCrashlytics.getInstance().log("SD Card not available. Will fail. Please unmount from PC. Status: "+ state);
			CreateFailedInstallThread();
			mbSuccessfulStartup = false;
		}
		
		Log.w("[MF_LOG_JAVA]","DoInstall End.");
    }
	
    /**
     * Falls back to 1 when the package lookup fails. That fallback also changes the expansion file
     * name derived from it.
     */
    private int getSoftwareVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {

           Log.e("[MF_LOG_JAVA]", "Package name not found", e);
        };

        return 1;
 }
    
    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {

           Log.e("[MF_LOG_JAVA]", "Package name not found", e);
        };

        return "";
     }

    
    /**
     * Checks for the main expansion file (the true argument) named for the current version code.
     * Only its existence is tested.
     */
    boolean expansionFilesDelivered() 
    {    	
        int versionCode = getSoftwareVersion();
		String fileName = Helpers.getExpansionAPKFileName(this, true, versionCode);
		String filePath = Helpers.generateSaveFileName(this, fileName);
        File fileForNewFile = new File(filePath);
        return fileForNewFile.exists();
    }
    
    
	/**
	 * Both progress setters require mProgress to exist already, which a Setup...ProgressBar call
	 * ensures.
	 */
	public synchronized void UpdateProgress(int progress )
    {
    	mProgress.setProgress(progress);
    }
	
	public synchronized void SetTotalProgress(int progress )
    {
    	mProgress.setMax(progress);
    }
	
	
	/**
	 * Only id 0 is known and it returns the shared mProgress; any other id yields null.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
		if(id == 0)
		{
			//mProgress handles a lot.
			mbShowingDialog = true;
			return mProgress;
		}
		
        return null;
    }
    
	
	/**
	 * True only for MEDIA_MOUNTED. Read-only, shared or removed storage all return false, and the
	 * state is logged to Crashlytics.
	 */
	public boolean CheckSDCardStatus()
	{
		boolean bIsSDCardReady = true;
		String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            Log.e("[MF_LOG_JAVA]", "Device Storage Install Ready."); // We can read and write the media
        }
        else
        {
        	bIsSDCardReady = false;
			FirebaseCrashlytics.getInstance().log("SD Card not available. Will fail. Please unmount from PC. Status: "+ state);
        }

        Log.e("[MF_LOG_JAVA]", "Device Storage State: " + state);
        return bIsSDCardReady;
	}
	
	/**
	 * Adds a full-window image on top of the current content only the first time; later calls do
	 * nothing. It calls addContentView, so it must run on the UI thread.
	 */
	public void CreateSplashScreen()
	{
        if (mpSplashScreen == null)
        {
            mpSplashScreen = new ImageView(this.getApplicationContext());
            mpSplashScreen.setImageResource(R.drawable.munkyfun);

            WindowManager.LayoutParams layout;
            layout = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 
                    WindowManager.LayoutParams.MATCH_PARENT);
                addContentView(mpSplashScreen, layout);
                mpSplashScreen.setScaleType(ImageView.ScaleType.CENTER_CROP);
            

        }		
	}
	
    /**
     * Hiding sets the view to GONE but leaves it attached. The static flag makes this a one-time
     * action per process.
     */
    public void HideSplashScreen()
    {
    	Log.w("[MF_LOG_JAVA]","HideSplashScreen");
    	if(gbHidSplash) return; // Already filled our request.
        gbHidSplash = true;		
        
		if( mpSplashScreen != null)
		{
			mpSplashScreen.setVisibility(View.GONE);
		}    	
    }
    
    /**
     * Static entry point that needs gGlobalActivity to be set, which is not the case after onStop.
     */
    public static boolean GlobalUpdateSplashScreen()
    {
    	return gGlobalActivity.UpdateSplashScreen();
    }

 /**
  * Returns true when the splash is already hidden or already re-attached. Returns false when a
  * UI-thread re-attach was just queued. Two calls can both queue before either runs; each runnable
  * detaches the view before adding it, so it ends up with one parent.
  */
 public boolean UpdateSplashScreen()
    {
    	if( !gbHidSplash && !gbHasUpdated) 
    	{
    		runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (mpSplashScreen != null) {
						mpSplashScreen.setVisibility(View.VISIBLE);
						//Try to remove it from the view layout in case its there.

						View parent = (View) mpSplashScreen.getParent();
						if (parent != null) {
							ViewGroup group = (ViewGroup) parent;
							group.removeView(mpSplashScreen);
						}

						addContentView(mpSplashScreen, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
						gbHasUpdated = true;
						Log.d("[MF_LOG_JAVA]","Just running more");
					}

				}
            });
    		
    		
    		return false;
    	}
    	return true;
    }

    /**
     * The runnable rechecks gGlobalActivity because onStop may clear it before the posted work
     * runs. The post itself still needs the field set.
     */
    public static void HideSplashOnMainUI()
    {
    	Log.w("[MF_LOG_JAVA]","HideSplashOnMainUI.");
        Runnable show = new Runnable() {
            public void run() {
                if(gGlobalActivity != null)
                {
                    gGlobalActivity.HideSplashScreen();
                }
            }
        };
        gGlobalActivity.runOnUiThread(show);  	
    }
    
    /**
     * A null bundle leaves the stored payload untouched. A bundle without "payload" stores null,
     * replacing any earlier value.
     */
    public void CheckPushNotificationPayload(Bundle bundle) {
    	String payload = null;
    	if(bundle != null){
	    	payload = bundle.getString("payload");
	    	Log.d("[MF_LOG_JAVA]","Push Notification Payload: " + payload);
	    	SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(MyHorseAndroidActivity.PUSH_INFO_KEY, Context.MODE_PRIVATE);             
	    	SharedPreferences.Editor editor = sharedPrefs.edit();
	    	editor.putString(MyHorseAndroidActivity.PAYLOAD_KEY, payload);
	    	editor.commit();
    	}
    }
    
    /**
     * Unlike the push check, this always writes. A null bundle therefore clears all four stored
     * market values to null.
     */
    public void CheckMarketPayload(Bundle bundle) {
    	
    	String action = null;
    	String data = null;
    	String sig = null;
    	String productID = null;

    	SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(MyHorseAndroidActivity.PUSH_INFO_KEY, Context.MODE_PRIVATE);             
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    	if(bundle != null){
    		
	    	action = bundle.getString(MARKET_ACTION_KEY);
	    	data = bundle.getString(MARKET_DATA_PAYLOAD_KEY);
	    	sig = bundle.getString(MARKET_SIG_PAYLOAD_KEY);
	    	productID = bundle.getString(MARKET_PRODUCT_KEY);
	    	Log.d("[MF_LOG_JAVA]","Market Payload: " + action);
	    	Log.d("[MF_LOG_JAVA]","Market Data: " + data);
	    	Log.d("[MF_LOG_JAVA]","Market Sig: " + sig);
	    	Log.d("[MF_LOG_JAVA]","Market Product Id: " + productID);
    	}

    		
    	editor.putString(MyHorseAndroidActivity.MARKET_ACTION_KEY, action);
    	editor.putString(MARKET_DATA_PAYLOAD_KEY, data);
    	editor.putString(MARKET_SIG_PAYLOAD_KEY, sig); 
    	editor.putString(MARKET_PRODUCT_KEY, productID);
    	
    	editor.commit();

		
    }
    
    /**
     * Each call starts one more thread that never ends. Two failures mean two threads toasting in
     * turn.
     */
    public void CreateFailedInstallThread()
    {
        Runnable work = new Runnable() {
            public void run() {
            	OnFailThread();
            }
        };
        
        Thread thread = new Thread(work);
        thread.start();    	
    }

	@Override
	  public void onStart()
	  {	
	    Log.d("[MF_LOG_JAVA]","MF Sound Activity onStart.");
		
	    // The surface flag is reset before the base onStart runs.
	    GL2JNIView.bSurfaceRecreated = false;
	    Log.d("[MF_LOG_JAVA]","onStart bSurfaceRecreated:" + (GL2JNIView.bSurfaceRecreated? "true":"false"));
	    super.onStart();	    
		Log.w("[MF_LOG_JAVA]","Pre Flurry");
		gIsActive = true;
		Log.w("[MF_LOG_JAVA]","Post Flurry");
		Marketing.onStart(this);
		Log.w("[MF_LOG_JAVA]","Post Marketing");
		Analytics.onStart(this);
		Log.w("[MF_LOG_JAVA]","End On start");
	  }
	
	//This kicks off the actual game startup.
	public void onInstallComplete()
	{
		//Set up the easy stuff first.

		if(mbShowingDialog)
		{
	        // dismissDialog throws IllegalArgumentException when dialog 0 was never shown through
	        // showDialog. Here that is only logged.
	        try 
	        {
	            dismissDialog(0);
	        }
	        catch(java.lang.IllegalArgumentException e)
	        {
            	Log.i("[MF_LOG_JAVA]","Bad dismissDialog ignored");

	        }
	        mbShowingDialog = false;
		}
		
			//Setting up all of the java-only systems
			mMyMarket = new MyMarket();
			// The market and the Facebook interface are created only here, which is why onResume
			// and onDestroy check mMyMarket for null.
			mMyMarket.Init(
				this, 
				MfPad.toString(MHPK));
			
			MfSound.init(this);
			// Both static contexts get the current activity, which is non-null here because this
			// runs on the UI thread after onResume or onCreate.
			NetReachability.mContext = gGlobalActivity;
			mfLocalNotificationManager.mContext = gGlobalActivity;		
			
			//And set up all of the OpenGL related stuff here.
    	    //Create the OpenGL surface view here and attach it to the main layout
            mGLSurfaceView = new GL2JNIView(getApplication(), false, 24, 8);
            mGLSurfaceView.setZOrderMediaOverlay(true);
            // setContentView replaces everything added so far, including the splash and any
            // progress layout. The splash must therefore be re-attached afterwards.
            setContentView(mGLSurfaceView);
            mGLSurfaceView.requestRender();
            
			Log.d("MF_LOG", "IC Did create the surface view");
	        
	        //Now load our splash screen. 
	        CreateSplashScreen();
	        Log.d("MF_LOG", "IC After CreateSplashScreen");
	        
	        
	        //And queue up the task to show it on the UI thread.
	        Runnable workExclamationPoint = new Runnable() {
	            public void run() {
	            	UpdateSplashScreen();	            	
	            }
	        };
	        
	        // Runs on the GL thread once it processes events. UpdateSplashScreen then posts the
	        // actual view work back to the UI thread.
	        mGLSurfaceView.queueEvent(workExclamationPoint);
	        Log.d("MF_LOG", "IC After queueEvent(workExclamationPoint)");
	      
	        
	        View webView = MFSocial.GetWebView();
	        if(webView != null)
	        {
	    		// A View can have only one parent, so the web view is detached from any earlier
	    		// layout before being added over the GL surface.
	    		View parent = (View) webView.getParent();
	    		if (parent != null) {
	    			ViewGroup group = (ViewGroup) parent;
	    			group.removeView(webView);
	    		}
	        	addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        }
	        Log.d("MF_LOG", "IC After addContentView");
	        
			mFacebookInterface = new FacebookInterface();
            Log.d("MF_LOG", "IC After new FacebookInterface");
			mFacebookInterface.init(this);
			Log.w("[MF_LOG_JAVA]","mFacebookInterface Finished");
			
			//Get the displays "natural" orientation (phones are naturally PORTRAIT devices and tablets are naturally LANDSCAPE devices)
			mNaturalOrientation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
			
			Log.w("[MF_LOG_JAVA]","IC WINDOW_SERVICE");

			// Get an instance of the SensorManager
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			Log.w("[MF_LOG_JAVA]","IC getSystemService");
	        // Needs mSensorManager from the line above and mNaturalOrientation from earlier in
	        // this method.
	        StartSensors();  
	        Log.w("[MF_LOG_JAVA]","IC StartSensors Finished");
	        SensorData.Init(gGlobalActivity);
	        Log.w("[MF_LOG_JAVA]","IC SensorData.Init Finished");
	        mLocListener = new MyLocationListener();
	        mLocListener.setActivityContext(this);
	        mLocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	        // Zero minimum time and distance ask for every update. The GPS and network providers
	        // feed the same listener.
	        mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocListener);
	        mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocListener);
	        
			// A direct second request covers the case where the GL thread has not yet run the
			// queued one. gbHasUpdated keeps later calls from queuing more.
			UpdateSplashScreen();
			Log.w("[MF_LOG_JAVA]","IC OnInstallComplete Finished");			
			
	}//End of onInstallComplete
	
    /**
     * Accelerometer and magnetometer use the normal rate and the gyroscope the faster game rate.
     * SetHasGyro is called only when a gyroscope exists. mbSensorsRunning becomes true even when
     * no sensor was found.
     */
    public void StartSensors()
    {
    	if(!mbSensorsRunning)
    	{
		    // find the accelerometer, magnetometer and gyroscope
			Sensor nsmAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor nsmMag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			Sensor nsmGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if( nsmAccel != null )
				mSensorManager.registerListener(this, nsmAccel, SensorManager.SENSOR_DELAY_NORMAL);
			if( nsmMag != null )
				mSensorManager.registerListener(this, nsmMag, SensorManager.SENSOR_DELAY_NORMAL);
			
			if( nsmGyro != null ) 
			{
				SensorData.SetHasGyro(true);
				mSensorManager.registerListener(this, nsmGyro, SensorManager.SENSOR_DELAY_GAME);
			}
    	}		
        
        mbSensorsRunning = true;
    }	
	
    /**
     * Marketing gets the first chance to consume the press. Otherwise the native layer decides
     * whether to minimize. super is not called, so back never finishes the activity here. A
     * visible web popup is dismissed in either case.
     */
    @Override
    public void onBackPressed() 
    {
		
        // We need to worry about this one.
        if( !Marketing.onBackPressed() )
        {
            if( MyHorseLib.BackButtonPressed() )
            {
                MinimizeApp();
            }
        }
        
   	 View webView = MFSocial.GetWebView();
   	 if(webView != null && webView.getVisibility() == View.VISIBLE)
   	 {
   		MFSocial.DismissWebPopUp();
   	 }
    }
	
	/**
	 * Shows a non-cancelable dialog; the yes button only closes it.
	 */
	private void alertAlert(String msg) {
    	new AlertDialog.Builder(this)
    			.setTitle("Permission Request")
    			.setMessage(msg)
    			.setCancelable(false)
    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialoginterface, int i) {
    				}
    			})
    			.show();
    }

    /**
     * Static, and requires gGlobalActivity to be set. Sound is paused before the task moves to the
     * background.
     */
    public static void MinimizeApp()
    {
        // minimize the app;
        Log.d("[MF_LOGD]", "Duke says Minimize");
        MfSound.OnPause();
        
        gGlobalActivity.moveTaskToBack(true);    	
    }
    
    /**
     * Only sets the flag. The process exits in the next onPause, after that method's pause steps.
     */
    public static void QuitApp()
    {
        Log.d("[MF_LOG_JAVA]", "Duke QuitApp");
        gbQuitRequested = true;
        Log.d("[MF_LOG_JAVA]", "X QuitApp");
    }
	
	/**
	 * The GL view is hidden and the native layer is told the surface is lost before the base
	 * onPause and the GL view's own pause. While assets are downloading or installing, the native,
	 * GL, sensor, Marketing and Analytics pause steps are skipped.
	 */
	@Override
	public void onPause()
	{
        Log.d("[MF_LOGD]", "Duke says on Pause");
        MfSound.OnPause();
        if(mGLSurfaceView != null) {
            mGLSurfaceView.setVisibility(View.GONE);
        }
        mbPausedDraw = true;
		Log.d("[MF_LOG_JAVA]","MF Sound Activity onPause.");
		
		gbIsAppPaused = true;
		
		boolean bClearedForStart = true;
		
		if(mbDownloadingAssets || gbInstallingToSDCard)
		{
			bClearedForStart = false;
		}
		
		//Make sure the native has paused
		if(bClearedForStart)
		{
            MyHorseLib.OnSurfaceLost();		
		}
		
		super.onPause();
		IronSource.onPause(this);
		if(bClearedForStart)
		{
			if(mGLSurfaceView != null)
			{
				mGLSurfaceView.onPause();
			}
			// Must be recorded before PauseSensors, which clears mbSensorsRunning.
			mbSensorsShouldResume = mbSensorsRunning;
			PauseSensors();

            Marketing.OnPause();


			Analytics.onPause();
		}

		
		mbHasPaused = true;
		if(gbQuitRequested)
	    {
	    	gNativeInitCalled = false;
	        Log.d("[MF_LOGD]", "Duke System Exit");
	        
	        // gNativeInitCalled is cleared first so the static state reads as uninitialised until
	        // the process is gone.
	        System.exit(0);
	    }	
	}
    
    /**
     * The market handler gets the result first, then the Facebook callback manager; the base class
     * sees it only if neither handled it. Both objects exist only after onInstallComplete.
     */
    @Override
    public void onActivityResult(int request, int response, Intent data) {
    	if (!mMyMarket.handleActivityResult(request, response, data) && !mFacebookInterface.callbackManager.onActivityResult(request, response, data))
    		super.onActivityResult(request, response, data);
    }	
	
	@Override
    public void onStop()
    {
        Log.d("[MF_LOGD]", "Duke says on Stop");
        MfSound.OnPause();
    	Log.d("[MF_LOG_JAVA]","MF Sound Activity onStop.");
        gIsActive = false;
        // Analytics stops before the base onStop and Marketing stops after it.
        Analytics.onStop(this);
		super.onStop();
		Marketing.onStop(this);
		// Cleared so static callbacks and the install handler drop work while stopped (an install
		// failure is still reported). onResume sets it back.
		gGlobalActivity = null;
		if( mbDownloadingAssets ) {
			if (null != mDownloaderClientStub) {
		      // Disconnects the downloader client while stopped; onResume reconnects it while
		      // mbDownloadingAssets is still true.
		      mDownloaderClientStub.disconnect(this);
		    }
        }

    }//End of onStop	
	
	@Override
	public void onDestroy() {
	  // The market exists only after install completion, so it is null-checked before shutdown.
	  if (mMyMarket != null)
	   mMyMarket.OnDestroy();

		Marketing.onDestroy(this);
		Analytics.onDestroy(this);

	  super.onDestroy();
	}
	
    @Override
    protected void onResume()
    {
        Log.d("[MF_LOGD]", "Duke says on Resume");
        final Window window = this.getWindow();
		if(window != null)
		{
			// Flags are added only if onCreate did not already add them.
			if( !gbWindowsFlagsAdded )
			{
	    		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    		gbWindowsFlagsAdded = true;
			}			
			
		}
        
        gbIsAppPaused = false;
		super.onResume();
		IronSource.onResume(this);
		// Restores the static reference that onStop cleared, before any step below depends on it.
		gGlobalActivity = this;
		
        if( mbDownloadingAssets ) {   
        	if (null != mDownloaderClientStub) {
        		mDownloaderClientStub.connect(this);
        	}
        }
                
        // If an install was flagged and the service has stopped without a message reaching this
        // instance, the install counts as finished. mbSuccessfulStartup is set first so DoInstall
        // will not start a second install.
        if(gbInstallingToSDCard)
        {
        	mbSuccessfulStartup = true;
        	
        	if(!MfInstallerService.isServiceRunning(this.getApplicationContext()))
        	{
        		OnInstallComplete();
        		gbInstallingToSDCard = false;
        	}        	
        }
        
        // An exception in any step skips the remaining steps of this block and only prints a line
        // to stderr.
        try
        {
        	if(mbSensorsShouldResume)
        	{
        		StartSensors();
        	}
            
        	if(mGLSurfaceView != null)
        	{
        		mGLSurfaceView.onResume();
        	}
        	if(mMyMarket != null)
        	{
        		mMyMarket.onResume();
        	}
        	Marketing.OnResume();

			Analytics.onResume();

        	// Re-runs SensorData setup with the current activity each time it resumes.
        	SensorData.Init(gGlobalActivity);

        }
        catch(Exception e)
        {
            System.err.println("Fudge");
        }
        
		// The listener exists only after onInstallComplete, hence the null check.
		if (mLocListener != null)
			mLocListener.TestLocationServicesEnabled();
        
		if(mGLSurfaceView != null)
		{
			mGLSurfaceView.setVisibility(View.VISIBLE);
		}

	}//End of onResume	
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// Stores the last reported accuracy and ignores repeated values; nothing else reads it in
		// this method.
		if( accuracy == mLastAccuracy )
		{
			return;
		}
		mLastAccuracy = accuracy;
	}

	private int mLastAccuracy;
	/**
	 * Each event carries one sensor type, so the latest reading of each sensor is kept here. Every
	 * event can then use all three.
	 */
	private float[] mAccel = new float[3];
	private float[] mGyro = new float[3];
	private float[] mMagnet = new float[3];
	/**
	 * Sixteen floats, the 4x4 form that getRotationMatrix accepts.
	 */
	private float[] mRotationMatrix = new float[16];

	@Override
	public void onSensorChanged(SensorEvent event) {

		switch (event.sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			
			
			mMagnet[0] = event.values[0];
			mMagnet[1] = event.values[1];
			mMagnet[2] = event.values[2];
			
			// On a device whose natural rotation is 0 shown in landscape, x and y are swapped into
			// the landscape frame. For example, raw (3, 4, z) becomes (4, -3, z).
			if((getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (mNaturalOrientation == Surface.ROTATION_0)){
				mMagnet[0] = event.values[1];
				mMagnet[1] = -event.values[0];
			}
			
			break;
		case Sensor.TYPE_ACCELEROMETER:

			
			mAccel[0] = event.values[0];
			mAccel[1] = event.values[1];
			mAccel[2] = event.values[2];

			
			int curOrientation = getApplicationContext().getResources().getConfiguration().orientation;
			// Same remap as the magnetometer. Raw acceleration (1, 9.8, 0) becomes (9.8, -1, 0).
			// Portrait on the same device keeps the raw values and only logs.
			if((curOrientation == Configuration.ORIENTATION_LANDSCAPE) && (mNaturalOrientation == Surface.ROTATION_0)){
				mAccel[0] = event.values[1];
				mAccel[1] = -event.values[0];
			}else if ((curOrientation == Configuration.ORIENTATION_PORTRAIT ) && (mNaturalOrientation == Surface.ROTATION_0)){
				Log.e("[MF_LOG_JAVA]","Normal");					
			}
			break;
			
		case Sensor.TYPE_GYROSCOPE:

			mGyro[0] = event.values[0];
			mGyro[1] = event.values[1];
			mGyro[2] = event.values[2];
			// Unlike the other two sensors, the gyroscope remaps for natural rotation 0 or 2
			// (mNaturalOrientation % 2 == 0).
			if((getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (mNaturalOrientation % 2 == 0))
			{
				mGyro[0] = event.values[1];
				mGyro[1] = -event.values[0];
			}
				
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			// Natural rotation 0 or 1: flip unless the display is in its natural rotation
			if(mNaturalOrientation == 0 + mNaturalOrientation % 2)
			{
				
				// Example: natural rotation 0 with the display at rotation 1 negates x and y; at
				// rotation 0 they are kept.
				if(rotation != mNaturalOrientation)
				{
					mGyro[0] *= -1;
					mGyro[1] *= -1;
				}

			}
			// Natural rotation 2 or 3: flip only while the display is in its natural rotation
			else if (mNaturalOrientation == 2 + mNaturalOrientation % 2)
			{
				// Example: natural rotation 2 with the display also at 2 negates x and y; any
				// other rotation keeps them.
				if(rotation == mNaturalOrientation)
				{
					mGyro[0] *= -1;
					mGyro[1] *= -1;
				}
				
			}
			break;
		}	
		
		// Recomputed on every event from the stored accel and magnet values, so a gyroscope event
		// reuses the last readings of the other two.
		SensorManager.getRotationMatrix(mRotationMatrix, null, mAccel, mMagnet);

		
		
		float[] orientation = new float[3];
		SensorManager.getOrientation(mRotationMatrix, orientation);
		// getOrientation returns the azimuth in radians; converted, it lies between -180 and 180
		// degrees.
		float bearing = (float) Math.toDegrees(orientation[0]); // azimuth in degrees
		
		// All five values are pushed on every event, whichever sensor fired.
		SensorData.setAccel(mAccel);
		SensorData.setMagnet(mMagnet);
		SensorData.setGyro(mGyro);
		SensorData.setRotation(mRotationMatrix);
		SensorData.setHeading(bearing);
	}
    
    /**
     * unregisterListener with only the listener removes all three sensors at once.
     */
    public void PauseSensors()
    {
    	if(mbSensorsRunning)
    		mSensorManager.unregisterListener(this);
    	mbSensorsRunning = false;
    }	

	/**
	 * Returns null if called before onCreate has chosen a path.
	 */
	public static String getRootPath()
	{
	    Log.e("[MF_LOG_JAVA]","E getRootPath");
		return gRootPath;		
	}
	
    /**
     * No thread is started: onInstallComplete is posted to the UI thread because it creates views.
     */
    protected void CreateOnCompleteThread()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                onInstallComplete();
            }
        });
    }
	
	/**
	 * Toast must be created on the UI thread; ToastOnMainUI provides that from the failure and
	 * install threads.
	 */
	protected void ToastIt(String msg)
	{
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();		
	}
	
    protected void ToastOnMainUI(final String msg)
    {
        runOnUiThread(new Runnable() {
            public void run() {
				ToastIt(msg);
            }
        });
    }	
    
    protected void ShowSplashOnMainUI()
    {
        runOnUiThread(new Runnable() {
            public void run() {
				CreateSplashScreen();
            }
        });
    }	    
    
    protected void ShowProgressDialogMainUI()
    {
        runOnUiThread(new Runnable() {
            public void run() {
				showDialog(0);//Dialog with the progress bar.
            }
        });
    }

	/**
	 * Runs forever on its own thread. An interrupt is only logged and the loop continues. The
	 * message is re-read on each pass, so the latest setInstallErrorMsg text shows about every 5
	 * seconds.
	 */
	protected void OnFailThread()
	{
		// Keeps showing the install error message every 5 seconds
    	while(true)
    	{
        	try {
    			Thread.sleep(5000);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}    	
        	
        	ToastOnMainUI(getInstallErrorMsg());
    	}
	}	    
	
  /**
   * No thread is started here. The service intent carries the root path, the expansion file path
   * (null when mbDoAPKDownload is false), a title, and a Messenger wrapping mInstallHandler for
   * progress messages.
   */
  public void CreateInstallThread() 
  {
	  Log.w("[MF_LOG_JAVA]","CreateInstallThread.");
	  Intent installService = new Intent(this, MfInstallerService.class);

	  Messenger installMessenger = new Messenger(mInstallHandler);

	  String filePath = null;      
      String fileName = null;
		if(mbDoAPKDownload) 
		{
	      int versionCode = getSoftwareVersion();
	      fileName = Helpers.getExpansionAPKFileName(this, true, versionCode);
	      filePath = Helpers.generateSaveFileName(this, fileName);
	  }
	  installService.putExtra("rootPath", getRootPath());
	  installService.putExtra("assetFileName", filePath);
	  installService.putExtra("installTitle", "My Horse Install");
	  installService.putExtra(MfInstaller.MF_INSTALL_MESSENGER, installMessenger);

	  //Only start the MfInstaller Service if it is not already running.
	  if(!MfInstallerService.isServiceRunning(this.getApplicationContext()))
	  {
		 // startService is skipped when the service is already running, so a new activity instance
		 // does not start a second install.
		 startService(installService);
	  }
	  
	}// End of CreateInstallThread
	  
	@Override
	protected void onNewIntent(Intent intent) {
		// Later getIntent() calls see this intent. A push tapped while the game runs arrives here,
		// so the payload checks of onCreate run on its extras.
		super.onNewIntent(intent);
		setIntent(intent);
		CheckPushNotificationPayload(intent.getExtras());
		CheckMarketPayload(intent.getExtras());
	}

    @Override
	public void onServiceConnected(Messenger m) {
		// The client stub's messenger is handed to the service so download state and progress
		// callbacks reach this activity.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) 
	{	
        String statusText;
		int stringResource;
		// Every state except downloading and completed shows its status text.
		switch (newState) 
		{
			case STATE_IDLE:
			case STATE_FETCHING_URL:
			case STATE_CONNECTING:
			case STATE_PAUSED_NETWORK_UNAVAILABLE:
			case STATE_PAUSED_BY_REQUEST:
			case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			case STATE_PAUSED_WIFI_DISABLED:
			case STATE_PAUSED_NEED_WIFI:
			case STATE_PAUSED_ROAMING:
			case STATE_PAUSED_NETWORK_SETUP_FAILURE:
			case STATE_PAUSED_SDCARD_UNAVAILABLE:
			case STATE_FAILED_UNLICENSED:
			case STATE_FAILED_FETCHING_URL:
			case STATE_FAILED_SDCARD_FULL:
			case STATE_FAILED_CANCELED:
			case STATE_FAILED:
				
				// The status text comes from the downloader's string resources for that state and
				// replaces the dialog message.
				stringResource = Helpers.getDownloaderStringResourceIDFromState(newState);
				statusText = getResources().getString(stringResource);
				mProgress.setMessage(statusText);
				mbSuccessfulStartup = false;
				break;
			// The install runs only now, because onCreate returned early while a download was needed.
			case STATE_COMPLETED:			
				// The download is over: pause, stop and resume treat the game as installing or started.
				mDownloaderClientStub.disconnect(this);
				mbDownloadingAssets = false;
				// With mbSuccessfulStartup cleared by the earlier states, DoInstall proceeds and
				// starts the installer service.
				DoInstall();
				break;
			default:
				break;
		}
		
		// Stored after the switch so onDownloadProgress formats the speed and time text only while
		// the state is downloading.
		mCurrentDownloadState = newState;
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) 
	{
        if(mCurrentDownloadState == STATE_DOWNLOADING)
        {
        	// Milliseconds to whole seconds, then minutes and remainder. For example, 125000 ms
        	// gives 125 s, shown as "2 min, 5 sec remaining".
        	int timeRemaining = (int)(progress.mTimeRemaining / 1000);
        	int minutes = timeRemaining / 60;
        	int seconds = timeRemaining - (minutes * 60);
        	String timeText = String.format("%d min, %d sec remaining", minutes, seconds);
        	
            // Speed is formatted to one decimal place, followed by the time on a new line.
            String speedText = String.format("%.1f kb/s", progress.mCurrentSpeed) + "\n" + timeText;   
            
            mProgress.setMessage("Downloading Assets " + speedText);
        }
        
		// The long byte counts are cast to int for the dialog, which holds them exactly only below
		// Integer.MAX_VALUE.
		SetTotalProgress((int)progress.mOverallTotal);
		UpdateProgress((int)progress.mOverallProgress);        
	}
	
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		// Regaining focus while the dialog is flagged shows dialog 0 again.
		if(mbShowingDialog && hasFocus)
		{
		    showDialog(0);//Dialog with the progress bar.			
		}
	}	
	
   /**
    * Built with the no-argument constructor, so messages from the installer service arrive on the
    * thread that creates the activity. Starting, progress and completion messages are dropped
    * while gGlobalActivity is null.
    */
   private Handler mInstallHandler = new Handler() 
   {
   	
	@Override
	public void handleMessage(Message message) 
	{
		Bundle data = message.getData(); 

		if (data != null) 
		{
			int total = 0;
			
			int totalWrittenCopy = 0;
			int installStatus = data.getInt(MfInstaller.MF_INSTALL_STATUS);
			
			switch (installStatus) 
			{
			case MfInstaller.MF_INSTALL_STARTING:
					if (gGlobalActivity != null) 
					{
						// The total byte count becomes the progress maximum in OnInstallBeginning.
						total = data.getInt(MfInstaller.MF_INSTALL_TOTAL_BYTES);
						gGlobalActivity.OnInstallBeginning(total);
					}
					break;
					
			case MfInstaller.MF_INSTALL_PROGRESS_CHANGED:
					totalWrittenCopy = data.getInt(MfInstaller.MF_INSTALL_BYTES_WRITTEN);
					if (gGlobalActivity != null) 
					{
						gGlobalActivity.OnProgressChanged(totalWrittenCopy);
					}
					break;	
					
			case MfInstaller.MF_INSTALL_FAILED:	
					// Reported on this instance even while stopped, so that onResume does not take
					// the stopped service for a finished install.
					String failedReason = data.getString(MfInstaller.MF_INSTALL_FAIL_REASON);
					OnInstallFailed(failedReason);
					// Cleared so onResume will not mistake the stopped service for a finished
					// install.
					gbInstallingToSDCard = false;
					break;
					
			case MfInstaller.MF_INSTALL_COMPLETE:
					Log.d("MF_LOG", "INSTALL COMPLETE");
					if (gGlobalActivity != null) 
					{
						Log.d("MF_LOG", "null activity");
						// Posts onInstallComplete on this handler's activity, not on
						// gGlobalActivity.
						CreateOnCompleteThread();
						// Cleared so onResume does not run the completion a second time.
						gbInstallingToSDCard = false;
					}
					
					break;
					
			default:
				break;
			}
		}
	}
};


	public void OnInstallBeginning(int total)
	{
		// The dialog, splash and toast are posted to the UI thread. SetTotalProgress runs directly
		// on the handler's thread.
		ShowProgressDialogMainUI();
		ShowSplashOnMainUI();	
        ToastOnMainUI("Installing assets. Please be patient.");        
        SetTotalProgress(total);      	
	}	
	
	
	public void OnProgressChanged(final int totalWrittenCopy)
	{
		// Needs mProgressHandler, which DoInstall creates through SetupInstallProgressBar before
		// the service starts.
		mProgressHandler.post(new Runnable() 
		{
            public void run() {
            	UpdateProgress(totalWrittenCopy);
            }
        });
	}
	
	/**
	 * Public wrapper used by onResume when the service finished while no instance was receiving
	 * messages.
	 */
	public void OnInstallComplete()
	{
		CreateOnCompleteThread();
		
	}
	
	/**
	 * Stores the reason for OnFailThread and starts one more toast thread for each failure
	 * reported.
	 */
	public void OnInstallFailed(String  reason)
	{
		setInstallErrorMsg(reason);		
		CreateFailedInstallThread();	
	}


}
