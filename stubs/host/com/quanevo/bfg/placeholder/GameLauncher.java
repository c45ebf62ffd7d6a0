// Stand-in for the Android system that starts the app (the host part of the start command):
// Robolectric plays the device. It launches GameActivity as the launcher does, lets the main
// looper run through boot, plays the GL thread's part (GLSurfaceView never calls its renderer
// here), then prints what the screen shows and writes a PNG screenshot.
// Run: mvn -q test -Dtest=GameLauncher [-Dlaunches=2 for a later start]
package com.quanevo.bfg.placeholder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanevo.cc5.R;
import com.quanevo.signin.SignInServer;
import com.quanevo.stubs.yookassa.YooKassaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land")
public class GameLauncher {

    @Test
    public void start() throws Exception {
        // The payment and support sign-in servers that the settings point at, on this machine.
        YooKassaServer payments = new YooKassaServer(18765);
        SignInServer signIn = SignInServer.start(RuntimeEnvironment.getApplication().getString(R.string.desk_signin_url));
        // The device is on Wi-Fi (the servers the settings name are on this machine).
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        int launches = Integer.getInteger("launches", 1);
        ActivityController<GameActivity> controller = null;
        for (int i = 1; i <= launches; i++) {
            if (controller != null) {
                // The user leaves and the process ends: its memory (the start count read once
                // per process, More Games already shown) goes; the stored data stays.
                controller.pause().stop().destroy();
                GameActivity.m_bIsMoregamesShown = false;
                Field startCount = GameActivity.StartCount.class.getDeclaredField("m_nStartCount");
                startCount.setAccessible(true);
                ((AtomicInteger) startCount.get(null)).set(-1);
            }
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
            runBoot(controller.get());
        }
        GameActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== Screen (launch " + launches + ") ===");
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        payments.stop();
        signIn.stop();
    }

    /** Main looper until boot is through; then the GL thread's surface and frame callbacks. */
    private static void runBoot(GameActivity activity) throws InterruptedException {
        GameView view = activity.mView;
        boolean surface = false;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!surface && view.getWidth() > 0) {
                view.m_Renderer.onSurfaceCreated(null, null);
                view.m_Renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
                surface = true;
            }
            if (surface) view.m_Renderer.onDrawFrame(null);
            if (i > 40 && view.getVisibility() == View.VISIBLE) break;
            Thread.sleep(50);
        }
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            view.m_Renderer.onDrawFrame(null);
        }
    }

    private static void print(View v, String indent) {
        if (!v.isShown()) return;
        String id = v.getId() > 0 && v.getResources() != null ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View v) {
        try {
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
