/*
 * Robolectric tests of the chat's picture messages, from three sources: a picked file, the camera
 * button, and a content Uri from the gallery. They check the bitmaps each chat row shows and the
 * full-screen PictureActivity. DeviceMediaStore is registered under the media store authority, and
 * the app's camera output Uri points into its file list. Each step follows the same order: tap a
 * button, take the intent it started for a result, write the JPEG the answer refers to, then
 * deliver the result. The main looper is idled before the list is read.
 */
package com.talrevia.apps.chatsim;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.talrevia.apps.chatsim.view.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.talrevia.apps.chatsim.FutureMessageTest.launchWithContact;
import static com.talrevia.apps.chatsim.FutureMessageTest.openChat;
import static android.provider.MediaStore.ACTION_IMAGE_CAPTURE;
import static android.provider.MediaStore.EXTRA_OUTPUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageMessageTest extends AppTest {

    /**
     * Replaced before every test by deviceHasAMediaStore; cameraFile and the gallery step both
     * index into its files list.
     */
    private DeviceMediaStore mediaStore;

    @Before
    public void deviceHasAMediaStore() {
        // Registering under MediaStore.AUTHORITY makes the app's call() and openFile() requests
        // for media Uris reach this instance rather than the device.
        mediaStore = Robolectric.setupContentProvider(DeviceMediaStore.class, android.provider.MediaStore.AUTHORITY);
    }

    @Test
    public void attachedAndTakenPicturesShowInTheChatAndOpenFullScreen() throws Exception {
        // Helpers shared with FutureMessageTest give a chat screen for one contact, driven through
        // the returned controller so it can be paused and resumed.
        ActivityController<MessageActivity> chat = openChat(launchWithContact());
        MessageActivity a = chat.get();
        // The attachment button sits in the action bar's custom view, not in the activity layout.
        Intent chooser = tap(a, a.getSupportActionBar().getCustomView().findViewById(R.id.ab_attachment_button));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // A 40x20 picture tagged ROTATE_90 should show turned as 20x40, because a quarter turn
        // swaps width and height.
        File picked = jpeg(new File(dir, "beach.jpg"), 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent capture = tap(a, a.findViewById(R.id.message_bar_camera_btn));
        // The camera answer carries no data, so the app has to read the picture from the file it
        // named in EXTRA_OUTPUT; the file is written before the result is delivered.
        File photo = jpeg(cameraFile(capture), 30, 10, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        Intent gallery = tap(a, a.getSupportActionBar().getCustomView().findViewById(R.id.ab_attachment_button));
        // The gallery answer is a content Uri whose id is the file's index in the fake store, so
        // the app must open it through the provider.
        Uri shared = mediaStore.add(jpeg(new File(dir, "dog.jpg"), 24, 12, ExifInterface.ORIENTATION_NORMAL));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(shared));
        // Runs the work the three results posted, so the rows exist before they are read.
        idle();

        ListView list = (ListView) a.findViewById(R.id.message_list);
        assertSize(20, 40, shown(list, 0)); // turned per EXIF
        assertSize(30, 10, shown(list, 1));
        assertSize(24, 12, shown(list, 2)); // a content Uri, as the gallery answers
        // Row 0 is the picked picture; pausing the chat stands for leaving it while the
        // full-screen view is open.
        list.performItemClick(list.getChildAt(0), 0, 0);
        chat.pause();
        // The full-screen activity is built from the exact intent the chat started, and setup()
        // runs it through create, start and resume.
        PictureActivity full = Robolectric.buildActivity(PictureActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        TouchImageView view = (TouchImageView) full.findViewById(R.id.message_img);
        // Full screen is expected at 40x20, while the same picture's row showed 20x40.
        assertSize(40, 20, ((BitmapDrawable) view.getDrawable()).getBitmap());
        assertFalse(full.getSupportActionBar().isShowing());
        assertFalse(full.isFinishing());

        chat.resume(); // back in the chat, both pictures are still there
        idle();
        assertEquals(3, list.getCount());
        // Deleting the camera file before opening row 1 makes PictureActivity fail to load it: it
        // should toast the not-found message and finish.
        photo.delete();
        list.performItemClick(list.getChildAt(1), 1, 1);
        PictureActivity missing = Robolectric.buildActivity(PictureActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(app().getString(R.string.error_image_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
        chat.pause();
    }

    @Test
    public void chooserAnswersFromTheCameraUseTheOutputFileAndCancelSendsNothing() throws Exception {
        // With an activity resolving ACTION_IMAGE_CAPTURE, the attachment chooser is expected to
        // carry a capture intent as its first initial intent, which snap reads.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Snap";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_IMAGE_CAPTURE), camera);
        ActivityController<MessageActivity> chat = openChat(launchWithContact());
        MessageActivity a = chat.get();
        View attach = a.getSupportActionBar().getCustomView().findViewById(R.id.ab_attachment_button);

        // A cancelled answer must add no message, so only the two later answers count.
        shadowOf(a).receiveResult(tap(a, attach), Activity.RESULT_CANCELED, null);
        Intent chooser = tap(a, attach);
        // The camera is answered once with an empty capture intent and once with null data; both
        // must lead the app back to the output file.
        snap(chooser, ExifInterface.ORIENTATION_ROTATE_270);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent(ACTION_IMAGE_CAPTURE));
        chooser = tap(a, attach);
        snap(chooser, ExifInterface.ORIENTATION_ROTATE_180);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();

        ListView list = (ListView) a.findViewById(R.id.message_list);
        assertEquals(2, db().getMessageDao().countOf());
        // ROTATE_270 swaps 40x20 to 20x40, and ROTATE_180 keeps 40x20.
        assertSize(20, 40, shown(list, 0));
        assertSize(40, 20, shown(list, 1));
        chat.pause();
    }

    /** Taps the view and returns the intent it started for a result. */
    private static Intent tap(Activity a, View v) {
        // The view must start an activity for a result, and each call takes the next such intent,
        // so successive taps give successive intents.
        v.performClick();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** The file where the camera, given this intent, puts its picture. */
    private File cameraFile(Intent capture) {
        // The EXTRA_OUTPUT Uri's id is used as an index into the fake store, so the Uri must have
        // been handed out by this provider.
        return mediaStore.files.get((int) ContentUris.parseId((Uri) capture.getParcelableExtra(EXTRA_OUTPUT)));
    }

    /** Plays the camera chosen in the chooser. */
    private void snap(Intent chooser, int orientation) throws Exception {
        // Every snapped picture is 40x20; only its EXIF orientation varies.
        jpeg(cameraFile((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]), 40, 20, orientation);
    }

    /**
     * Writes a blank picture of the given size as a JPEG at quality 90. It then reopens the file
     * to set the EXIF orientation tag, so the pixel size stays as given and only the tag says how
     * to turn it.
     */
    private static File jpeg(File f, int width, int height, int orientation) throws Exception {
        OutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return f;
    }

    private static Bitmap shown(ListView list, int row) {
        // Builds a fresh row view from the adapter without a convertView, so it works for rows
        // that are not laid out on screen.
        ImageView image = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.o_conversation_message_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void assertSize(int width, int height, Bitmap b) {
        // The sizes are compared as "WxH" strings, so a turned picture fails with both sides
        // visible, as in "20x40" against "40x20".
        assertEquals(width + "x" + height, b.getWidth() + "x" + b.getHeight());
    }

    /** The device's media store: a file it is asked to scan gets a content Uri, its id the file's place here. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * A Uri's id is its file's index here; nothing is removed, so ids stay stable, and a path
         * added twice gets two ids.
         */
        private final List<File> files = new ArrayList<File>();

        Uri add(File f) {
            files.add(f);
            // The id is the size after adding, minus one: the first file gets 0 and the second
            // gets 1.
            return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, files.size() - 1);
        }

        /**
         * The method name and extras are ignored; the string argument is taken as a file path and
         * answered with a new content Uri under EXTRA_STREAM.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
            return answer;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every file opens read-only whatever mode is asked for. A deleted file makes
            // ParcelFileDescriptor.open throw FileNotFoundException.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public boolean onCreate() {
            return true;
        }

        /**
         * Query, type, insert, delete and update answer null or zero, so only call() and
         * openFile() carry data.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
