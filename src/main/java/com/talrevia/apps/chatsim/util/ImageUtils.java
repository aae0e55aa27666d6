package com.talrevia.apps.chatsim.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.talrevia.apps.chatsim.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picture helpers: loading scaled bitmaps, output files for photos and crops, EXIF turning, md5.
 */
public class ImageUtils {

    /**
     * Decodes the picture at the Uri. With resize, its longer side is brought down to at most
     * MainActivity.PIC_MAX_SIZE. Throws IOException when the Uri can't be read or decoded.
     */
    public static Bitmap getBitmapAndResize(Context context, Uri uri, boolean resize) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, opts);
        in.close();
        int longer = Math.max(opts.outWidth, opts.outHeight);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (resize && longer / (opts.inSampleSize * 2) >= MainActivity.PIC_MAX_SIZE) {
            opts.inSampleSize *= 2;
        }
        in = context.getContentResolver().openInputStream(uri);
        Bitmap b = BitmapFactory.decodeStream(in, null, opts);
        in.close();
        if (b == null) {
            throw new IOException("Could not decode image " + uri);
        }
        longer = Math.max(b.getWidth(), b.getHeight());
        if (resize && longer > MainActivity.PIC_MAX_SIZE) {
            float f = (float) MainActivity.PIC_MAX_SIZE / longer;
            b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * f)), Math.max(1, Math.round(b.getHeight() * f)), true);
        }
        return b;
    }

    public static Uri getOutputMediaFileUri(Context context, int type, boolean privateDir) {
        File f = getOutputMediaFile(context, type, privateDir);
        return f == null ? null : Uri.fromFile(f);
    }

    /**
     * A new, timestamped file for a picture. The app's own pictures folder serves
     * privateDir; otherwise the shared pictures folder, which needs the storage permission. Null
     * when the folder can't be made.
     */
    public static File getOutputMediaFile(Context context, int type, boolean privateDir) {
        File dir = privateDir ? context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ChatSim");
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + stamp + ".jpg");
    }

    public static Uri saveBitmapToLocation(Bitmap b, File f) throws IOException {
        OutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return Uri.fromFile(f);
    }

    /**
     * Turns and/or mirrors the bitmap as the ExifInterface.ORIENTATION_* value says.
     */
    public static Bitmap applyOrientation(Bitmap b, int orientation) {
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.setRotate(-90);
                break;
            default:
                return b;
        }
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the bitmap as a private file of the app and returns its name, for openFileInput.
     */
    public static String createImageFromBitmap(Context context, Bitmap b, String name) throws IOException {
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return name;
    }
}
