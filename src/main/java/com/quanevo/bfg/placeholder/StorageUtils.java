/*
 * Lists distinct storage root paths: the primary external storage directory first, then the volume
 * root of each app-specific external files directory, skipping duplicates.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Storage volume roots, the primary external one first. */
public class StorageUtils {

    public static class StorageInfo {
        public final String path;

        StorageInfo(String path) {
            this.path = path;
        }
    }

    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<>();
        add(list, Environment.getExternalStorageDirectory());
        // Without an App instance, only the primary directory is listed.
        Context context = App.getApp();
        if (context != null) {
            // App dirs look like <root>/Android/data/<pkg>/files; the part before /Android/ is the volume root.
            for (File dir : context.getExternalFilesDirs(null)) {
                // Entries for unavailable volumes can be null.
                if (dir == null) continue;
                String p = dir.getAbsolutePath();
                int i = p.indexOf("/Android/");
                // For example, /storage/sdcard1/Android/data/pkg/files gives /storage/sdcard1; a
                // path with no /Android/ after its first character is used whole.
                add(list, new File(i > 0 ? p.substring(0, i) : p));
            }
        }
        return list;
    }

    private static void add(List<StorageInfo> list, File root) {
        if (root == null) return;
        String path = root.getAbsolutePath();
        for (StorageInfo s : list) {
            if (s.path.equals(path)) return;
        }
        list.add(new StorageInfo(path));
    }
}
