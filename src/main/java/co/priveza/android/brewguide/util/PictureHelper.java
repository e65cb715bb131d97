package co.priveza.android.brewguide.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Profile images live as files in the app's pictures folder (shared with the camera through the
 * FileProvider), named after the user id.
 */
public class PictureHelper {

    private static final String TAG = "PictureHelper";

    /**
     * The file's path only; nothing is created on disk (see checkFileExsistAndCreate).
     */
    public static File createImageFile(Context context, String name, String suffix) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name + suffix);
    }

    public static String getProfileIconName(String userId) {
        return "icon_" + userId;
    }

    public static String getProfilePhotoName(String userId) {
        return "photo_" + userId;
    }

    public static void checkFileExsistAndCreate(File file) {
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "cannot create " + file, e);
        }
    }

    /**
     * The stored profile icon, or null when there is none.
     */
    public static Bitmap getProfileImage(Context context, String userId) {
        return BitmapFactory.decodeFile(createImageFile(context, getProfileIconName(userId), ".jpg").getPath());
    }

    /**
     * Writes bitmap as the user's icon and photo, the two files a profile download also writes.
     */
    public static void saveProfileImages(Context context, Bitmap bitmap, String userId) {
        for (String name : new String[]{getProfileIconName(userId), getProfilePhotoName(userId)}) {
            File file = createImageFile(context, name, ".jpg");
            checkFileExsistAndCreate(file);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, "cannot write " + file, e);
            }
        }
    }

    public static void saveImageToGallery(Context context, Bitmap bitmap, String name) {
        MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name, null);
    }
}
