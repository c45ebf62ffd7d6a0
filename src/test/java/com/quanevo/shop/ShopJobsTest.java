/*
 * Runs each shop-related job of GameActivity under Robolectric from its entry point, either the
 * JProxy call the engine makes or the boot itself. Each test checks the messages that reach the
 * engine through EngineRecorder, the intents that get started, the analytics events that are sent
 * and the values that are stored. ShopHarness.fresh resets process-wide state first, and boot
 * waits until billing and the native libraries are ready. Engine messages are delivered only by
 * ShopHarness.frames, so every assertion on them comes after a frames call. A local payment
 * server, Amazon IAP response builders, MockWebServer and an in-memory ContentProvider play the
 * outside parties.
 */
package com.quanevo.shop;

import static com.quanevo.bfg.placeholder.CoreHarness.engine;
import static com.quanevo.bfg.placeholder.CoreHarness.settle;
import static com.quanevo.bfg.placeholder.CoreHarness.sleep;
import static com.quanevo.bfg.placeholder.CoreHarness.waitUntil;
import static com.quanevo.shop.ShopHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.JProxy;
import com.quanevo.bfg.placeholder.StorePlatform;
import com.quanevo.bfg.placeholder.UI.MoreGamesFragment;
import com.quanevo.bfg.placeholder.UI.RateAppDialog;
import com.quanevo.bfg.placeholder.UI.TryAnotherGames;
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorage;
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorageProvider;
import com.quanevo.bfg.placeholder.utils.WebsiteDownloader;
import com.quanevo.cc5.R;
import com.quanevo.stubs.yookassa.YooKassaServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Each shop job from its start: the JProxy call the engine makes, or boot. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    /**
     * The website mirror writes into this folder, and JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // A stored start count of 0 makes the boot count as a first start; j10 overrides it with
        // 1.
        fresh(0);
    }

    @Test
    public void j7_unlockAndPurchasesAskTheStoreWhichLeavesThemUnpaidAndTheLevelIsKept() {
        ActivityController<GameActivity> c = boot();
        GameActivity a = c.get();
        String unlock = a.getPackageName() + ".unlock";
        // The first frames create the surface and deliver what native init queued.
        frames(a, 2);
        // Native init restores purchases; without a store the engine hears of a failure.
        assertEquals(Collections.singletonList("msg 6000 11 "), engine("msg 6000"));

        // Without a store, none of these calls sends item info as a 5000 message, and only two of
        // them add a 6000 message, one of which names the unlock SKU.
        JProxy.requestPurchaseItemInfo(unlock + ";gems");
        JProxy.unlockGame(unlock);
        JProxy.consumePurchaseItem("token-1");
        JProxy.acknowledgePurchaseItem("token-1");
        JProxy.restorePurchases();
        settle();
        frames(a, 1);
        // The first entry is still the one from init, because EngineRecorder is cleared only by
        // fresh.
        assertEquals(Arrays.asList("msg 6000 11 ", "msg 6000 11 " + unlock, "msg 6000 11 "), engine("msg 6000"));
        assertTrue(engine("msg 5000").isEmpty());
        assertEquals(0, JProxy.getGameUnlockState());

        // The in-memory level changes at once, but the preference write under the package name
        // plus .unlock happens later, hence the wait.
        JProxy.saveUnlockState(2);
        assertEquals(2, JProxy.getGameUnlockState());
        waitUntil("stored", () -> a.getPreferences(Context.MODE_PRIVATE).getInt(unlock, 0) == 2);
        // fresh resets the static fields but leaves the other preferences in place, so the stored
        // level 2 carries over into the next boot.
        c.pause().stop().destroy();

        // The next start hands the stored level to the engine.
        try {
            fresh(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        GameActivity b = boot().get();
        frames(b, 1);
        // On boot, the stored level is handed to the engine as a 1000 message.
        assertEquals(Collections.singletonList("msg 1000 2 "), engine("msg 1000"));
        JProxy.resetPurchase();
        assertEquals(0, JProxy.getGameUnlockState());
        // The default of -1 lets the wait tell a missing key apart from a stored 0.
        waitUntil("reset stored", () -> b.getPreferences(Context.MODE_PRIVATE).getInt(unlock, -1) == 0);
    }

    @Test
    public void j8_storeItemIsPaidThroughYooKassaOnlyWhenThePaymentSucceeds() throws Exception {
        YooKassaServer server = new YooKassaServer(0);
        try {
            GameActivity a = boot().get();
            // The local server is set as the payment API before any purchase is made.
            a.getBillingService().setYooKassaUrl(server.apiUrl());
            frames(a, 1);
            // Item info that is not JSON must create no payment, so the two calls together produce
            // exactly one payment.
            JProxy.startPurchaseItem("gems", "not json");
            // The price has a group space and a decimal comma; "1 299,50" must reach the API as
            // value "1299.50", and the symbol ₽ as currency RUB.
            JProxy.startPurchaseItem("gems", item("1 299,50 ₽", "₽"));
            waitUntil("payment", () -> server.paymentIds().size() == 1);
            String id = server.paymentIds().get(0);
            assertEquals(Map.of("value", "1299.50", "currency", "RUB"), server.payment(id).get("amount"));
            Intent[] checkout = new Intent[1];
            // The array cell lets the lambda keep the intent it found; nextStarted skips the
            // permission requests made during boot.
            waitUntil("checkout page", () -> (checkout[0] = nextStarted(a)) != null);
            assertEquals(Intent.ACTION_VIEW, checkout[0].getAction());
            assertTrue(checkout[0].getDataString().endsWith("/checkout/" + id));

            // After 1.5 s and an idle looper, a payment that is still pending must not have
            // produced any 6000 10 message.
            sleep(1500);
            settle();
            frames(a, 1);
            assertTrue("pending is unpaid", engine("msg 6000 10").isEmpty());
            server.markSucceeded(id);
            // Each check draws a frame, because the paid message reaches the engine only during a
            // frame.
            waitUntil("paid", () -> {
                frames(a, 1);
                return !engine("msg 6000 10").isEmpty();
            });
            assertEquals(Collections.singletonList("msg 6000 10 " + id), engine("msg 6000 10"));
            Map<String, Object> revenue = events("custom_revenue").get(0).params;
            assertEquals(1299.5, (double) revenue.get("amount"), 0.001);
            assertEquals("RUB", revenue.get("currency"));
            // The payment's metadata must hold the same order id as the revenue event, together
            // with the SKU, which ties the two records together.
            assertEquals(server.payment(id).get("metadata"), Map.of("order_id", revenue.get("order_id"), "sku", "gems"));
        } finally {
            // Stopped in finally so the server does not outlive a failed test.
            server.stop();
        }
    }

    /**
     * Builds the item-info JSON that startPurchaseItem parses, with the given price text and
     * currency symbol.
     */
    static String item(String price, String currency) {
        return "{\"ProductName\":\"Gems\",\"ProductDesc\":\"100 gems\",\"Price\":\"" + price
                + "\",\"CurrencySymbol\":\"" + currency + "\"}";
    }

    @Test
    public void j9_amazonListenerGetsTheCatalogueAndPurchases() {
        try {
            // The platform is set between create and start so that it applies from the creation of
            // the main game on; finally restores GOOGLE_PLAY because the type is process-wide.
            GameActivity a = boot(StorePlatform.StorePlatformType.AMAZON_APPSTORE).get();
            // The test calls the registered listener directly with responses built by hand.
            PurchasingListener l = a.getBillingService().getPurchasingListener();
            assertNotNull(l);
            JProxy.requestPurchaseItemInfo("gems");
            JProxy.unlockGame("gems");
            settle();
            // The user-data response comes first, so the purchases that follow carry user id u1.
            UserData user = new UserDataBuilder().setUserId("u1").setMarketplace("US").build();
            l.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                    .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build());
            l.onProductDataResponse(catalogue("$1.99"));
            frames(a, 1);
            // From the price text "$1.99" the engine gets price_decimal 1.99 and the currency
            // symbol $.
            assertEquals(Collections.singletonList("msg 5000 gems {\"price\":\"$1.99\",\"price_decimal\":\"1.99\",\"currency_symbol\":\"$\"}"),
                    engine("msg 5000"));

            l.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, user));
            l.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, user));
            // SUCCESSFUL and ALREADY_PURCHASED lead to different status fields (0 and 7), each
            // followed by the SKU and the user id.
            assertEquals(Arrays.asList("billing -1 0 gems u1", "billing -1 7 gems u1"), engine("billing"));
            // The first purchase event carries the catalogue price as a number.
            assertEquals(1.99, (double) events("purchase").get(0).params.get("price"), 0.001);
        } finally {
            StorePlatform.setStorePlatformType(StorePlatform.StorePlatformType.GOOGLE_PLAY);
        }
    }

    /**
     * A catalogue with one consumable SKU, gems, at the given price, and no unavailable SKUs.
     */
    static ProductDataResponse catalogue(String price) {
        Product p = new ProductBuilder().setSku("gems").setProductType(ProductType.CONSUMABLE).setPrice(price)
                .setTitle("Gems").setDescription("100 gems").setSmallIconUrl("").build();
        return new ProductDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(Map.of("gems", p)).setUnavailableSkus(Collections.emptySet()).build();
    }

    /**
     * A response with receipt r1 for gems, dated now, and the given status and user.
     */
    static PurchaseResponse purchase(PurchaseResponse.RequestStatus status, UserData user) {
        return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setUserData(user)
                .setReceipt(new ReceiptBuilder().setReceiptId("r1").setSku("gems").setProductType(ProductType.CONSUMABLE)
                        .setPurchaseDate(new Date()).build()).build();
    }

    @Test
    public void j10_laterStartShowsMoreGamesWithTheFallbackPageUntilToGame() throws Exception {
        // With a stored count of 1 this boot is a later start; the URL below then reports
        // launch_count 2, which is the stored count plus this start.
        fresh(1);
        // More Games is fetched only on an active Wi-Fi network, which online() sets up.
        online();
        GameActivity a = boot().get();
        waitUntil("more games", () -> a.getSupportFragmentManager().findFragmentById(R.id.moreGamesFrag) != null);
        MoreGamesFragment f = (MoreGamesFragment) a.getSupportFragmentManager().findFragmentById(R.id.moreGamesFrag);
        assertEquals(View.VISIBLE, a.findViewById(R.id.moreGamesFrag).getVisibility());
        WebView web = f.requireView().findViewById(R.id.web_more);
        // Nothing answers at the geoip address here: the fallback page is loaded.
        waitUntil("page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(a.getString(R.string.moregames_url) + "?json={"));
        // The fallback URL carries the JSON query with the launch count and the display width in
        // pixels.
        assertTrue(url, url.contains("\"launch_count\":\"2\"") && url.contains("\"screen_width\":\"" + a.getResources().getDisplayMetrics().widthPixels + "\""));
        frames(a, 1);
        // While the page covers the game, frames must not render.
        assertTrue("the game waits", engine("render").isEmpty());

        // to_game hides the fragment and sets the static flag, and the next frame renders exactly
        // once.
        f.requireView().findViewById(R.id.to_game).performClick();
        settle();
        assertEquals(View.GONE, a.findViewById(R.id.moreGamesFrag).getVisibility());
        assertTrue(GameActivity.m_bIsMoregamesShown);
        frames(a, 1);
        assertEquals(1, engine("render").size());

        // Offer tag 5 brings the More Games fragment back.
        JProxy.acceptAdsOffer(5);
        settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.moreGamesFrag).getVisibility());
    }

    @Test
    public void j11_tryAnotherGamesOpensTheCatalogueStoreLinksAndReturns() {
        GameActivity a = boot().get();
        // Tag 4 returns an empty string instead of a URL, starts TryAnotherGames and attaches a
        // MoreGamesFragment.
        assertEquals("", JProxy.acceptAdsOffer(4));
        settle();
        Intent open = nextStarted(a);
        assertEquals(TryAnotherGames.class.getName(), open.getComponent().getClassName());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.moreGamesFrag) instanceof MoreGamesFragment);

        TryAnotherGames t = Robolectric.buildActivity(TryAnotherGames.class, open).setup().get();
        WebView web = t.findViewById(R.id.webview);
        // The catalogue page is loaded with the store, payment-type and title query that
        // TryAnotherGames builds.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://catalog.example/external/serial?store=android&payment_type=free2play&short_title=MMQHO"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // market: links are taken out of the WebView and started as intents, while https links
        // keep loading inside it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.quanevo.other"));
        assertEquals("market://details?id=com.quanevo.other", nextStarted(t).getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://catalog.example/next"));

        t.findViewById(R.id.btn_to_game).performClick();
        Intent back = nextStarted(t);
        assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
        // The flags are compared exactly, so the return must reuse the existing GameActivity with
        // only CLEAR_TOP and SINGLE_TOP set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    @Test
    public void j12_rateDialogOpensTheStorePageAndNeverStopsAsking() {
        GameActivity a = boot().get();
        assertFalse(JProxy.isAppRated());
        RateAppDialog d = openRateDialog(a);
        // OK logs rate_dialog_first_time with the answer yes, opens the store page and finishes
        // the dialog.
        d.findViewById(R.id.rate_dialog_btn_ok).performClick();
        assertEquals("yes", events("rate_dialog_first_time").get(0).params.get("answer"));
        assertEquals(a.getString(R.string.rate_game_inapp_url_google), nextStarted(a).getDataString());
        assertTrue(d.isFinishing());

        d = openRateDialog(a);
        // Don't-ask logs rate_dialog with the answer never and marks the app as rated, so a later
        // rateDialog starts nothing.
        d.findViewById(R.id.rate_dialog_btn_dont_ask).performClick();
        assertEquals("never", events("rate_dialog").get(0).params.get("answer"));
        assertTrue(JProxy.isAppRated());
        JProxy.rateDialog();
        settle();
        assertNull(nextStarted(a));

        // rateGame opens the store page even after the player has chosen never.
        JProxy.rateGame();
        assertEquals(a.getString(R.string.rate_game_inapp_url_google), nextStarted(a).getDataString());
    }

    static RateAppDialog openRateDialog(GameActivity a) {
        JProxy.rateDialog();
        // The dialog is started from a posted task, so the looper must settle before the intent is
        // recorded.
        settle();
        Intent i = nextStarted(a);
        assertEquals(RateAppDialog.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(RateAppDialog.class, i).setup().get();
    }

    @Test
    public void j13_linksMailAndPagesStartTheirIntents() {
        GameActivity a = boot().get();
        JProxy.showPage("https://example.org/news");
        assertEquals("https://example.org/news", nextStarted(a).getDataString());
        // The send intent is wrapped in a chooser, and the recipient travels in EXTRA_EMAIL.
        JProxy.sendMail("help@example.org");
        Intent chooser = nextStarted(a);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The argument is not used; the URL comes from the resources.
        JProxy.showMoreGames("ignored");
        assertEquals(a.getString(R.string.more_games_url_google), nextStarted(a).getDataString());
        JProxy.showDominiAppPage("ignored");
        assertEquals(a.getString(R.string.more_games_app_url_google), nextStarted(a).getDataString());
        // Tags 1 to 3 each return the URL that they also start as a view intent.
        for (int tag = 1; tag <= 3; tag++) {
            String url = JProxy.acceptAdsOffer(tag);
            assertEquals(url, nextStarted(a).getDataString());
        }
    }

    /** Another app of the family: its provider's rows in memory. */
    public static class OtherProvider extends ContentProvider {
        /**
         * Each key maps to a pair of value and updated time.
         */
        final Map<String, String[]> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The query ignores its selection and returns every row, with value as column 0,
            // updated as column 1 and key as column 2.
            MatrixCursor c = new MatrixCursor(new String[]{"value", "updated", "key"});
            rows.forEach((k, v) -> c.addRow(new Object[]{v[0], v[1], k}));
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // An insert replaces any row with the same key.
            rows.put(v.getAsString("key"), new String[]{v.getAsString("value"), v.getAsString("updated")});
            return uri;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Own level 3 at time 150 is older than the other app's 7 at 200, so 7 wins; coins exist only
     * in the other app and name exists only here, so the name is written back to the other app.
     */
    @Test
    public void j22_sharedStorageMergesTheFamilysProvidersNewestWinsAndWritesBack() throws Exception {
        GameActivity a = boot().get();
        OtherProvider other = familyApp(a, "com.quanevo.other", new Signature("abcd"));
        other.rows.put("level", new String[]{"7", "200"});
        other.rows.put("coins", new String[]{"5", "100"});
        ContentValues own = new ContentValues();
        own.put("key", "level");
        own.put("value", "3");
        own.put("updated", "150");
        a.getContentResolver().insert(Uri.parse(SharedStorageProvider.CONTENT_STR), own);
        own.put("key", "name");
        own.put("value", "Ann");
        a.getContentResolver().insert(Uri.parse(SharedStorageProvider.CONTENT_STR), own);

        // Only the merge this call starts matters here, and it finishes asynchronously.
        SharedStorage.hasKey(a, "level");
        waitUntil("merged", () -> "Ann".equals(other.rows.get("name") == null ? null : other.rows.get("name")[0]));
        assertEquals("7", SharedStorage.getValue(a, "level"));
        assertEquals("5", SharedStorage.getValue(a, "coins"));
        // After the merge, the app's own provider also returns the winning level, read from column
        // 0.
        try (Cursor c = a.getContentResolver().query(Uri.parse(SharedStorageProvider.CONTENT_STR), null, "key = ?", new String[]{"level"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("7", c.getString(0));
        }

        // setValue is visible at once, while the provider write comes later.
        SharedStorage.setValue(a, "name", "Bob");
        assertEquals("Bob", SharedStorage.getValue(a, "name"));
        waitUntil("stored", () -> {
            try (Cursor c = a.getContentResolver().query(Uri.parse(SharedStorageProvider.CONTENT_STR), null, "key = ?", new String[]{"name"}, null)) {
                return c.moveToFirst() && c.getString(0).equals("Bob");
            }
        });
    }

    /** Installs a same-signed family app with a provider, and resets SharedStorage's cached merge. */
    static OtherProvider familyApp(GameActivity a, String pkg, Signature signature) throws Exception {
        // The game's own package gets signature abcd, so the family app matches only when it is
        // given the same signature.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[]{new Signature("abcd")};
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[]{signature};
        ProviderInfo p = new ProviderInfo();
        p.packageName = pkg;
        p.name = OtherProvider.class.getName();
        p.authority = pkg + ".SharedStorageProvider";
        // A second provider under another authority is listed beside the shared-storage one; only
        // the latter is built below.
        ProviderInfo files = new ProviderInfo();
        files.packageName = pkg;
        files.name = "Files";
        files.authority = pkg + ".files";
        info.providers = new ProviderInfo[]{p, files};
        shadowOf(a.getPackageManager()).installPackage(info);
        // Clearing the cached instance makes the next SharedStorage call look at the installed
        // packages again.
        Field instance = SharedStorage.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Registers the in-memory provider at the authority that the PackageInfo advertises.
        return Robolectric.buildContentProvider(OtherProvider.class).create(p.authority).get();
    }

    @Test
    public void j26_websiteMirrorSavesThePageAndItsChildrenAndMapsUrlsWithTheirQuery() throws Exception {
        MockWebServer web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                switch (r.getPath()) {
                    case "/slider/index.html":
                        // The index links a stylesheet, a script and three images, one of which
                        // returns 404 and one of which has a query string.
                        return new MockResponse().setBody("<link rel=\"stylesheet\" href=\"css/a.css\"><script src=\"js/a.js\"></script><img src=\"img/gone.png\"><img src=\"img/c.png\"><img class=\"x\" src=\"img/b.png?v=2\">");
                    // The stylesheet refers to two images, relative to its own folder, one quoted
                    // and one unquoted.
                    case "/slider/css/a.css": return new MockResponse().setBody("body { background: url(../img/bg.png) } p { background: url(\"../img/q.png\") }");
                    case "/slider/img/gone.png": return new MockResponse().setResponseCode(404);
                    default: return new MockResponse().setBody("data " + r.getPath());
                }
            }
        });
        web.start();
        try {
            File root = tmp.newFolder("www");
            Object downloader = mirror(root, web.url("/slider/index.html").url());
            // Eight requests: the index, the css, the js, three images from the index and two from
            // the stylesheet.
            assertEquals(8, web.getRequestCount());
            assertTrue(new File(root, "slider/css/a.css").isFile());
            assertTrue(new File(root, "slider/js/a.js").isFile());
            assertTrue(new File(root, "slider/img/bg.png").isFile());
            assertTrue(new File(root, "slider/img/q.png").isFile());
            assertTrue(new File(root, "slider/img/c.png").isFile());
            // A 404 response leaves no file behind.
            assertFalse(new File(root, "slider/img/gone.png").exists());
            String local = WebsiteDownloader.remoteUrlToLocalUri(web.url("/slider/img/b.png?v=2").toString(), root.getPath());
            // The local URI keeps the query in the file name.
            assertEquals(new File(root, "slider/img/b.png?v=2").toURI().toString(), local);
            // A URL that was never mirrored maps to null.
            assertNull(WebsiteDownloader.remoteUrlToLocalUri(web.url("/slider/img/none.png").toString(), root.getPath()));
        } finally {
            web.shutdown();
        }
    }

    /** WebsiteDownloader(root).DownloadFile(url, true), the mirror's own entry (package-private). */
    static Object mirror(File root, URL url) throws Exception {
        // The constructor and DownloadFile are not public, so both are reached through reflection;
        // the result of DownloadFile is passed through unchanged.
        Constructor<WebsiteDownloader> c = WebsiteDownloader.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        WebsiteDownloader d = c.newInstance(root.getPath());
        Method m = WebsiteDownloader.class.getDeclaredMethod("DownloadFile", URL.class, boolean.class);
        m.setAccessible(true);
        return m.invoke(d, url, true);
    }
}
