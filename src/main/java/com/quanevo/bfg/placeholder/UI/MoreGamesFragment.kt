/*
 * Shows a full-screen WebView page that promotes other games, then lets the player go on to the
 * game. First a geo lookup request picks a CDN base address, with a packaged fallback if it fails.
 * The chosen address, plus a JSON query built from the screen size and launch count, is loaded
 * into the WebView on the main thread. The pending request is kept in a field so that
 * onDestroyView can cancel it before the WebView is destroyed. If there is no network,
 * GameActivity is told at once to start the game.
 */
package com.quanevo.bfg.placeholder.UI

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.cc5.R

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class MoreGamesFragment : Fragment(R.layout.more_games_fragment) {

    private val TAG = "MoreGames"
    private lateinit var webViewPage: WebView

    /**
     * Filled in onCreate from the resources and read with !! later, so generateUrl and isTablet
     * rely on onCreate having run first.
     */
    private var metrics: DisplayMetrics? = null
    /**
     * Launch count passed in through the fragment arguments. It defaults to 0 and is sent as
     * launch_count.
     */
    private var nStartCount: Int = 0
    /**
     * Holds the in-flight geo lookup between fetchCdnAddressAsync and onDestroyView. It is null
     * once the view is torn down.
     */
    private var geoipCall: Call? = null

    /**
     * Cancelling makes OkHttp report the call to onFailure. That path still delivers the fallback
     * address, so the isAdded check in loadMoreGames is what stops a late load.
     */
    override fun onDestroyView() {
        geoipCall?.cancel()
        geoipCall = null

        webViewPage.run {
            stopLoading()
            removeAllViews()
            destroy()
        }
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // With no arguments, or with the key absent, nStartCount stays 0.
            arguments?.let {
                nStartCount = it.getInt(GameActivity.m_StartCountID, 0)
            }

            metrics = resources.displayMetrics
        } catch (e: Exception) {
            Log.e(TAG, "Error in onCreate", e)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Locks the activity to landscape (either side, following the sensor) while this page is
        // shown.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)

        webViewPage = view.findViewById(R.id.web_more)
        webViewPage.setBackgroundColor(Color.parseColor("#100F4D"))
        configureWebView(webViewPage)

        // When offline, the flag is set and the game is started right away, but loadMoreGames
        // below still runs and falls back to the packaged address.
        if (!isInternetAvailable(requireContext())) {
            GameActivity.m_bIsMoregamesShown = true
            GameActivity.getGameActivity().runGameAfterMoreGamesIsShown()
        }

        loadMoreGames()
        addButtons(view)
    }

    /**
     * Chains the async address lookup into a WebView load. isAdded is checked both before the
     * request and again in the callback, since the fragment may detach while the request is
     * pending.
     */
    private fun loadMoreGames() {
        if (!isAdded) return

        fetchCdnAddressAsync { baseUrl ->
            if (!isAdded) return@fetchCdnAddressAsync

            val nWidth = metrics!!.widthPixels
            val nHeight = metrics!!.heightPixels

            val sUrlWithParams = generateUrl(baseUrl, "", nWidth, nHeight, nStartCount)
            webViewPage.loadUrl(sUrlWithParams)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webView: WebView) {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        // Serves a cached copy whenever one exists, even a stale one, and goes to the network only
        // on a cache miss.
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        webView.isVerticalScrollBarEnabled = false

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.webViewClient = object : WebViewClient() {}
    }

    /**
     * For example, 1920x1080 with launch count 3 gives screen_width "1920", screen_height "1080"
     * and launch_count "3". The device is "mobile" because 1.78 is not below 1.34. payment_model
     * is always "free2play" because the tested string is a constant.
     */
    private fun generateUrl(baseUrl: String, cachedUpdated_at: String, dpWidth: Int, dpHeight: Int, nStartCount: Int): String {
        // The subject is a constant, so platform always becomes "merged_android".
        val storePlatform = when ("GOOGLE_PLAY") {
            "GOOGLE_PLAY" -> "merged_android"
            "AMAZON_APPSTORE" -> "merged_amazon"

            else -> throw IllegalArgumentException("Unknown store platform: GOOGLE_PLAY")
        }

        // JSON Generation
        val versionAborder = "new"
        val json = mapOf(
            "updated_at" to "$cachedUpdated_at",
            "app_id" to "com.quanevo.mmqho.free2play",
            "screen_width" to dpWidth.toString(),
            "screen_height" to dpHeight.toString(),
            "payment_model" to (if ("GOOGLE_FREE2PLAY".contains("FREE2PLAY")) "free2play" else "freemium"),
            "platform" to "$storePlatform",
            "version" to "$versionAborder",
            "launch_count" to "$nStartCount",
            "device" to (if (isTablet()) "tablet" else "mobile")
        )

        // Builds a single JSON object from the map, and every value goes in as a string. The
        // result is appended raw as the json query parameter.
        val jsonString = JSONObject(json).toString()
        return "$baseUrl?json=$jsonString"
    }

    private fun addButtons(view: View) {
        view.findViewById<ImageView?>(R.id.to_game)?.setOnClickListener {
            proceedToGame()
        }
    }

    private fun proceedToGame() {
        GameActivity.getGameActivity().runGameAfterMoreGamesIsShown()
    }

    companion object {
        private fun deliverAddress(
            onComplete: (String) -> Unit,
            mainHandler: Handler,
            address: String
        ) {
            // OkHttp runs its callbacks on a background thread, so the result is posted to the
            // main looper, where WebView calls must happen. A caller already on the main thread
            // runs onComplete directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                onComplete(address)
            } else {
                mainHandler.post { onComplete(address) }
            }
        }

        // Never ACTUALLY USED
        private fun deleteDir(dir: File?): Boolean {
            if (dir != null) {
                if (dir.isDirectory) {
                    val children = dir.list()
                    if (children != null) {
                        for (sChild in children) {
                            val success = deleteDir(File(dir, sChild))
                            if (!success) {
                                return false
                            }
                        }
                    }
                }
                return dir.delete()
            } else {
                return false
            }
        }
    }

    private fun fetchCdnAddressAsync(onComplete: (String) -> Unit) {
        val geoipEndpoint = resources.getString(R.string.geoip_url)
        // A var so the callback can replace this fallback with the address from the geo response.
        // Every failure path delivers whichever value it holds at that point.
        var allGamesEndpoint = resources.getString(R.string.moregames_url)

        // The 3-second call timeout caps the whole lookup, so a slow endpoint falls back to the
        // packaged address quickly. A new client is built on each call.
        val client = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url(geoipEndpoint)
            .get()
            .build()

        val mainHandler = Handler(Looper.getMainLooper())
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Request to endpoint failed", e)
                deliverAddress(onComplete, mainHandler, allGamesEndpoint)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Only exactly 200 is accepted. Other 2xx codes also fall back.
                    if (response.code != 200) {
                        Log.e(TAG, "Received non success http code, the code = ${response.code}")
                        deliverAddress(onComplete, mainHandler, allGamesEndpoint)
                        return
                    }

                    val json = response.body?.string()
                    if (json.isNullOrEmpty()) {
                        Log.e(TAG, "The request is null or empty")
                        deliverAddress(onComplete, mainHandler, allGamesEndpoint)
                        return
                    }

                    try {
                        // Expects an object with cdn.current. A missing key, a non-object or a
                        // JSON null ends the chain at null and falls into the run block.
                        val jsonElement = Json { ignoreUnknownKeys = true }.parseToJsonElement(json)
                        // For example, " <base>/ " is trimmed to "<base>/", and the trailing slash
                        // is removed before "/external/get-slider" is appended. The result is kept
                        // only if OkHttp can parse it as an http(s) URL.
                        allGamesEndpoint =
                            jsonElement.jsonObject["cdn"]
                                ?.jsonObject
                                ?.get("current")
                                ?.jsonPrimitive
                                ?.contentOrNull
                                ?.trim()
                                ?.takeIf { tag -> tag.isNotBlank() }
                                ?.removeSuffix("/")
                                ?.let { baseUrl -> "$baseUrl/external/get-slider" }
                                ?.takeIf { url -> url.toHttpUrlOrNull() != null }
                                ?: run {
                                    Log.e(TAG, "The 'current' tag from json is invalid")
                                    allGamesEndpoint
                                }
                    } catch (e: Exception) {
                        // A parse error leaves allGamesEndpoint at the packaged fallback, which is
                        // still delivered below.
                        Log.e(TAG, "Failed to request a base url from geoipEndpoint", e)
                    }

                    deliverAddress(onComplete, mainHandler, allGamesEndpoint)
                }
            }
        })
        // Stored only after enqueue, so onDestroyView can cancel it.
        geoipCall = call
    }

    /**
     * Reports true only when the active network has Wi-Fi, cellular or Ethernet transport. Other
     * transports, or no active network, give false. It does not check whether the network can
     * actually reach the internet.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    /**
     * Determines if the current device is a tablet based on its screen dimensions.
     *
     * This function calculates the aspect ratio of the device's screen and applies a
     * simple heuristic to differentiate between phones and tablets.
     *
     * @return `true` if the device is classified as a tablet, `false` otherwise.
     */
    private fun isTablet(): Boolean {
        // Calculate the aspect ratio of the device's screen (width / height).
        val aspectRatio = metrics!!.widthPixels.toFloat() / metrics!!.heightPixels.toFloat()

        // Screens with a ratio below this threshold (such as 4:3) are classified as tablets,
        // while wider screens (such as 16:9 or 18:9) are classified as phones.
        val tabletAspectRatioThreshold = 1.34f

        // Check if the device's screen aspect ratio is less than the defined threshold.
        // If the value is below this, we assume it's a tablet.
        return aspectRatio < tabletAspectRatioThreshold
    }
}
