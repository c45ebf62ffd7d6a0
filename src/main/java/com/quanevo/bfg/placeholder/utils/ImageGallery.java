/*
 * Saves image bytes into the device's shared picture collection. On Android 10 and later it uses
 * the MediaStore insert-then-write API; on older versions it writes the file directly and then
 * registers it with MediaStore. If the file or stream cannot be opened, it requests storage
 * permission and retries.
 */
package com.quanevo.bfg.placeholder.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.quanevo.bfg.placeholder.App;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.PermissionCallback;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageGallery {
    public static void setImageToGallery(String fileName, byte[] buffer, int imageDataSize){
        FileOutputStream outStream = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On this branch the bytes are decoded and re-encoded as JPEG at quality 100, so
                // the stored image is JPEG even when the input was another format the decoder
                // accepts, and fileName plays no part.
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                ContentResolver resolver = GameActivity.getGameActivity().getContentResolver();

                Uri imageCollection = MediaStore.Images.Media.getContentUri( MediaStore.VOLUME_EXTERNAL_PRIMARY );
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // Inserting the row first yields the content URI that the encoded bytes are then
                // written to.
                Uri uri = resolver.insert(imageCollection, values);
                OutputStream outputStream = resolver.openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
            } else {
                // Older versions write the raw bytes unchanged to fileName and then point a
                // MediaStore row at that path through the DATA column.
                outStream = new FileOutputStream(fileName);
                outStream.write(buffer);

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATA, fileName);
                App.getApp().getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (FileNotFoundException e) {
            final GameActivity activity = GameActivity.getGameActivity();

            activity.mPermissions.getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    // On grant the same call repeats with the same arguments; a further
                    // FileNotFoundException would request the permission again.
                    ImageGallery.setImageToGallery(fileName, buffer, imageDataSize);
                }

                @Override
                public boolean onPermissionPreviouslyDenied(String permission) {
                    Toast.makeText(GameActivity.getGameActivity().getApplicationContext(), String.format("You must enable %s permission to save image", permission), Toast.LENGTH_LONG).show();
                    return false;
                }

                @Override
                public boolean onPermissionDisabled(String permission) {
                    Toast.makeText(GameActivity.getGameActivity().getApplicationContext(), String.format("You must enable %s permission to save image", permission), Toast.LENGTH_LONG).show();
                    return false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Only the older branch sets outStream; an error while closing it is ignored.
            if(outStream != null){
                try {
                    outStream.close();
                } catch (Exception e){
                }
            }
        }
    }
}
