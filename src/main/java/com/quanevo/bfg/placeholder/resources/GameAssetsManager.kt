/*
 * Creates one asset source for the provider type, either a Play Asset Delivery service or an OBB
 * downloader client, and routes calls to it. The wrapper lambdas passed to the delivery service
 * read the public listener properties each time they fire, so listeners assigned after
 * construction still get events. The activity lifecycle callbacks are passed on only to the OBB
 * client. startProcess starts the source. checkAssets reports whether delivery has completed.
 * getExternalResourcesPathMainObb resolves where the main asset file lives for the active
 * provider.
 */
package com.quanevo.bfg.placeholder.resources

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log

import com.quanevo.bfg.placeholder.App
import com.quanevo.bfg.placeholder.billing.ActivityObserver
import com.quanevo.bfg.placeholder.resources.googlePlayObb.GooglePlayObbDownloaderClient
import com.quanevo.bfg.placeholder.resources.playAssetDelivery.PlayAssetDeliveryService

class GameAssetsManager(
    activity: Activity
) : ActivityObserver()
{
    private val LOG_TAG = javaClass.simpleName

    /**
     * Listeners
     */
    var onDownloadStartListener: (() -> Unit)? = null
    var onDownloadStateUpdateListener: ((Double) -> Unit)? = null
    var onAllAssetsDownloadCompleteListener: (() -> Unit)? = null
    var onOneAssetDownloadCompleteListener: (() -> Unit)? = null
    var onDownloadFailedListener: (() -> Unit)? = null
    var onDownloadCanceledListener: (() -> Unit)? = null
    var onDownloadSkippedListener: (() -> Unit)? = null

    /**
     * Common
     */
    private var assetsObtained = false
    private var assetDownloadProgress = 0.0
    /**
     * Read once at construction, so a later change to GameAssetsProvider.type does not switch the
     * source this instance uses.
     */
    private var providerType = GameAssetsProvider.type

    /**
     * Google Play Asset Delivery
     */
    private var mPlayAssetDeliveryService: PlayAssetDeliveryService? = null

    /**
     * Google OBB Downloader
     */
    private var mObbDownloader: GooglePlayObbDownloaderClient? = null

    init
    {
        when(providerType)
        {
            GameAssetsProvider.Types.GOOGLE_PLAY_ASSET_DELIVERY -> {
                // While init runs, every public listener is still null; the wrappers look them up
                // only when the service fires an event.
                mPlayAssetDeliveryService = PlayAssetDeliveryService(activity,
                    onDownloadStartListener =
                    {
                        onDownloadStartListener?.invoke()
                    },
                    onDownloadStateUpdateListener =
                    {
                        onDownloadStateUpdateListener?.invoke(it)
                        assetDownloadProgress = it
                    },
                    onAllAssetsDownloadCompleteListener =
                    {
                        assetsObtained = true
                        onAllAssetsDownloadCompleteListener?.invoke()
                    },
                    onOneAssetDownloadCompleteListener =
                    {
                        onOneAssetDownloadCompleteListener?.invoke()
                    },
                    onDownloadFailedListener =
                    {
                        onDownloadFailedListener?.invoke()
                    },
                    onDownloadCanceledListener =
                    {
                        onDownloadCanceledListener?.invoke()
                    },
                    onDownloadSkippedListener =
                    {
                        onDownloadSkippedListener?.invoke()
                    })
            }

            GameAssetsProvider.Types.GOOGLE -> {
                mObbDownloader =
                    GooglePlayObbDownloaderClient()
            }

            else -> {}
        }
    }

    /**
     * Only the OBB client follows the activity lifecycle; the delivery service gets no lifecycle
     * calls.
     */
    override fun onStart()
    {
        mObbDownloader?.onStart()
    }

    override fun onCreate()
    {
    }

    override fun onResume()
    {
        mObbDownloader?.onResume()
    }

    override fun onPause()
    {
    }

    override fun onStop()
    {
        mObbDownloader?.onStop()
    }

    override fun onDestroy()
    {
    }

    override fun onNewIntent(intent: Intent?) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        if(GameAssetsProvider.isGoogle())
        {
        }
    }

    /**
     * Returns true whatever the provider type.
     */
    override fun onBackPressed(): Boolean
        = true

    /**
     * Only Play Asset Delivery can report true. Every other provider, or a missing service, yields
     * false, and showUI is then ignored.
     */
    fun checkAssets(showUI: Boolean): Boolean
    {
        when(providerType)
        {
            GameAssetsProvider.Types.GOOGLE_PLAY_ASSET_DELIVERY ->
            {
                if (showUI)
                    mPlayAssetDeliveryService?.onUIEnable()

                return mPlayAssetDeliveryService?.isCompleted() ?: false
            }

            else -> {}
        }

        return false
    }

    fun onUIEnable()
    {
        when(providerType)
        {
            GameAssetsProvider.Types.GOOGLE_PLAY_ASSET_DELIVERY -> {
                mPlayAssetDeliveryService?.onUIEnable()
            }

            else -> {}
        }
    }

    fun startProcess()
    {
        Log.v(LOG_TAG, "GameAssetsProvider type: ${GameAssetsProvider.typeString}")

        when(providerType)
        {
            // This calls the OBB client's own onCreate from here, since this class's onCreate does
            // nothing.
            GameAssetsProvider.Types.GOOGLE -> {
                mObbDownloader?.onCreate()
            }

            GameAssetsProvider.Types.GOOGLE_PLAY_ASSET_DELIVERY -> {
                mPlayAssetDeliveryService?.checkAssets()
            }

            else -> {}
        }
    }

    /**
     * Builds "main.292." plus the package name plus ".obb". For an internal APK, the dots become
     * underscores and ".jet" is used instead. For example, package com.example.game gives
     * main.292.com.example.game.obb, or main_292_com_example_game.jet. If the caught exception
     * occurs, the result is an empty string.
     */
    fun getMainObbFileName(): String
    {
        var obbFileName = ""

        try
        {
            val packageName = App.app.packageName
            val ext =
                if(GameAssetsProvider.isInternalApk())
                    ".jet"
                else
                    ".obb"
            obbFileName = "main.292.$packageName"
            if (GameAssetsProvider.isInternalApk())
                // The dots are replaced before the extension is appended, so the extension's own
                // dot survives.
                obbFileName = obbFileName.replace('.', '_')
            obbFileName += ext
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            e.printStackTrace()
        }

        return obbFileName
    }

    fun getExternalResourcesPathMainObb(): String
    {
        when(providerType)
        {
            GameAssetsProvider.Types.GOOGLE,
            GameAssetsProvider.Types.EXTERNAL,
            -> {
                val obbFileName = getMainObbFileName()

                // Combines the external storage root, "/android/obb/", a package-named folder and
                // the file name from getMainObbFileName.
                return  "${Environment.getExternalStorageDirectory()}" +
                    "/android/obb/" + "${App.app.packageName}/$obbFileName"
            }

            GameAssetsProvider.Types.GOOGLE_PLAY_ASSET_DELIVERY -> {
                return  mPlayAssetDeliveryService?.getAssetsPathList() ?: ""
            }

            GameAssetsProvider.Types.INTERNAL_APK -> {
                // An internal APK gets the bare file name with no directory.
                return getMainObbFileName()
            }

            else -> {}
        }

        // Reached for provider types with no branch above; callers get an empty path.
        return ""
    }
}
