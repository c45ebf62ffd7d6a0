/*
 * Shows a catalog page of other games in a web view, with a URL built from the device locale's
 * country, a payment type and a short title. Store links that the page opens are handed to an
 * ACTION_VIEW intent instead. A button brings the game activity back to the front, reusing its
 * existing instance.
 */
package com.quanevo.bfg.placeholder.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;
import com.safedk.android.utils.Logger;

import java.util.Locale;

public class TryAnotherGames extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.try_another_games);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The view shows this colour until the page paints over it.
        webView.setBackgroundColor(Color.parseColor("#223362"));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // An https page may not load http content, which a network attacker could alter.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Cached responses are used whenever present, even expired ones; the network is used only
        // when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Lets the web view raster its content while off screen, so it appears without blank
        // tiles, at the cost of memory.
        webSettings.setOffscreenPreRaster(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Store links open in the store app instead of the web view
                if (url != null && (url.startsWith("market://") || (url.contains("play.google.com/store")))) {
                    safedk_Context_startActivity(view.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    // Every other URL, plain web links included, loads inside the web view.
                    return false;
                }
            }
        });

        webView.loadUrl(getLink());

        ImageView btnToGame = findViewById(R.id.btn_to_game);
        // When the layout has no view with this id, no return button is wired.
        if (btnToGame != null) {
            btnToGame.setOnClickListener(v -> {
                Intent gameIntent = new Intent(this, GameActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing GameActivity in the task has the
                // activities above it, this one included, finished, and it receives the intent in
                // onNewIntent rather than being recreated.
                gameIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                safedk_TryAnotherGames_startActivity(this, gameIntent);
            });
        }
    }

    private String getLink() {
        String countryCode = Locale.getDefault().getCountry();

        String paymentType = "freemium";
        if ("GOOGLE_FREE2PLAY".contains("FREE2PLAY")) {
            paymentType = "free2play";
        }

        // Splitting on dots gives com, quanevo, mmqho and free2play, so index 2 uppercased is
        // MMQHO.
        String shortName = "com.quanevo.mmqho.free2play".split("\\.")[2].toUpperCase();

        // The payment-type test above always holds, so for a locale with country US the query
        // becomes store=android&payment_type=free2play&short_title=MMQHO&lang=US.
        return "https://catalog.example/external/serial"
                + "?store=" + "android"
                + "&payment_type=" + paymentType
                + "&short_title=" + shortName
                + "&lang=" + countryCode;
    }

    /**
     * Logs the call, ignores a null intent and otherwise starts it from the given context; store
     * links use the web view's context.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }

    /**
     * Same pattern, starting the intent from this activity to return to the game.
     */
    public static void safedk_TryAnotherGames_startActivity(TryAnotherGames activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quanevo/bfg/placeholder/UI/TryAnotherGames;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;

        activity.startActivity(intent);
    }
}
