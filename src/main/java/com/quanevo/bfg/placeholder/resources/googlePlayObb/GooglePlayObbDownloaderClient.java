/*
 * Makes sure the main expansion (OBB) file is present and readable before the game starts, and
 * downloads it through the Play expansion downloader library when it is absent. onCreate does one
 * of three things: it calls GameActivity.onGameResourcesReady at once, it asks for read permission
 * first, or it calls prepareDownloading, which asks for write permission and then runs
 * startDownloading. When a download is needed, startDownloading creates the client stub and a
 * progress dialog. The lifecycle hooks connect and disconnect that stub, and once connected the
 * service reports back through onDownloadProgress and onDownloadStateChanged. A completed download
 * ends in the same onGameResourcesReady call as the file-found path.
 */
package com.quanevo.bfg.placeholder.resources.googlePlayObb;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.JProxy;
import com.quanevo.bfg.placeholder.PermissionCallback;
import com.quanevo.bfg.placeholder.resources.AssetService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class GooglePlayObbDownloaderClient extends AssetService implements IDownloaderClient {

    private static final String LOG_TAG = "ObbDownloaderClient";
    /**
     * Null until startDownloading finds that a download is needed; the lifecycle hooks test it, so
     * they do nothing when the file was already present.
     */
    private IStub mDownloaderClientStub;
    /**
     * Created in the same branch as mDownloaderClientStub, so callbacks that arrive through that
     * stub find it set.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Proxy to the download service, set on connection and used to register this client's
     * messenger.
     */
    private IDownloaderService mRemoteService;

    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    private static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true, // true signifies a main file
                    1, // the version of the APK that the file was uploaded
                    // against
                    172667765L // the length of the file in bytes
            )
    };

    private final static String EXP_PATH = "/Android/obb/";

    /**
     * Only presence at the main OBB path from JProxy is tested; size and version are not checked
     * here.
     */
    boolean expansionFilesDelivered() {
        String path = JProxy.getExternalResourcesPathMainObb();
        Log.v(LOG_TAG, "GooglePlayObbDownloaderClient looking for: " + path);

        if (JProxy.checkIfFileExist(path)) {
            Log.v(LOG_TAG, "Main OBB: " + path + " found");
            return true;
        }
        Log.v(LOG_TAG, "Main OBB: " + path + " NOT found");
        return false;
    }

    /**
     * Readability is tested by opening and closing a reader on the main OBB. Any IOException, such
     * as one raised when storage access is refused, counts as not readable.
     */
    boolean checkExpansionFilesReadPermission() {

        String path = JProxy.getExternalResourcesPathMainObb();
        File f = new File(path);
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            br.close();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public void onCreate() {
        final GameActivity activity = GameActivity.getGameActivity();

        // A file that is present and readable starts the game now. A file that is present but
        // unreadable waits for read permission. An absent file goes to the download path.
        if (expansionFilesDelivered()) {
            if (!checkExpansionFilesReadPermission()) {
                // The game starts only from the grant callback. On denial a toast names the
                // missing permission and nothing else happens.
                activity.mPermissions.getPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                    @Override
                    public void onPermissionsGranted() {
                        activity.onGameResourcesReady();
                    }

                    @Override
                    public boolean onPermissionPreviouslyDenied(String permission) {
                        Toast.makeText(activity.getApplicationContext(), String.format("You must enable %s permission to play the game", permission), Toast.LENGTH_LONG).show();
                        return true;
                    }

                    @Override
                    public boolean onPermissionDisabled(String permission) {
                        Toast.makeText(activity.getApplicationContext(), String.format("You must enable %s permission to play the game", permission), Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
                // Returning here keeps onGameResourcesReady from running before the permission is
                // granted.
                return;
            }
            activity.onGameResourcesReady();
        } else {
            prepareDownloading();
        };
    }

    private void prepareDownloading(){
        final GameActivity activity = GameActivity.getGameActivity();

        // startDownloading runs only after write permission is granted.
        activity.mPermissions.getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                Log.v(LOG_TAG, "Permissions granted. Starting download");
                startDownloading();
            }

            @Override
            public boolean onPermissionPreviouslyDenied(String permission) {
                Log.v(LOG_TAG, "Permission: onPermissionPreviouslyDenied");
                Toast.makeText(activity.getApplicationContext(), String.format("You must enable %s permission to play the game", permission), Toast.LENGTH_LONG).show();
                return true;
            }

            @Override
            public boolean onPermissionDisabled(String permission) {
                Log.v(LOG_TAG, "Permission: onPermissionDisabled");
                Toast.makeText(activity.getApplicationContext(), String.format("You must enable %s permission to play the game", permission), Toast.LENGTH_LONG).show();
                return true;
            }
        });
    }

    private void startDownloading(){
        try {
            final GameActivity activity = GameActivity.getGameActivity();

            Intent launchIntent = activity.getIntent();
            // The notification relaunches this same activity class with the original action and
            // categories. NEW_TASK with CLEAR_TOP brings an existing instance forward instead of
            // stacking a new one.
            Intent intentToLaunchThisActivityFromNotification = new Intent(activity, activity.getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            // Recent Android versions require an explicit mutability flag on a PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_IMMUTABLE);

            Log.v(LOG_TAG, "Start the download service");
            // The library decides from its own state whether files must be fetched;
            // NO_DOWNLOAD_REQUIRED means no download is started.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent, GooglePlayObbDownloaderService.class);

            // If download has started, initialize this activity to show progress
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                Log.v(LOG_TAG, "initialize activity to show progress");

                // This is where you do set up to display the download progress (next step)
                mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,  GooglePlayObbDownloaderService.class);

                //--- START PROGRESS DIALOG
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage("Downloading assets...");
                // Not cancelable, so the player cannot dismiss it and reach the game before the
                // files arrive.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                //--- END PROGRESS DIALOG

                return;
            } else {
                Log.v(LOG_TAG, "No download required");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        // Only a stub made by startDownloading is connected; with no download under way these
        // hooks do nothing.
        if (null != mDownloaderClientStub) {
            GameActivity activity = GameActivity.getGameActivity();
            mDownloaderClientStub.connect(activity);
        }
    }

    @Override
    public void onResume() {
        if (null != mDownloaderClientStub) {
            GameActivity activity = GameActivity.getGameActivity();
            mDownloaderClientStub.connect(activity);
        }
    }

    @Override
    public void onStop() {
        if (null != mDownloaderClientStub) {
            GameActivity activity = GameActivity.getGameActivity();
            // Once disconnected, no service callbacks arrive until onStart or onResume connects
            // the stub again.
            mDownloaderClientStub.disconnect(activity);
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Registering the stub's messenger tells the service where to send progress and state
        // updates.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Multiplying before dividing keeps the integer result meaningful. For 86,333,882 of
        // 172,667,765 bytes, 8,633,388,200 / 172,667,765 gives 49, whereas dividing first would
        // give 0.
        long percent = (progress.mOverallProgress * 100) / progress.mOverallTotal;
        Log.v(LOG_TAG, "DownloadProgress:" + Long.toString(percent) + "%");
        mProgressDialog.setProgress((int) percent);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        GameActivity activity = GameActivity.getGameActivity();

        // The library maps each state to a string resource, which serves as both the log text and
        // the error dialog message.
        String stateText = activity.getString(Helpers.getDownloaderStringResourceIDFromState(newState));
        Log.v(LOG_TAG, "DownloadStateChanged : " + stateText);

        // States not listed here get only the log line above.
        switch (newState) {
            case IDownloaderClient.STATE_DOWNLOADING:
                Log.v(LOG_TAG, "Downloading...");
                break;

            // failure states
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:

                //-- Display some error dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Error");
                builder.setMessage(stateText);
                builder.setNeutralButton("close", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog.dismiss();
                        // Killing the process is followed by System.exit, so the app does not go
                        // on without its resources.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });

                builder.show();

                break;

            case IDownloaderClient.STATE_COMPLETED:
                mProgressDialog.setMessage("preparing_assets");

                // The dialog is dismissed before control passes to the game, so the game starts
                // without the overlay.
                mProgressDialog.dismiss();

                activity.onGameResourcesReady();

                break;
        }
    }
}
