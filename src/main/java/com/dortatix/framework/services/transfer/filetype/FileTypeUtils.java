package com.dortatix.framework.services.transfer.filetype;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Base64;

import com.dortatix.framework.services.transfer.Transfer;

import java.io.ByteArrayOutputStream;

public class FileTypeUtils {

    /**
     * The public directory that received files of the type are written to.
     */
    public static String getDirectory(Transfer.SupportedTypes type) {
        switch (type) {
            case Images:
                return Environment.DIRECTORY_PICTURES;
            case Videos:
                return Environment.DIRECTORY_MOVIES;
            case Audio:
                return Environment.DIRECTORY_MUSIC;
            default:
                return Environment.DIRECTORY_DOCUMENTS;
        }
    }

    /**
     * Draws the drawable at its own size (1x1 when it has none) and returns the PNG as base64.
     */
    public static String drawableToBase64String(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
