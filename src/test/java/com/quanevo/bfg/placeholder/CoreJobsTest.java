/*
 * Each test resets state with freshProcess and boots or starts the activity through CoreHarness.
 * It then drives input, messages, purchases, device services, the beacon, permissions and the
 * network through the activity, JProxy and Robolectric shadows. Most engine effects appear only
 * after frame calls and are checked as recorded strings, such as "msg code first second" or
 * nine-field "input" entries. MediaProvider and Answers are small helpers that record what the
 * screenshot and permission tests receive.
 */
package com.quanevo.bfg.placeholder;

import static com.quanevo.bfg.placeholder.CoreHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.test.core.app.ApplicationProvider;

import com.quanevo.bfg.placeholder.network.NetworkManager;
import com.quanevo.cc5.R;
import com.quanevo.common.NativeLibLoader;
import com.quanevo.stubs.EngineRecorder;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** J2 render and input, J3 messages, J19 engine services, J20 beacon, J21 permissions, J25 network. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @Test
    public void j2_engineStartsOnceAllFlagsHoldAndEachFrameDrainsInput() {
        GameActivity a = boot().get();
        frame(a);
        assertEquals(0, count("initHge"));           // no surface yet
        surface(a);
        // surface records surfaceCreated once, but initHge waits for a frame.
        assertEquals(1, engine("surfaceCreated").size());
        frame(a);
        frame(a);
        // Two frames still start the engine only once.
        assertEquals(1, count("initHge"));

        a.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Touch and key events are queued; nothing reaches the engine until the frame.
        assertTrue(engine("input").isEmpty());
        frame(a);
        // The touch entry holds its point twice, 10 20 10 20, with -1 in the last two fields and 0
        // matching ACTION_DOWN in the third. The key entry has -1 in the touch fields and
        // KEYCODE_A's value last.
        assertEquals(List.of("input 0 0 10 20 10 20 -1 -1", "input -1 1000 -1 -1 -1 -1 -1 29"), engine("input"));

        a.onWindowFocusChanged(false);
        // Losing window focus records "force -1 5000" at once, without a frame.
        assertEquals(1, count("force -1 5000"));

        // Soft keyboard text goes through the hidden GameInputView that holds focus.
        EngineRecorder.clear();
        // Boot leaves focus on the hidden input view.
        assertTrue(a.mView.m_InputView.isFocused());
        InputConnection ic = a.mView.m_InputView.onCreateInputConnection(new EditorInfo());
        ic.commitText("hi", 1);
        ic.deleteSurroundingText(1, 0);
        frame(a);
        // Each character gives a 1000 entry and then a 1010 entry, with its code in field 7: 104
        // for h, 105 for i, and 8 for the deleted character.
        assertEquals(List.of("input -1 1000 -1 -1 -1 -1 104 -1", "input -1 1010 -1 -1 -1 -1 104 -1",
                "input -1 1000 -1 -1 -1 -1 105 -1", "input -1 1010 -1 -1 -1 -1 105 -1",
                "input -1 1000 -1 -1 -1 -1 8 -1", "input -1 1010 -1 -1 -1 -1 8 -1"), engine("input"));
    }

    @Test
    public void j2_touchWithoutADownAndReplacedTextReachTheEngineOnce() {
        GameActivity a = started();
        // A move and an up whose down never came start where they are, and the queue empties.
        a.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 20, 0));
        a.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
        // The second frame adds nothing: each event is sent once.
        frame(a);
        frame(a);
        assertEquals(List.of("input 0 2 10 20 10 20 -1 -1", "input 0 1 30 40 30 40 -1 -1"), engine("input"));

        // The keyboard grows its composing word and replaces a selection: the game's text follows.
        EngineRecorder.clear();
        InputConnection ic = a.mView.m_InputView.onCreateInputConnection(new EditorInfo());
        // The view may send composing updates, deletions and the commit in any form; the test only
        // replays the 1000 entries and requires the result "ok".
        ic.setComposingText("he", 1);
        ic.setComposingText("hel", 1);
        ic.finishComposingText();
        ic.setSelection(0, 3);
        ic.commitText("ok", 1);
        frame(a);
        StringBuilder typed = new StringBuilder();
        for (String e : engine("input -1 1000")) {
            // Field 7 of "input -1 1000 -1 -1 -1 -1 104 -1" is 104; 8 removes the last character,
            // and a deletion with nothing typed throws and fails the test.
            int ch = Integer.parseInt(e.split(" ")[7]);
            if (ch == 8) typed.setLength(typed.length() - 1);
            else typed.append((char) ch);
        }
        assertEquals("ok", typed.toString());
    }

    @Test
    public void preferencesReadManyKeysAtOnceDeliverEveryKey() {
        GameActivity a = boot().get();
        AsyncPreferences prefs = new AsyncPreferences(a, "many", Context.MODE_PRIVATE);
        List<String> keys = new ArrayList<>();
        // 2000 keys with default 7, read five times; each round must deliver one map of 2000
        // entries.
        for (int i = 0; i < 2000; i++) keys.add("k" + i);
        for (int round = 0; round < 5; round++) {
            List<java.util.Map<String, Integer>> got = new ArrayList<>();
            // The callback may come from another thread, so the list is guarded both when it is
            // added to and when it is polled.
            prefs.getIntValues(keys, 7, false, m -> { synchronized (got) { got.add(m); } return null; });
            waitUntil("values", () -> { synchronized (got) { return !got.isEmpty(); } });
            assertEquals(2000, got.get(0).size());
        }
    }

    @Test
    public void j3_messagesReachTheEngineOnceInOrderOnTheNextFrame() {
        GameActivity a = started();
        a.m_GameNativeMsgProcessor.pushMessage(12000, "2400");
        a.m_GameNativeMsgProcessor.pushMessage(5000, "sku", "{}");
        // Pushed messages wait for a frame, then appear as "msg code first second"; an absent
        // second parameter leaves a trailing space, as in "msg 12000 2400 ".
        assertTrue(engine("msg").isEmpty());
        frame(a);
        // Two frames, yet each message appears once, in push order.
        frame(a);
        assertEquals(List.of("msg 12000 2400 ", "msg 5000 sku {}"), engine("msg"));
    }

    @Test
    public void j3_pushesFromManyThreadsKeepEachThreadsOrder() throws Exception {
        // No activity here: the library is loaded directly, and the test waits for it before
        // pushing.
        NativeLibLoader.INSTANCE.load();
        waitUntil("library", GameCoreLib::areLibrariesLoaded);
        GameNativeMsgProcessor processor = new GameNativeMsgProcessor();
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            final String name = "t" + t;
            threads.add(new Thread(() -> {
                // Four threads push 200 messages each, 800 in all, each carrying the thread name
                // and a running index.
                for (int i = 0; i < 200; i++) processor.pushMessage(8000, name, String.valueOf(i));
            }));
        }
        for (Thread t : threads) t.start();
        while (threads.stream().anyMatch(Thread::isAlive)) processor.processMessages();
        processor.processMessages();

        List<String> msgs = engine("msg 8000");
        assertEquals(800, msgs.size());
        for (int t = 0; t < 4; t++) {
            int next = 0;
            for (String m : msgs) {
                String[] f = m.split(" ");
                // For "msg 8000 t2 5", f[2] is t2 and f[3] is 5; each thread's indices must come
                // in order from 0 to 199, whatever the interleaving.
                if (f[2].equals("t" + t)) assertEquals(next++, Integer.parseInt(f[3]));
            }
            assertEquals(200, next);
        }
    }

    @Test
    public void purchaseResultsMapToEngineStatesAndRaiseTheUnlockLevel() {
        GameActivity a = started();
        String unlock = a.getPackageName() + ".unlock";
        // Results map as 0, 1 and 7 unchanged and 3 to 11; a null name list gives 11 with an empty
        // name. Afterwards getGameUnlockState reports 2.
        a.nativeCheckPurchase(0, new String[]{unlock});
        a.nativeCheckPurchase(1, new String[]{"x"});
        a.nativeCheckPurchase(7, new String[]{"y"});
        a.nativeCheckPurchase(3, new String[]{"z"});
        a.nativeCheckPurchase(6, null);
        frame(a);
        assertEquals(List.of("msg 6000 0 " + unlock, "msg 6000 1 x", "msg 6000 7 y", "msg 6000 11 z", "msg 6000 11 "),
                engine("msg 6000"));
        assertEquals(2, JProxy.getGameUnlockState());

        // A saved level is restored as message 1000 when it is loaded at start.
        JProxy.saveUnlockState(3);
        assertEquals(3, JProxy.getGameUnlockState());
        // The level is written in the background; the test waits until the preference holds 3.
        waitUntil("saved", () -> a.getPreferences(Context.MODE_PRIVATE).getInt(unlock, 0) == 3);
        // Cleared so that only loadUnlockState can bring 3 back.
        GameActivity.m_nUnlockState = 0;
        a.loadUnlockState();
        waitUntil("unlock", () -> JProxy.getGameUnlockState() == 3);
        frame(a);
        // The loaded level reaches the engine once, on the next frame, as "msg 1000 3 ".
        assertEquals(List.of("msg 1000 3 "), engine("msg 1000"));
    }

    @Test
    public void j19_engineServicesAnswerFromTheDevice() throws Exception {
        GameActivity a = boot().get();
        assertTrue(new File(JProxy.getDocumentsPath()).isDirectory());
        String images = JProxy.getExternalImagesPath();
        assertTrue(images.endsWith("/Pictures/Mystery of Myth/"));
        assertTrue(new File(images).isDirectory());
        assertEquals(Locale.getDefault().getLanguage(), JProxy.getSystemLanguage());
        assertTrue(JProxy.hasConnection());
        // checkIfFileExist is false for the images path, which is a directory.
        assertFalse(JProxy.checkIfFileExist(images));

        File obb = new File(Environment.getExternalStorageDirectory(), "android/obb/" + a.getPackageName());
        // An obb folder named after the package and holding 1024.pak becomes the resources path;
        // freshProcess had set the stored path to empty beforehand.
        assertTrue(obb.mkdirs() && new File(obb, "1024.pak").createNewFile());
        assertEquals(obb.getPath(), JProxy.getExternalResourcesPath());

        JProxy.DisableSleepTimer();
        settle();
        assertTrue(a.mView.getKeepScreenOn());
        JProxy.EnableSleepTimer();
        JProxy.showLoadingScreen();
        settle();
        assertFalse(a.mView.getKeepScreenOn());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadingScreen).getVisibility());
        JProxy.removeLoadingScreen();
        settle();
        assertEquals(View.GONE, a.findViewById(R.id.loadingScreen).getVisibility());

        // The host does not track the window's focus for getCurrentFocus(); hand it the real one.
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        assertSame(a.mView.m_InputView, a.getCurrentFocus());
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        JProxy.showVirtualKeyboard(true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        JProxy.showVirtualKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // With no view holding focus, hiding still hides.
        shadowOf(a).setCurrentFocus(null);
        JProxy.showVirtualKeyboard(true);
        JProxy.showVirtualKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // The screenshot goes into a new MediaStore entry, and its stream is closed.
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // A provider under MediaStore's authority takes the insert; the URI it returns,
        // collection/7, is the one whose output stream is registered below.
        org.robolectric.Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        final boolean[] closed = {false};
        // close is overridden to record that the gallery code closed the stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.withAppendedPath(collection, "7"), out);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 4x4 JPEG, so the bytes are valid image data.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        JProxy.setImageToGallery("shot.jpg", jpeg.toByteArray(), jpeg.size());
        settle();
        assertEquals("image/jpeg", MediaProvider.s_inserted.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(out.size() > 0);
        assertTrue(closed[0]);
    }

    @Test
    public void j20_advertisingIdBeaconIsSentToTheConfiguredServer() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            String before = System.getProperty("requestToServer.redirect");
            // The beacon is redirected to the local server through a system property, which
            // finally restores so later tests see the old value or none.
            System.setProperty("requestToServer.redirect", "http://127.0.0.1:" + server.getPort());
            try {
                boot();
                waitUntil("beacon", () -> server.getRequestCount() > 0);
                RecordedRequest r = server.takeRequest(1, TimeUnit.SECONDS);
                assertEquals("GET", r.getMethod());
                // The beacon must be a GET to this path with an idfa_counter parameter and
                // platform google; the counter's value is not checked.
                assertEquals("/dev/index.php", r.getRequestUrl().encodedPath());
                assertNotNull(r.getRequestUrl().queryParameter("idfa_counter"));
                assertEquals("google", r.getRequestUrl().queryParameter("idfa_platform"));
            } finally {
                if (before == null) System.clearProperty("requestToServer.redirect");
                else System.setProperty("requestToServer.redirect", before);
            }
        }
    }

    /** The device's media store: takes the new entry's values and gives it id 7. */
    public static class MediaProvider extends android.content.ContentProvider {
        static android.content.ContentValues s_inserted;

        public boolean onCreate() { return true; }

        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, android.content.ContentValues values) {
            // Keeps the last insert's values in a static field, which the screenshot test reads.
            s_inserted = values;
            return Uri.withAppendedPath(uri, "7");
        }

        public int delete(Uri uri, String s, String[] a) { return 0; }

        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** Records what Permission reports. */
    static class Answers implements PermissionCallback {
        final List<String> log = new ArrayList<>();
        /**
         * Returned from both the denied and disabled callbacks; false unless a test sets it.
         */
        boolean again;

        public void onPermissionsGranted() { log.add("granted"); }

        public boolean onPermissionPreviouslyDenied(String p) { log.add("denied " + p); return again; }

        public boolean onPermissionDisabled(String p) { log.add("disabled " + p); return again; }
    }

    @Test
    public void j21_permissionsReportGrantRationaleOrDisabled() {
        // Granted already, so boot's notification request does not stay open.
        shadowOf((android.app.Application) ApplicationProvider.getApplicationContext())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GameActivity a = boot().get();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // First ask: the system dialog is requested; the user's grant is then reported.
        Answers first = new Answers();
        a.mPermissions.getPermission(storage, first);
        // The request is made asynchronously; the test waits until the last request includes
        // storage.
        waitUntil("request", () -> shadowOf(a).getLastRequestedPermission() != null
                && List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(storage));
        shadowOf(a.getApplication()).grantPermissions(storage);
        // The result is handed back by hand, with the request's own code and a grant.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(List.of("granted"), first.log);

        // Denied before with a rationale: the callback decides, here not to ask again.
        String camera = Manifest.permission.CAMERA;
        // With a rationale to show, the callback is asked instead of the system; again is false,
        // so nothing more is logged.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        Answers rationale = new Answers();
        a.mPermissions.getPermission(camera, rationale);
        settle();
        assertEquals(List.of("denied " + camera), rationale.log);

        // Asked before and denied for good: reported as disabled, and the settings screen opens.
        String mic = Manifest.permission.RECORD_AUDIO;
        // The first ask for the microphone is neither granted nor answered.
        a.mPermissions.getPermission(mic, new Answers());
        settle();
        Answers disabled = new Answers();
        disabled.again = true;
        // The second ask, without a rationale, reports disabled; again is true, and a settings
        // intent is expected among the started activities.
        a.mPermissions.getPermission(mic, disabled);
        settle();
        assertEquals(List.of("disabled " + mic), disabled.log);
        Intent settings = shadowOf(a).getNextStartedActivity();
        // Other activities may have been started first, so the queue is scanned for the settings
        // action.
        while (settings != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()))
            settings = shadowOf(a).getNextStartedActivity();
        assertNotNull(settings);
    }

    @Test
    public void j25_networkIsFollowedWhileTheActivityIsStarted() throws Exception {
        ActivityController<GameActivity> c = boot();
        GameActivity a = c.get();
        Field f = GameActivity.class.getDeclaredField("mNetworkManager");
        f.setAccessible(true);
        // The manager is private, so it is read by reflection.
        NetworkManager network = (NetworkManager) f.get(a);
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager scm = shadowOf(cm);
        assertTrue(network.isConnected());
        // Counted now so that stop and start can be checked against it.
        int started = scm.getNetworkCallbacks().size();
        assertTrue(started >= 1);

        scm.setActiveNetworkInfo(null);
        // Each registered callback is called directly, with a null network, after the shadow's
        // active network is changed.
        for (ConnectivityManager.NetworkCallback cb : scm.getNetworkCallbacks()) cb.onLost(null);
        assertFalse(network.isConnected());
        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback cb : scm.getNetworkCallbacks()) cb.onAvailable(null);
        assertTrue(network.isConnected());

        // Stopped: no more callbacks, and a comeback reminder is scheduled until the next start.
        c.pause().stop();
        // Stopping removes exactly one callback and schedules an alarm; starting again clears the
        // alarm and restores the count.
        assertEquals(started - 1, scm.getNetworkCallbacks().size());
        AlarmManager alarms = a.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        c.start();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(started, scm.getNetworkCallbacks().size());
    }
}
