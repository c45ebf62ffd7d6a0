// Stand-in for com.google.android.play.core.assetpacks.AssetPackManager (Play Asset Delivery): the
// Play Store's delivery service. Every pack asked for is served: a fetch needs a network
// connection, then the pack goes PENDING -> DOWNLOADING (PACK_BYTES in STEPS steps) ->
// TRANSFERRING -> COMPLETED, its bytes written under files/assetpacks/<name>/assets, where
// getPackLocation finds it from then on. Updates reach the listeners on the main thread.
// cancel() stops a running fetch and returns the CANCELED states, which reach the listeners too.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a class here, while the library's AssetPackManager is an interface; removePack and
 * getAssetLocation are not offered.
 */
public class AssetPackManager {
    public static final long PACK_BYTES = 256 * 1024;
    static final int STEPS = 4;
    static final long STEP_MILLIS = 100;

    final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, AssetPackState> active = new HashMap<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    private File packDir(String name) {
        return new File(context.getFilesDir(), "assetpacks/" + name);
    }

    public AssetPackLocation getPackLocation(String name) {
        File dir = packDir(name);
        return new File(dir, "assets").isDirectory() ? new AssetPackLocation(dir.getPath()) : null;
    }

    public Map<String, AssetPackLocation> getPackLocations() {
        Map<String, AssetPackLocation> map = new HashMap<>();
        String[] names = new File(context.getFilesDir(), "assetpacks").list();
        if (names != null)
            for (String name : names) {
                AssetPackLocation location = getPackLocation(name);
                if (location != null) map.put(name, location);
            }
        return map;
    }

    private synchronized AssetPackState state(String name) {
        if (getPackLocation(name) != null)
            return new AssetPackState(name, AssetPackStatus.COMPLETED, 0, PACK_BYTES, PACK_BYTES);
        AssetPackState running = active.get(name);
        return running != null ? running : new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, 0, 0, PACK_BYTES);
    }

    private AssetPackStates states(List<String> names) {
        Map<String, AssetPackState> map = new HashMap<>();
        for (String name : names) map.put(name, state(name));
        return new AssetPackStates(map);
    }

    public Task<AssetPackStates> getPackStates(List<String> names) {
        return Tasks.forResult(states(names));
    }

    public synchronized Task<AssetPackStates> fetch(List<String> names) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            return Tasks.forException(new AssetPackException(AssetPackErrorCode.NETWORK_ERROR));
        for (String name : names) {
            if (getPackLocation(name) != null || active.containsKey(name)) continue;
            active.put(name, new AssetPackState(name, AssetPackStatus.PENDING, 0, 0, PACK_BYTES));
            main.post(() -> step(name, 0));
        }
        return Tasks.forResult(states(names));
    }

    private void step(String name, int n) {
        AssetPackState update;
        synchronized (this) {
            if (!active.containsKey(name)) return;
            if (n == 0) {
                update = active.get(name);
            } else if (n <= STEPS) {
                // Progress is simulated: step n reports PACK_BYTES * n / STEPS, so 65536, 131072,
                // 196608 and 262144 bytes, one step every STEP_MILLIS, where the library reports
                // the real transfer.
                update = new AssetPackState(name, AssetPackStatus.DOWNLOADING, 0, PACK_BYTES * n / STEPS, PACK_BYTES);
            } else if (n == STEPS + 1) {
                update = new AssetPackState(name, AssetPackStatus.TRANSFERRING, 0, PACK_BYTES, PACK_BYTES);
            } else {
                update = install(name);
                active.remove(name);
            }
            if (n <= STEPS + 1) active.put(name, update);
        }
        for (AssetPackStateUpdateListener listener : listeners) listener.onStateUpdate(update);
        if (n <= STEPS + 1) main.postDelayed(() -> step(name, n + 1), STEP_MILLIS);
    }

    private AssetPackState install(String name) {
        File tmp = new File(packDir(name), "transfer");
        try {
            if (!tmp.isDirectory() && !tmp.mkdirs()) throw new IOException("cannot create " + tmp);
            try (FileOutputStream out = new FileOutputStream(new File(tmp, name + ".pak"))) {
                // The installed pack is a single zero-filled file named after the pack, whereas
                // Play delivers the pack's own asset files.
                out.write(new byte[(int) PACK_BYTES]);
            }
            if (!tmp.renameTo(new File(packDir(name), "assets"))) throw new IOException("cannot install " + name);
            return new AssetPackState(name, AssetPackStatus.COMPLETED, 0, PACK_BYTES, PACK_BYTES);
        } catch (IOException e) {
            return new AssetPackState(name, AssetPackStatus.FAILED, -100, PACK_BYTES, PACK_BYTES);
        }
    }

    public synchronized AssetPackStates cancel(List<String> names) {
        Map<String, AssetPackState> map = new HashMap<>();
        for (String name : names) {
            if (active.remove(name) == null) {
                map.put(name, state(name));
                continue;
            }
            AssetPackState canceled = new AssetPackState(name, AssetPackStatus.CANCELED, 0, 0, PACK_BYTES);
            map.put(name, canceled);
            main.post(() -> {
                for (AssetPackStateUpdateListener listener : listeners) listener.onStateUpdate(canceled);
            });
        }
        return new AssetPackStates(map);
    }

    /** Downloads here never wait for Wi-Fi, so the user has nothing to confirm. */
    public Task<Integer> showConfirmationDialog(Activity activity) {
        return Tasks.forResult(Activity.RESULT_OK);
    }
}
