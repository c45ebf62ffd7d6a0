/*
 * Runs the game's main Android screen and ties its platform services to the native game. onCreate
 * sets up preferences, observers and the game view, then waits for the A/B test setup. Its
 * callback posts createMainGame, permissionIsGranted and hideProgressBar to the main thread, in
 * that order. createMainGame registers billing, asset download, video ads and notifications with
 * an ActivityObservable, which forwards the activity's lifecycle callbacks to them. Native code is
 * reached through GameNativeMsgProcessor codes and the static gameActivity reference, which is set
 * in onCreate and cleared in onDestroy. Unlock state and launch count sit in static fields backed
 * by AsyncPreferences, whose reads return values through callbacks.
 */
package com.quanevo.bfg.placeholder;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;

import com.quanevo.abtests.abtestsClass;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.analytics.AppAnalytics.Events.FirstStartEvent;
import com.quanevo.analytics.AppAnalytics.Events.gdpr.GDPRWindowEvent;
import com.quanevo.bfg.placeholder.AppUpdate.AppUpdateService;
import com.quanevo.bfg.placeholder.UI.MoreGamesFragment;
import com.quanevo.bfg.placeholder.UI.RateDialogFactory;
import com.quanevo.bfg.placeholder.UI.TryAnotherGames;
import com.quanevo.bfg.placeholder.billing.ActivityObservable;
import com.quanevo.bfg.placeholder.billing.BillingService;
import com.quanevo.bfg.placeholder.billing.StoreItem;
import com.quanevo.bfg.placeholder.network.NetworkManager;
import com.quanevo.bfg.placeholder.notifications.NotificationsScheduler;
import com.quanevo.bfg.placeholder.resources.GameAssetsManager;
import com.quanevo.bfg.placeholder.server.RequestToServer;
import com.quanevo.bfg.placeholder.support.ZohoDesk.ZohoDeskManager;
import com.quanevo.bfg.placeholder.videoAds.VideoAdsManager;
import com.quanevo.cc5.R;
import com.quanevo.common.NativeLibLoadListener;
import com.quanevo.common.NativeLibLoader;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.ump.ConsentInformation;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GameActivity extends FragmentActivity {

    private static final int REQUEST_CODE_UPDATE = 404;

    private static final int PERMISSION_REQUEST_CODE = 1;

    protected VideoAdsManager m_VideoAdsManager;

    public GameView mView;

    protected ViewGroup mLayout;

    protected GameAssetsManager gameAssetsManager;

    private FragmentManager fragmentManager;
    private FragmentContainerView m_moreGamesFrag;
    /**
     * Used both as the preferences key for the persisted launch count and as the argument key in
     * the bundle given to MoreGamesFragment.
     */
    public static final String m_StartCountID = "startcount";
    /**
     * Static, so it outlives a recreated activity within the same process. Once
     * runGameAfterMoreGamesIsShown sets it, onGameResourcesReady no longer adds the more-games
     * fragment.
     */
    public static boolean m_bIsMoregamesShown = false;
    private ImageView m_loadingScreenView;

    /**
     * Also registered as an observer in onCreate, so it receives lifecycle events alongside its
     * role of committing the fragment transaction in onGameResourcesReady.
     */
    private DeferredFragmentTransactionManager deferredFragmentManager;

    /**
     * The constants are ordered on purpose: nativeCheckPurchase compares states with "<", so a
     * higher value must mean a fuller unlock.
     */
    class GameUnlockState
    {
        public static final int NONE = 0;
        public static final int PLAY_WITH_ADS = 1;
        public static final int COLLECTORS_EDITION = 2;
        public static final int DELUXE_EDITION = 3;
    };

    private RelativeLayout progressBarLayout;

    private AppUpdateService inAppUpdateService;

    public AppUpdateService getUpdateManager() {
        return inAppUpdateService;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    protected static GameActivity gameActivity;
    public static GameActivity getGameActivity(){return gameActivity;}
    private static final String LOG_TAG = "GameActivity";

    protected ActivityObservable		m_Observable;

    protected BillingService            m_BillingService;

    public static final String      m_IsMoreGamesCacheReady = "IsMoreGamesCacheReady";
    public static final String      m_MoreGamesUpdated_at = "MoreGamesUpdated_at";

    /**
     * Ignores every message it receives.
     */
    protected static class CommandHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            return;
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the constructing thread, which is
     * the thread that creates the activity.
     */
    Handler commandHandler = new CommandHandler();

    /**
     * Written by the consent callbacks and read later on the UI thread by the delayed task in
     * initializeMobileAdsSdk. Stays UNKNOWN until a consent callback succeeds.
     */
    private int consentStatus = ConsentInformation.ConsentStatus.UNKNOWN;

    private Object lock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreate");
        // m_SharedPreferences and m_rateManager are static and rebuilt on every onCreate.
        // StartCount and all preference reads in this class go through this instance.
        m_SaveBundle = savedInstanceState;
        m_SharedPreferences = new AsyncPreferences(this, null, 0);
        m_rateManager = new RateManager(m_SharedPreferences);
        super.onCreate(savedInstanceState);

        // Assigned before AppUpdateService is built on the next lines, because that call passes
        // getGameActivity() and would otherwise get null or a stale activity.
        gameActivity = this;

        setContentView(R.layout.main_activity);

        // The literal always contains "google", so the update service is always created here.
        // onStart, onResume, onDestroy and onActivityResult call it without a null check and rely
        // on this.
        if("googleFreeToPlay".contains("google")) {
            inAppUpdateService = new AppUpdateService(this.getApplication(), getGameActivity());
            if(inAppUpdateService.isUpdateAvaliable()) {
                inAppUpdateService.startUpdate();
            }
        }

        progressBarLayout = findViewById(R.id.progressBar);

        // The progress bar stays visible until hideProgressBar runs after createMainGame and
        // permissionIsGranted.
        showProgressBar();

        fragmentManager = getSupportFragmentManager();

        m_loadingScreenView = findViewById(R.id.loadingScreen);

        mNetworkManager = new NetworkManager(this);

        m_moreGamesFrag = findViewById(R.id.moreGamesFrag);

        mView = findViewById(R.id.glSurfaceView);

        m_Observable = new ActivityObservable(this);
        // The preferences object is registered before the deferred fragment manager and before
        // every observer added in createMainGame.
        m_Observable.addObserver(m_SharedPreferences);
        m_GameNativeMsgProcessor = new GameNativeMsgProcessor();
        mPermissions = new Permission(this);

        deferredFragmentManager = new DeferredFragmentTransactionManager(fragmentManager);
        m_Observable.addObserver(deferredFragmentManager);
        checkPermissionForNotifications();

        // From API 28 on, the window may draw into the display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // The processor is handed to the view before createMainGame runs, so messages pushed by
        // loadUnlockState and the purchase paths have a receiver.
        mView.SetGameNativeMsgProcessor(m_GameNativeMsgProcessor);
        mLayout = findViewById(R.id.mLayout);

        if("googleFreeToPlay".contains("google")){

            // The advertising ID is fetched on its own single-thread executor. Calling shutdown
            // right after submitting still lets the queued task finish, and then the thread ends.
            GetGAIDTask gaidTask = new GetGAIDTask();
            ExecutorService gaidExecutor = Executors.newSingleThreadExecutor();
            gaidTask.executeOnExecutor(gaidExecutor);
            gaidExecutor.shutdown();

            // Game creation waits for the A/B test setup. Posting to the main looper makes
            // createMainGame and the steps after it run on the UI thread, whatever thread the
            // setup callback arrives on.
            abtestsClass.staticFields.initClass(this, () -> {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    createMainGame();
                    permissionIsGranted();
                    hideProgressBar();
                }, 0);
                return null;
            });

        } else {
            createMainGame();
            permissionIsGranted();
            hideProgressBar();
        }
    }

    private static final int REQUEST_READ_WRITE = 200;

    /**
     * Ends the more-games step: hides the container, tells the view, and removes the fragment if
     * one is attached. The static flag keeps onGameResourcesReady from showing the fragment again.
     */
    public void runGameAfterMoreGamesIsShown(){
        m_bIsMoregamesShown = true;
        m_moreGamesFrag.setVisibility(View.GONE);
        mView.setMoreGamesShownFlag();
        Fragment setupFrag = fragmentManager.findFragmentById(m_moreGamesFrag.getId());
        if (setupFrag != null)
            fragmentManager.beginTransaction().remove(setupFrag).commit();
    }

    /**
     * Order matters here. Every observer is added before m_Observable.onCreate, so each one gets
     * the create event. gameAssetsManager must exist before permissionIsGranted calls startProcess
     * on it.
     */
    void createMainGame() {
        m_RateDialogFactory = new RateDialogFactory();
        RequestConsent();

        m_BillingService = new BillingService(this);
        m_Observable.addObserver(m_BillingService);

        gameAssetsManager = new GameAssetsManager(this);

        // Each asset callback forwards to GameCoreLib. On full completion the download UI closes
        // first, then onGameResourcesReady runs, then the native side is notified.
        gameAssetsManager.setOnDownloadStartListener(() -> {
            GameCoreLib.callOnAssetsDownloadStart();
            return null;
        });

        gameAssetsManager.setOnAllAssetsDownloadCompleteListener(() -> {
            closeAssetDownLoadUI();
            onGameResourcesReady();
            GameCoreLib.callOnAssetsDownloadComplete();
            return null;
        });

        gameAssetsManager.setOnOneAssetDownloadCompleteListener(() -> {
            GameCoreLib.callOnOneAssetsDownloadComplete();
            return null;
        });

        gameAssetsManager.setOnDownloadCanceledListener(() -> {
            closeAssetDownLoadUI();
            return null;
        });

        gameAssetsManager.setOnDownloadFailedListener(() -> {
            closeAssetDownLoadUI();
            return null;
        });

        gameAssetsManager.setOnDownloadSkippedListener(() -> {
            return null;
        });

        m_Observable.addObserver(gameAssetsManager);

        m_VideoAdsManager = new VideoAdsManager();
        m_Observable.addObserver(m_VideoAdsManager);

        m_Observable.addObserver(new NotificationsScheduler());

        // Delivers the create event to the observers registered so far. An observer added after
        // this call would miss it.
        m_Observable.onCreate();

        loadUnlockState();

        // The first fetch in a process raises the persisted launch count by one. A value of 1
        // therefore means the very first launch, and the first-start event is sent only then.
        StartCount.fetch(i -> {
            if(i == 1) {
                new FirstStartEvent(GameActivity.getGameActivity(), GameActivity.this.getAppVersionCode(),
                        GameActivity.this.getAppVersionName())
                        .sendEvent();
            }
        });
    }

    /**
     * Notification permission is requested only on API 33 and later. The grant and denial
     * callbacks take no action.
     */
    private void checkPermissionForNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mPermissions.getPermission(android.Manifest.permission.POST_NOTIFICATIONS, new PermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                }

                @Override
                public boolean onPermissionPreviouslyDenied(String permission) {
                    return false;
                }

                @Override
                public boolean onPermissionDisabled(String permission) {
                    return false;
                }
            });
        }
    }

    public final String TAG = getClass().getSimpleName();
    /**
     * On success, stores the status and starts the ads SDK only when consent is not REQUIRED and
     * ads may be requested. On failure, sends a GDPR error event. Showing the form is left to
     * showConsentFormIfAvailable.
     */
    private void RequestConsent() {

        ConsentManager.Companion.getInstance(getApplicationContext())
                .requestConsent(this, (consentError, consentInformation) -> {
                    if (consentError == null) {
                        Log.d(TAG, "Consent info updated successfully.");
                        consentStatus = consentInformation.getConsentStatus();

                        if (consentStatus != ConsentInformation.ConsentStatus.REQUIRED && consentInformation.canRequestAds()) {
                            initializeMobileAdsSdk();
                        }

                    } else {
                        Log.w(TAG, String.format("%s : %s", consentError.getErrorCode(), consentError.getMessage()));
                        GDPRWindowEvent gdprWindowEvent = new GDPRWindowEvent("window_GDPR_error", this);
                        gdprWindowEvent.sendEvent();
                    }

                    return null;
                });
    }

    /**
     * After the form closes: OBTAINED enables DMA with true and sends the EU event; NOT_REQUIRED
     * enables it with false and sends no event; any other status sends the not-showing event. The
     * ads SDK then starts if ads may be requested. Repeat calls are absorbed by the guard in
     * initializeMobileAdsSdk.
     */
    public void showConsentFormIfAvailable() {
        ConsentManager.Companion.getInstance(getApplicationContext())
                .showConsentFormIfAvailable(this,
                        (consentInformation) -> {
                            consentStatus = consentInformation.getConsentStatus();
                            Log.d(TAG, "GDPR status after form dismissal: " + consentStatus);
                            if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                                App.getApp().initDMASystem(true);

                                GDPRWindowEvent gdprWindowEvent = new GDPRWindowEvent("window_GDPR_EU", this);
                                gdprWindowEvent.sendEvent();
                            } else if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                                App.getApp().initDMASystem(false);
                            } else {
                                GDPRWindowEvent gdprWindowEvent = new GDPRWindowEvent("window_GDPR_not_showing", this);
                                gdprWindowEvent.sendEvent();
                            }

                            if (consentInformation.canRequestAds()) {
                                initializeMobileAdsSdk();
                            }
                            return null;
                        },
                        (error) -> {
                            if (error != null) {
                                Log.w(TAG, "Error showing consent form: " + error);
                                GDPRWindowEvent gdprWindowEvent = new GDPRWindowEvent("window_GDPR_error", this);
                                gdprWindowEvent.sendEvent();
                            }
                            return null;
                        }
                );
    }
    /**
     * getAndSet lets only the first caller through, even when both the consent request and the
     * form dismissal reach initializeMobileAdsSdk.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    public String getGameName(){
        return "Mystery of Myth";
    }

    // Runs only once; reports the consent result after a 10 second delay.
    private void initializeMobileAdsSdk() {

        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        // isGoogleStore always returns true. The ads SDK is initialized on a new thread, and its
        // completion listener does nothing.
        if(isGoogleStore()) {
            // Initialize the Google Mobile Ads SDK.
            new Thread(() -> {
                MobileAds.initialize(this, initializationStatus -> {
                });
            }).start();
        }

        mView.onAnalyticsReady();
        Runnable runnable = () -> {
            try {
                // The status is read only after the sleep, on the UI thread, so a form dismissed
                // within the delay is reflected. Statuses other than NOT_REQUIRED and OBTAINED
                // send no event.
                Thread.sleep(10000);

                runOnUiThread(() -> {
                    if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                        GDPRWindowEvent gdprWindowEvent = new GDPRWindowEvent("agreed_GDPR", this);
                        gdprWindowEvent.sendEvent();
                    } else if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                        GDPRWindowEvent gdprWindowEvent = new GDPRWindowEvent("agreed_GDPR_EU", this);
                        gdprWindowEvent.sendEvent();
                    }

                });

            } catch (InterruptedException e) {
                // An interrupted sleep skips both agreement events.
                Log.e(TAG, "Error sending events agreed_GDPR(EU)");
            }
        };
        Thread thread_gdpr = new Thread(runnable);
        thread_gdpr.start();

    }

    public void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);

    }

    public void hideProgressBar() {
        progressBarLayout.setVisibility(View.GONE);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. It shows the toast on the
     * static activity reference rather than on this instance.
     */
    public void ShowToast(String s, int length){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(GameActivity.getGameActivity(), s, length);
                toast.show();
            }
        });

    }

    public BillingService getBillingService(){return m_BillingService;}

    public VideoAdsManager getVideoAdsManager(){return m_VideoAdsManager;}

    public String getAppVersionCode() {return String.valueOf(2381);}

    public String getAppVersionName() {return "2.1.381";}

    /**
     * Reads the stored flag first and writes only when the new value differs, which avoids a write
     * when the flag is unchanged.
     */
    public void setIsMoreGamesCacheReady(boolean isReady)
    {
        m_SharedPreferences.getBoolean(m_IsMoreGamesCacheReady, false, false, currentIsReady -> {
            if(isReady != currentIsReady)
            {
                m_SharedPreferences.putBoolean(m_IsMoreGamesCacheReady, isReady);
            }
            return null;
        });
    }

    /**
     * Resolves the default home-screen activity and returns text like "pkg; versionName: 5.1;
     * versionCode: 51". If the package lookup fails, it returns a message beginning with "; "
     * instead.
     */
    public String getLauncherName()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        String vendor = resolveInfo.activityInfo.packageName;

        String versionCode = "No VersionCode";
        String versionName = "No VersionName";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, 0);
            versionCode = Integer.toString(packageInfo.versionCode);
            packageInfo = getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            return "; exception was thrown during getPackageInfo from Launcher: " + e.getMessage();
        }

        return vendor + "; versionName: " + versionName + "; versionCode: " + versionCode;
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public void deUnlockGame(){

        String[] gameId = {getPackageName() + ".unlock",
                getPackageName() + ".deluxe",
                getPackageName() + ".dop"
        };

        for(int i = 0; i < gameId.length ; i++) {
            m_SharedPreferences.putInt(gameId[i], GameUnlockState.NONE);
        }

        for(int i = 0; i < gameId.length ; i++) {
            m_BillingService.consume(gameId[i]);
        }

        m_nUnlockState = GameUnlockState.NONE;
    }

    public void unlockGame(String gameId){

        // Starts a billing purchase with an empty payload. The result comes back through
        // nativeCheckPurchase.
        m_BillingService.purchase(gameId, "");
    }

    /**
     * A null id array sends a single 6000 message with state 11 and an empty id. Otherwise each id
     * gets its own 6000 message with the mapped state. Example: code 0 and ids [pkg.unlock] with
     * state NONE raise the state to COLLECTORS_EDITION, persist it, and add one to the purchase
     * count.
     */
    public void nativeCheckPurchase(int billingResponseCode, String[] gameId) {
        if(gameId == null) {
            getGameActivity().m_GameNativeMsgProcessor.pushMessage(6000, String.valueOf(11), "");
            return;
        }

        for (int iIndex = 0; iIndex < gameId.length; iIndex++) {
            // 0 is the successful billing response code
            if(billingResponseCode == 0) {
                // The count is raised once per id in the array, so a successful response with
                // three ids adds three.
                m_SharedPreferences.getInt(m_PurchaseCount, 0, false, currentCount -> {
                    int iNewCount = currentCount + 1;
                    m_SharedPreferences.putInt(m_PurchaseCount, iNewCount);
                    return null;
                });
            }

            String strId = gameId[iIndex];
            int iState = GameNativeMsgProcessor.IAPPurchaseState.FromInAppBillingResponceCodeToAPPurchaseState(billingResponseCode);

            try {
                String defaultGameId = getPackageName() + ".unlock";
                // Only a successful ".unlock" purchase raises the state, and only upward: an
                // existing DELUXE_EDITION is never lowered to COLLECTORS_EDITION.
                if (billingResponseCode == 0 && strId.equals(defaultGameId) && m_nUnlockState < GameUnlockState.COLLECTORS_EDITION) {

                    m_nUnlockState = GameUnlockState.COLLECTORS_EDITION;
                    m_SharedPreferences.putInt(defaultGameId, GameUnlockState.COLLECTORS_EDITION);
                }

                m_GameNativeMsgProcessor.pushMessage(6000, String.valueOf(iState), strId);

            } catch (Exception e) {
                e.printStackTrace();

                m_GameNativeMsgProcessor.pushMessage(6000, String.valueOf(11), "");
            }

        }
    }

    /**
     * Reads the ".unlock" key, defaulting to NONE. Code 1000 is sent to native only when the
     * stored state is above zero, but the in-memory state is updated in every case.
     */
    public void loadUnlockState() {

        String gameId = getPackageName() + ".unlock";
        m_SharedPreferences.getInt(gameId, GameUnlockState.NONE, true, currentState -> {
            if(currentState > 0) {
                m_GameNativeMsgProcessor.pushMessage(1000, String.valueOf(currentState));
            }

            m_nUnlockState = currentState;
            return null;
        });
    }

    /**
     * Updates the static state at once. The preference is written with putIntAndCommit rather than
     * the plain putInt used elsewhere.
     */
    public void saveUnlockState(int unlockState){

        String gameId = getPackageName() + ".unlock";
        m_nUnlockState = unlockState;
        m_SharedPreferences.putIntAndCommit(gameId, unlockState);
    }

    //Ratings Block
    public boolean isAppRated(){
        return m_rateManager.isAppRated();
    }

    /**
     * Does nothing once the rate manager reports the app as rated.
     */
    public void rateDialog(){
        if(isAppRated())
            return;

        m_RateDialogFactory.StartRateDialogActivity();
    }

    /**
     * The constant comparison always selects the Google resources. The in-app store link is tried
     * first; if no activity can open it, the web store link is opened instead.
     */
    public void rateApp() {
        final String googlePlayStore = "GOOGLE_PLAY";
        int rateGameUrlId;
        int rateGameInAppUrlId;
        if(googlePlayStore.equals("GOOGLE_PLAY")) {
            rateGameInAppUrlId = R.string.rate_game_inapp_url_google;
            rateGameUrlId = R.string.rate_game_url_google;
        } else {
            rateGameInAppUrlId = R.string.rate_game_inapp_url_amazon;
            rateGameUrlId = R.string.rate_game_url_amazon;
        }

        // store id
        try {
            Intent browserIntent = openIntentForUrl(getResources().getString(rateGameInAppUrlId));
            safedk_GameActivity_startActivity(this, browserIntent);
        } catch (ActivityNotFoundException e) {
            // market url
            Intent browserIntent = openIntentForUrl(getResources().getString(rateGameUrlId));
            safedk_GameActivity_startActivity(this, browserIntent);
        }

    }

    @NonNull
    private Intent openIntentForUrl(String url) {
        // Formatting with "%s" leaves the URL unchanged. NO_HISTORY keeps the viewer out of the
        // back stack, and MULTIPLE_TASK with NEW_DOCUMENT opens it in its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s", url)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }
    ///////////////////////////////////////

    public void showPage(String url) {

        Intent browserIntent = openIntentForUrl(url);
        safedk_GameActivity_startActivity(this, browserIntent);

    }

    /**
     * Tags 1 to 3 open a fixed URL and return it. Tag 4 launches TryAnotherGames and also shows
     * the more-games fragment. Tag 5 shows only the fragment. Every other tag returns an empty
     * string and does nothing.
     */
    public String acceptAdsOffer(int bannerTag) {

        switch (bannerTag) {
            case 1:
                final String DOMINI_GAMES = "https://app.adjust.com/ADJUST_TRACKER?campaign=test&creative=trailer";
                showPage(DOMINI_GAMES);
                return DOMINI_GAMES;
            case 2:
                final String REQUIEM = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
                showPage(REQUIEM);
                return REQUIEM;
            case 3:
                final String MIRABELLA = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
                showPage(MIRABELLA);
                return MIRABELLA;
            case 4:
                showAnotherGames();
                // falls through
            case 5:
                showMoreGamesFragment();
                return "";
            default:
                return "";

        }
    }

    public void showMoreGames(String url){
        try {
            // The first comparison always matches, giving the Google URL. The second never
            // matches, so id keeps that value.
            int id = "GOOGLE_PLAY".equals("GOOGLE_PLAY") ? R.string.more_games_url_google : 0;
            id = "GOOGLE_PLAY".equals("AMAZON_APPSTORE") ? R.string.more_games_url_amazon : id;
            Intent browserIntent = openIntentForUrl(getResources().getString(id));
            safedk_GameActivity_startActivity(this, browserIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Posted to the UI thread so callers on other threads can trigger it.
     */
    void showAnotherGames(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(GameActivity.this, TryAnotherGames.class);
                safedk_GameActivity_startActivity(GameActivity.this, intent);
            }
        });

    }

    /**
     * Replaces whatever sits in the container with a new fragment, then makes the container
     * visible. Both steps run on the UI thread.
     */
    void showMoreGamesFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Create a new Fragment to be placed in the activity layout
                MoreGamesFragment moreGamesFragment = new MoreGamesFragment();

                getSupportFragmentManager().beginTransaction()
                        .replace(m_moreGamesFrag.getId(), moreGamesFragment).commit();

                m_moreGamesFrag.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showZohodesk() {
        // Opens the support desk with an empty JSON object and the documents path, with a trailing
        // slash added.
        ZohoDeskManager.show("{}", JProxy.getDocumentsPath() + "/");
    }

    /**
     * Scans the public VERSION_CODES constants by reflection and takes the name whose value equals
     * SDK_INT. On API 33 this returns "[Android. Version: TIRAMISU]". If several names match, the
     * last one in field order wins; if none match, "UNKNOWN" is used.
     */
    public String getVersionOS() {
        Field[] fields = Build.VERSION_CODES.class.getFields();
        String osName = "UNKNOWN";

        for (Field field : fields){
            try {
                int fieldValue = field.getInt(Build.VERSION_CODES.class);
                if(fieldValue == Build.VERSION.SDK_INT) {
                    osName = field.getName();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return String.format("[Android. Version: %s]",  osName);
    }

    public void showDominiAppPage(String url){

        final String googlePlayStore = "GOOGLE_PLAY";
        int launchGameUrlId;

        // The constant comparison always picks the Google URL. A missing handler is ignored
        // silently.
        if(googlePlayStore.equals("GOOGLE_PLAY")) {
            launchGameUrlId = R.string.more_games_app_url_google;
        } else {
            launchGameUrlId = R.string.more_games_app_url_amazon;
        }

        // store id
        try {
            Intent browserIntent = openIntentForUrl(getResources().getString(launchGameUrlId));
            safedk_GameActivity_startActivity(this, browserIntent);
        } catch (ActivityNotFoundException e) {}
    }

    public void sendMail(String supportEmail){
        // The message/rfc822 type narrows the chooser to mail apps. Subject and body start empty.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        safedk_GameActivity_startActivity(this, Intent.createChooser(emailIntent, "Send mail..."));
    }

    public void checkAssets()
    {
        // gameAssetsManager is built only in createMainGame, which runs after the A/B test setup,
        // so an earlier call does nothing.
        if(gameAssetsManager != null)
        {
            gameAssetsManager.checkAssets(true);
        }
    }

    public void closeAssetDownLoadUI() {

    }

    public void showAssetDownLoadUI() {

    }

    ////////////////////////////////////////////////////////////////////////////////////////
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // The view learns about focus changes after the framework has handled them.
        mView.onFocusChanged(hasFocus);
    }

    public ViewGroup getLayout() {
        return mLayout;
    }

    protected void onStart() {
        // Network monitoring started here is stopped in onStop, keeping the two paired across
        // visible periods.
        super.onStart();

        if("googleFreeToPlay".contains("google")) {
            inAppUpdateService.onStart();
        }

        m_Observable.onStart();

        mNetworkManager.startMonitoring();
    }

    protected void onPause() {
        super.onPause();

        // The GL view is paused before the observers and analytics are told.
        mView.onPause();

        m_Observable.onPause();

        AnalyticsWrapper.onPause(this);
    }

    protected void onResume() {
        super.onResume();

        mView.onResume();

        m_Observable.onResume();

        AnalyticsWrapper.onResume(this);

        if("googleFreeToPlay".contains("google")) {
            inAppUpdateService.onResume();
        }
    }

    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        m_Observable.onNewIntent(intent);
    }

    protected void onStop() {
        super.onStop();

        m_Observable.onStop();

        mNetworkManager.stopMonitoring();
    }

    protected void onDestroy() {
        // Clearing the static reference makes getGameActivity() return null afterwards. The
        // consent manager's shared instance is shut down together with the activity.
        super.onDestroy();

        m_Observable.onDestroy();

        AnalyticsWrapper.shutdown(this);

        if("googleFreeToPlay".contains("google")) {
            inAppUpdateService.onDestroy();
        }

        ConsentManager.Companion.shutdown();
        gameActivity = null;
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so the activity does not finish here. Code 1001 hands
        // the decision to the native game instead.
        openQuitDialog();

        m_Observable.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed. Every other key goes to the game's input processor and then on
        // to default handling, which is how back presses reach onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            mView.m_GameInputProcessor.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            mView.m_GameInputProcessor.onKeyUp(keyCode, event);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The update service sees the result before the observers do.
        super.onActivityResult(requestCode, resultCode, data);
        if("googleFreeToPlay".contains("google")) {
            inAppUpdateService.onActivityResult(requestCode, resultCode, data);
        }

        m_Observable.onActivityResult(requestCode, resultCode, data);
    }

    private void openQuitDialog()
    {
        m_GameNativeMsgProcessor.pushMessage(1001);
    }

    private void openApplicationSettings() {
        // Opens the system settings page for this package, using request code 1.
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
                safedk_GameActivity_startActivityForResult(this, appSettingsIntent, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // All permission results go to the Permission helper, which holds the callbacks registered
        // through getPermission.
        mPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public GameNativeMsgProcessor	m_GameNativeMsgProcessor;
    public Bundle					    m_SaveBundle;
    /**
     * Static fields shared with StartCount and the purchase code; they are replaced each time
     * onCreate runs.
     */
    public static RateManager						            m_rateManager;
    public static AsyncPreferences		m_SharedPreferences;
    private RateDialogFactory 				            m_RateDialogFactory;
    public Permission mPermissions;

    /**
     * Kept in memory so unlock checks avoid a preference read. It is restored by loadUnlockState
     * and raised by nativeCheckPurchase.
     */
    public static int                                    m_nUnlockState = GameUnlockState.NONE;
    /**
     * Preference key for the number of successful purchases counted in nativeCheckPurchase.
     */
    public static final String                          m_PurchaseCount = "purchase_count";
    //////////////////////////////////////////////////////////////////////
    /////// 					Game resources           				//////
    public void permissionIsGranted() {

        gameAssetsManager.startProcess();
        mView.onViewPermissionReady();

        ///////////////////////////////////////////////////////////
        NativeLibLoader.INSTANCE.runOnLibraryReady(new NativeLibLoadListener() {
            @Override
            public void onLibraryLoaded() {
                GameCoreLib.initAndroid();
                onGameResourcesReady();

                mNetworkManager.init();
            }

            @Override
            public void onLibraryError(@NonNull UnsatisfiedLinkError error) {}
        });
    }

    /**
     * Ends the process at once, so no further lifecycle callbacks such as onDestroy run.
     */
    public void ExitGame() {
        try {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        } catch (Exception e)  {
            e.printStackTrace();
        }
    }

    /**
     * Can run more than once, from the native-library callback and from asset completion.
     * StartCount's cache keeps the launch count from rising twice. setGameResourcesReady(true) is
     * called right away, without waiting for the fetch callback.
     */
    public void onGameResourcesReady() {

        mView.setVisibility(View.VISIBLE);

        if(!m_bIsMoregamesShown){

            StartCount.fetch(iStartCount ->{

                // From the second launch on, the fragment receives the count; on the third launch
                // it gets startcount 3. On the first launch the more-games step is skipped and
                // marked as shown.
                if(iStartCount > 1){

                    deferredFragmentManager.commit(transaction -> {

                        Fragment setupFrag = new MoreGamesFragment();
                        Bundle extraBundle = new Bundle();
                        extraBundle.putInt(m_StartCountID, iStartCount);
                        setupFrag.setArguments(extraBundle);

                        transaction.replace(m_moreGamesFrag.getId(), setupFrag);

                        return null;
                    }, () -> {
                        m_moreGamesFrag.setVisibility(View.VISIBLE);
                        return null;
                    });
                }
                else
                {
                    runGameAfterMoreGamesIsShown();
                }
            });
        }
        else {
            mView.setMoreGamesShownFlag();
        }

        mView.setGameResourcesReady(true);
    }

    /**
     * Marks resources not ready in the view before the download UI is shown.
     */
    public void onGameResourcesNotReady() {
        mView.setGameResourcesReady(false);
        showAssetDownLoadUI();
    }

    /**
     * Returns an empty string until createMainGame has built the asset manager.
     */
    public String getExternalResourcesPathMainObb() {
        if(gameAssetsManager != null)
            return gameAssetsManager.getExternalResourcesPathMainObb();
        else return "";
    }


    /**
     * Logs the call, returns silently for a null intent, and otherwise starts the activity for a
     * result.
     */
    public static void safedk_GameActivity_startActivityForResult(com.quanevo.bfg.placeholder.GameActivity thisActivity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quanevo/bfg/placeholder/GameActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null){
            return;
        }
        thisActivity.startActivityForResult(intent, requestCode);
    }


    /**
     * Same wrapper pattern, without a result: logs the call, skips a null intent, otherwise starts
     * the activity.
     */
    public static void safedk_GameActivity_startActivity(com.quanevo.bfg.placeholder.GameActivity thisActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quanevo/bfg/placeholder/GameActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null){
            return;
        }
        thisActivity.startActivity(intent);
    }

    /**
     * For each signing certificate of the named package, logs a Base64 digest computed with "SHA",
     * which is SHA-1 in the standard Java providers. Lookup and algorithm errors are only printed.
     */
    private void printKeyHash() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo("com.quanevo.mt6", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d(TAG, "KeyHash: " + keyhash);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public void showLoadingScreen() {
        // Posted to the UI thread because view visibility must change there.
        runOnUiThread(()->{
            m_loadingScreenView.setVisibility(View.VISIBLE);
        });
    }

    public void removeLoadingScreen() {
        runOnUiThread(()->{
            m_loadingScreenView.setVisibility(View.GONE);
        });
    }

    /**
     * The payload must be JSON with string fields ProductName, ProductDesc, Price and
     * CurrencySymbol. If any is missing or unreadable, the method returns without starting a
     * purchase. The completion callback forwards the token and order id.
     */
    public void purchaseInGameStoreItem(String sku, String payload) {
        String productName;
        String productDesc;
        String price;
        String currencySymbol;

        try {
            JSONObject itemDetails = new JSONObject(payload);
            productName = itemDetails.getString("ProductName");
            productDesc = itemDetails.getString("ProductDesc");
            price = itemDetails.getString("Price");
            currencySymbol = itemDetails.getString("CurrencySymbol");
        } catch (Exception e) {
            return;
        }

        StoreItem item = new StoreItem(sku, productName, productDesc, price, currencySymbol);
        m_BillingService.purchaseInGameStoreItem(item, payload, (purchaseToken, purchaseOrderID) -> {
            onPurchaseInGameStoreItemComplete(item, purchaseToken, purchaseOrderID);
            return null;
        });
    }

    public void restorePurchasesFromNative() {
        // Billing exists only after createMainGame, so an earlier restore request is ignored.
        if (m_BillingService != null)
            m_BillingService.getPurchases();
    }

    public void onPurchaseInGameStoreItemComplete(StoreItem item, String purchaseTransactionID, String purchaseOrderID) {
        // Code 6000 with state 10 reports the completed purchase to native, using the transaction
        // id.
        m_GameNativeMsgProcessor.pushMessage(6000, String.valueOf(10), purchaseTransactionID);

        // Revenue is reported in RUB only when the billing service's exclusion check returns false
        // for this item.
        if(!m_BillingService.isNotForYooKassa(item)) {
            // Keeps digits and the decimal mark: "1 299,50 ₽" becomes "1299.50" and parses to 1299.5.
            String priceWithZeroes = item.getPrice().replaceAll("[^\\d.,]", "").replace(',', '.');
            AnalyticsWrapper.sendCustomRevenue(GameActivity.getGameActivity(), "in_app_yookassa", purchaseTransactionID, Double.parseDouble(priceWithZeroes), "RUB", item.getProductName(), purchaseOrderID);
        }
    }

    /**
     * Caches the launch count for the whole process, with -1 meaning not loaded yet. The first
     * fetch reads the stored value, caches it plus one, writes it back, and passes it on: a stored
     * 2 becomes 3. Later fetches return 3 without touching preferences.
     */
    static class StartCount {

        private final static int emptyInt = -1;
        private final static AtomicInteger m_nStartCount = new AtomicInteger(StartCount.emptyInt);

        public static void fetch(IntConsumer callback) {
            if (m_nStartCount.get() != StartCount.emptyInt) {
                callback.accept(m_nStartCount.get());
            }
            else {
                m_SharedPreferences.getInt(
                        m_StartCountID,
                        0,
                        true,
                        iStartCount -> {
                            // compareAndSet lets only the first completed read set the value. A
                            // second early fetch gets the same number, so the count rises once per
                            // process.
                            m_nStartCount.compareAndSet(StartCount.emptyInt, iStartCount + 1);
                            int iStartCountAfterUpdate = m_nStartCount.get();
                            m_SharedPreferences.putInt(
                                    m_StartCountID,
                                    iStartCountAfterUpdate
                            );
                            callback.accept(iStartCountAfterUpdate);
                            return null;
                        }
                );
            }
        }

        public interface IntConsumer {
            void accept(int value);
        }

    }

    /**
     * The literal always contains "GOOGLE", so this always returns true.
     */
    public boolean isGoogleStore () {
        return "GOOGLE_PLAY".contains("GOOGLE");
    }

    /**
     * Assigned in onCreate; onStart, onStop and the native-library callback use it after that.
     */
    private NetworkManager mNetworkManager = null;

    /**
     * Gets the advertising ID off the main thread and, in onPostExecute on the UI thread, reports
     * it to the server.
     */
    public class GetGAIDTask extends AsyncTask<String, Integer, String> {

        /**
         * Returns "ERROR" when ad tracking is limited. Returns "false" when any of the caught
         * exceptions left the info null. Otherwise returns the advertising ID.
         */
        protected String getForGoogle(){
            AdvertisingIdClient.Info advertisingInfo = null;
            try {
                advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(GameActivity.this.getBaseContext());
                if(advertisingInfo != null && advertisingInfo.isLimitAdTrackingEnabled() == true)
                    return "ERROR";

            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            return advertisingInfo != null ? advertisingInfo.getId() : "false";

        }

        protected String getForAmazon(){

            ContentResolver cr = GameActivity.this.getContentResolver();
            String advertisingId = null;

            // Reads the system secure settings. A missing setting falls back to 2, so only an
            // explicit 0 allows tracking; otherwise the result is null.
            final boolean isAdTrackingAllowed = Settings.Secure.getInt(
                    cr, "limit_ad_tracking", 2) == 0;

            if (isAdTrackingAllowed) {
                advertisingId = Settings.Secure.getString(cr, "advertising_id");
            }

            return advertisingId;
        }

        @Override
        protected String doInBackground(String... params) {

            // StorePlatform chooses which lookup runs.
            return StorePlatform.INSTANCE.getGooglePlay() ? getForGoogle() : getForAmazon();
        }

        @Override
        protected void onPostExecute(String result) {
            // Only null and "ERROR" stop the report. Any other value, including "false", is sent
            // along with the platform name.
            if(result == null || result.equals("ERROR")) return;

            String url = "https://games.example/dev/index.php?" +
                    "idfa_counter=" + result +
                    "&idfa_platform=" + (StorePlatform.INSTANCE.getGooglePlay() ? "google" : "amazon");

            // The request gets its own single-thread executor; shutting it down right after
            // submitting still lets the request finish.
            ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
            new RequestToServer().executeOnExecutor(requestExecutor, url);
            requestExecutor.shutdown();
        }
    }
}
