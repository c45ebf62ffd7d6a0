/*
 * Robolectric tests that boot the game activity through the shop harness and check shop rules
 * against recorded engine messages, analytics events, preferences and local stub servers. The
 * rules covered are purchase restores and updates from the billing store, payments that cannot go
 * through, catalogue prices under a German locale, rate-prompt counts, the More Games page URL,
 * shared storage merging and the two-day page cache. Tests that start servers or change the static
 * store platform undo that in a finally block, so the tests that follow start from the same setup.
 */
package com.quanevo.shop;

import static com.quanevo.bfg.placeholder.CoreHarness.engine;
import static com.quanevo.bfg.placeholder.CoreHarness.settle;
import static com.quanevo.bfg.placeholder.CoreHarness.sleep;
import static com.quanevo.bfg.placeholder.CoreHarness.waitUntil;
import static com.quanevo.shop.ShopHarness.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.JProxy;
import com.quanevo.bfg.placeholder.RateManager;
import com.quanevo.bfg.placeholder.StorePlatform;
import com.quanevo.bfg.placeholder.UI.MoreGamesFragment;
import com.quanevo.bfg.placeholder.billing.BillingService;
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorage;
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorageProvider;
import com.quanevo.cc5.R;
import com.quanevo.stubs.yookassa.YooKassaServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The rules the shop jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {
    /**
     * Gives each test its own folder, deleted afterwards; only the page-cache test uses it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so whatever state fresh sets up is the same at the start of each
        // one.
        fresh(0);
    }

    /**
     * Builds a billing Purchase from its JSON form, with only the product id, raw purchaseState
     * and token varying while order id, package, time and signature are fixed; the constructor
     * parses the JSON, hence the throws clause.
     */
    static Purchase purchase(String product, int state, String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.quanevo.cc5\",\"productId\":\"" + product
                + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\"}", "sig");
    }

    /**
     * A BillingResult carrying only a response code, which is all the callbacks below are given.
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void restoreReportsOwnedPurchasesAndUnlocksOnlyUpward() throws Exception {
        GameActivity a = boot().get();
        BillingService store = a.getBillingService();
        String unlock = a.getPackageName() + ".unlock";
        // One frame after boot, then the recorder is cleared, so the expected lists hold only the
        // messages these store callbacks cause.
        frames(a, 1);
        EngineRecorderClear();
        // The store answers the restore: the unlock is owned, the other purchase still pending.
        store.onQueryPurchasesResponse(result(BillingResponseCode.OK), Arrays.asList(purchase(unlock, 0, "t1"), purchase("gems", 4, "t2")));
        // A failed query with no purchases; the expected list shows it as a message of its own
        // with code 11 and an empty product, while the pending gems purchase adds none.
        store.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE), Collections.emptyList());
        frames(a, 1);
        // Two messages in callback order: code 0 with the owned unlock's product id, then the
        // failed query.
        assertEquals(Arrays.asList("msg 6000 0 " + unlock, "msg 6000 11 "), engine("msg 6000"));
        // The owned unlock raises the game unlock state to 2.
        assertEquals(2, JProxy.getGameUnlockState());
        // The preference write happens later, so the test polls until the value under the
        // package-scoped unlock key reads 2.
        waitUntil("stored", () -> a.getPreferences(Context.MODE_PRIVATE).getInt(unlock, 0) == 2);

        // Preset a higher state; a further owned unlock purchase must leave 3 in place, which is
        // the only-upward rule in the test's name.
        JProxy.saveUnlockState(3);
        store.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase(unlock, 0, "t3")));
        assertEquals(3, JProxy.getGameUnlockState());
        // A failed purchase flow reaches the engine as a failure and unlocks nothing.
        JProxy.saveUnlockState(0);
        // A null purchase list together with a non-OK code must be accepted.
        store.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        frames(a, 1);
        assertEquals(0, JProxy.getGameUnlockState());
        // The new purchase and the cancellation append the same two messages again, so the list
        // grows to four.
        assertEquals(Arrays.asList("msg 6000 0 " + unlock, "msg 6000 11 ", "msg 6000 0 " + unlock, "msg 6000 11 "), engine("msg 6000"));
    }

    /**
     * Clears the recorded engine messages; the tests call it after boot so later comparisons see
     * only their own messages.
     */
    private static void EngineRecorderClear() {
        com.quanevo.stubs.EngineRecorder.clear();
    }

    @Test
    public void storeItemsThatCannotBePaidEndUnpaidWithTheirState() throws Exception {
        // A local stub of the payment API, stopped in the finally block even when an assertion
        // fails.
        YooKassaServer server = new YooKassaServer(0);
        try {
            GameActivity a = boot().get();
            // Points the billing service at the stub so the payment request lands there.
            a.getBillingService().setYooKassaUrl(server.apiUrl());
            frames(a, 1);
            EngineRecorderClear();
            // Three items: a price that is not a number, a dollar price and a rouble price; per
            // the expected list only the rouble one creates a payment at the stub.
            JProxy.startPurchaseItem("free", ShopJobsTest.item("free", "₽"));
            JProxy.startPurchaseItem("coins", ShopJobsTest.item("0.99", "$"));
            JProxy.startPurchaseItem("gems", ShopJobsTest.item("99", "руб."));
            // Exactly one payment id means only the rouble item reached the stub; cancelling it
            // drives that purchase to its end state.
            waitUntil("payment", () -> server.paymentIds().size() == 1);
            server.markCanceled(server.paymentIds().get(0));
            // Each poll runs a frame first and then counts; the wait ends once three results have
            // been recorded.
            waitUntil("cancelled", () -> {
                frames(a, 1);
                return engine("msg 6000").size() == 3;
            });
            // Bad price: nothing asked; dollars go to the store, which is absent; the cancelled payment.
            assertEquals(Arrays.asList("msg 6000 11 free", "msg 6000 11 coins", "msg 6000 1 gems"), engine("msg 6000"));
            // No revenue event, since none of the three items was paid.
            assertTrue(events("custom_revenue").isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void amazonPricesReadTheSameUnderAnyLocale() {
        try {
            GameActivity a = boot(StorePlatform.StorePlatformType.AMAZON_APPSTORE).get();
            PurchasingListener l = a.getBillingService().getPurchasingListener();
            l.onProductDataResponse(ShopJobsTest.catalogue("$1,299.00"));
            l.onProductDataResponse(ShopJobsTest.catalogue("1,99 €"));
            l.onPurchaseResponse(ShopJobsTest.purchase(PurchaseResponse.RequestStatus.SUCCESSFUL,
                    new UserDataBuilder().setUserId("u1").setMarketplace("DE").build()));
            frames(a, 1);
            List<String> prices = engine("msg 5000");
            // In arrival order, the first catalogue price "$1,299.00" is expected as 0.0 and the
            // second, "1,99 €", as 1.99.
            assertTrue(prices.get(0), prices.get(0).contains("\"price_decimal\":\"0.0\""));
            assertTrue(prices.get(1), prices.get(1).contains("\"price_decimal\":\"1.99\""));
            // The purchase event carries 1.99, the price from the second catalogue answer.
            assertEquals(1.99, (double) events("purchase").get(0).params.get("price"), 0.001);
        } finally {
            // The store platform is set through a static setter, so it is put back to Google Play
            // for the tests that follow.
            StorePlatform.setStorePlatformType(StorePlatform.StorePlatformType.GOOGLE_PLAY);
        }
    }

    @Test
    public void rateCountsPersistAndAskingStopsAfterNeverOrThreeShowings() {
        GameActivity a = boot().get();
        // The activity's static rate manager; a second manager made over the same preferences must
        // see what this one saved.
        RateManager first = GameActivity.m_rateManager;
        first.increaseRateCount();
        first.increaseRateCount();
        // Let the save finish before a new manager reads the preferences.
        settle();
        RateManager later = new RateManager(GameActivity.m_SharedPreferences);
        // The count loads asynchronously, so poll until it reads 2.
        waitUntil("loaded", () -> later.getRateCount() == 2);
        // Two showings are not enough to stop asking; the third increase below is.
        assertFalse(later.isAppRated());
        later.increaseRateCount();
        assertTrue(later.isAppRated());

        // commit() writes at once, so the fresh manager reads cleared preferences.
        a.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        RateManager fresh = new RateManager(GameActivity.m_SharedPreferences);
        // One press of never is enough to stop asking.
        fresh.increaseNeverRateDialogCount();
        assertTrue(fresh.isAppRated());
        settle();
        // The never count is saved under RateManager.KEY_NEVER with value 1.
        assertEquals(1, a.getPreferences(Context.MODE_PRIVATE).getInt(RateManager.KEY_NEVER, 0));
    }

    @Test
    public void moreGamesTakesTheCdnFromGeoipAndFallsBackOnABadAnswer() throws Exception {
        // Three queued answers: a CDN URL padded with spaces, a value that is not a URL, and a
        // server error.
        MockWebServer geoip = new MockWebServer();
        geoip.enqueue(new MockResponse().setBody("{\"cdn\":{\"current\":\" http://cdn.test/slider/ \"}}"));
        geoip.enqueue(new MockResponse().setBody("{\"cdn\":{\"current\":\"not a url\"}}"));
        geoip.enqueue(new MockResponse().setResponseCode(500));
        // Fixed port 8086, where the test expects the /geoip request to arrive.
        geoip.start(8086);
        try {
            online();
            GameActivity a = boot().get();
            // Fallback: the app's moregames_url string with "?json=" appended.
            String fallback = a.getString(R.string.moregames_url) + "?json=";
            // The part before the first brace is the URL without its JSON payload; the padded CDN
            // is trimmed and external/get-slider?json= is appended to it.
            assertEquals("http://cdn.test/slider/external/get-slider?json=", page(a).split("\\{")[0]);
            // A value that is not a URL and a 500 answer both give the fallback.
            assertEquals(fallback, page(a).split("\\{")[0]);
            assertEquals(fallback, page(a).split("\\{")[0]);
            // Only the first request's path is checked; it is the geoip lookup.
            assertEquals("/geoip", geoip.takeRequest().getPath());
        } finally {
            geoip.shutdown();
        }
    }

    /** JProxy.acceptAdsOffer(5): the page the More Games fragment loads. */
    static String page(GameActivity a) {
        JProxy.acceptAdsOffer(5);
        // The fragment is shown asynchronously, so poll the container until it holds a
        // MoreGamesFragment.
        waitUntil("fragment", () -> a.getSupportFragmentManager().findFragmentById(R.id.moreGamesFrag) instanceof MoreGamesFragment);
        WebView web = a.getSupportFragmentManager().findFragmentById(R.id.moreGamesFrag).requireView().findViewById(R.id.web_more);
        // Poll until the WebView's shadow records a loaded URL; that URL is what the method
        // returns.
        waitUntil("page", () -> org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl() != null);
        String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
        // Return to the game and let pending work run before the next call shows the fragment
        // again.
        a.runGameAfterMoreGamesIsShown();
        settle();
        return url;
    }

    @Test
    public void sharedStorageKeepsOwnRecordsOnATieAndIgnoresOtherSigners() throws Exception {
        GameActivity a = boot().get();
        // A family app signed with a different signature; its row is newer (999) and holds another
        // value (9).
        ShopJobsTest.OtherProvider stranger = ShopJobsTest.familyApp(a, "com.quanevo.stranger", new Signature("ef01"));
        stranger.rows.put("level", new String[]{"9", "999"});
        ContentValues own = new ContentValues();
        own.put("key", "level");
        own.put("value", "3");
        own.put("updated", "150");
        // The own record goes in through the app's own content provider with timestamp 150.
        a.getContentResolver().insert(Uri.parse(SharedStorageProvider.CONTENT_STR), own);
        // The first lookup starts loading; the poll then waits until the key is there.
        SharedStorage.hasKey(a, "level");
        waitUntil("loaded", () -> SharedStorage.hasKey(a, "level"));
        // The stranger's newer row is ignored because of its signer, so the own value 3 stays.
        assertEquals("3", SharedStorage.getValue(a, "level"));

        ShopJobsTest.OtherProvider sibling = ShopJobsTest.familyApp(a, "com.quanevo.sibling", new Signature("abcd"));
        // Same timestamp 150 as the own record but a different value: a tie.
        sibling.rows.put("level", new String[]{"8", "150"});
        SharedStorage.hasKey(a, "level");
        // On the tie the own value wins and is written back into the sibling's rows.
        waitUntil("written back", () -> sibling.rows.get("level")[0].equals("3"));
        assertEquals("3", SharedStorage.getValue(a, "level"));
    }

    @Test
    public void websiteCacheIsReusedForTwoDaysThenFetchedAgain() throws Exception {
        // Two pages, then a server error for a third fetch.
        MockWebServer web = new MockWebServer();
        for (int i = 0; i < 2; i++) web.enqueue(new MockResponse().setBody("<p>page " + i + "</p>"));
        web.enqueue(new MockResponse().setResponseCode(500));
        web.start();
        try {
            File root = tmp.newFolder("www");
            File page = new File(root, "m/index.html");
            ShopJobsTest.mirror(root, web.url("/m/index.html").url());
            // 47 hours old, under the two-day limit of 48 hours, so the second mirror call reuses
            // it without a request.
            page.setLastModified(System.currentTimeMillis() - 47 * 3600 * 1000L);
            ShopJobsTest.mirror(root, web.url("/m/index.html").url());
            assertEquals(1, web.getRequestCount());
            // Reusing the page leaves its time alone; it is still more than 46 hours old.
            assertTrue(page.lastModified() < System.currentTimeMillis() - 46 * 3600 * 1000L);
            // 49 hours old is past 48 hours, so the page is fetched again and the second body
            // replaces it.
            page.setLastModified(System.currentTimeMillis() - 49 * 3600 * 1000L);
            ShopJobsTest.mirror(root, web.url("/m/index.html").url());
            assertEquals(2, web.getRequestCount());
            assertEquals("<p>page 1</p>", new String(java.nio.file.Files.readAllBytes(page.toPath())));
            page.setLastModified(System.currentTimeMillis() - 49 * 3600 * 1000L);
            // With the cache stale and the server answering 500, mirror fails with an
            // InvocationTargetException.
            assertThrows(java.lang.reflect.InvocationTargetException.class, () -> ShopJobsTest.mirror(root, web.url("/m/index.html").url()));
            // The failed fetch leaves the cached page as it was.
            assertEquals("<p>page 1</p>", new String(java.nio.file.Files.readAllBytes(page.toPath())));
        } finally {
            web.shutdown();
        }
    }
}
