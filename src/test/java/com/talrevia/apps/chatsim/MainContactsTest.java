/*
 * Robolectric tests of the main screen's contacts: the first-run disclaimer and look chooser,
 * adding a contact with required fields and credits, picking and cropping a contact picture,
 * long-press delete or edit, and tapping to open a chat. The static helpers are also used by
 * MainListTest. They act on the latest AlertDialog and idle the main looper after each click, so
 * dialog handlers finish before the asserts. Several actions rebuild MainActivity, so the
 * lifecycle callback keeps current pointing at the newest activity.
 */
package com.talrevia.apps.chatsim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.talrevia.apps.chatsim.entities.Contact;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import launcher.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainContactsTest extends AppTest {

    /** The activity created last: recreate() makes a new MainActivity. */
    static Activity current;

    @Before
    public void trackActivities() {
        // Registered before each test so that current follows the activities the test creates.
        track();
    }

    static void track() {
        ((Application) app()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Only creation is recorded, so current stays the last activity created even after it
            // is destroyed.
            public void onActivityCreated(Activity a, Bundle b) { current = a; }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    static Activity start() throws Exception {
        // With first_run false the launch skips the disclaimer and look dialogs. commit() stores
        // the value synchronously, before the launch reads it.
        settings().edit().putBoolean("first_run", false).commit();
        return Launcher.launch();
    }

    static AlertDialog dialog() {
        // This is the latest dialog shown, which may already have been dismissed; callers check
        // isShowing() where that matters.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        // Takes AlertDialog button constants; idling afterwards lets the click handler's posted
        // work finish.
        dialog().getButton(button).performClick();
        idle();
    }

    static void tap(View v) {
        v.performClick();
        idle();
    }

    static EditText field(int id, String text) {
        // The field is returned so the test can later change it or read its error after a failed
        // confirm.
        EditText et = (EditText) dialog().findViewById(id);
        et.setText(text);
        return et;
    }

    static View row(Activity a, String name) {
        ListView lv = (ListView) a.findViewById(R.id.list);
        for (int i = 0; i < lv.getCount(); i++) {
            // Each row is built afresh from the adapter and matched on its contact_name text; the
            // first match wins, and null means no row has that name.
            View v = lv.getAdapter().getView(i, null, lv);
            if (name.equals(((TextView) v.findViewById(R.id.contact_name)).getText().toString())) {
                // The match is tagged with its position under R.id.list, which longPress and the
                // picture test read back.
                v.setTag(R.id.list, i);
                return v;
            }
        }
        return null;
    }

    @Test
    public void firstRunDisclaimerThenLookChooserRebuildsScreen() throws Exception {
        // Launching without start() leaves first_run unset, so the disclaimer appears first.
        Activity first = Launcher.launch();
        assertEquals(app().getString(R.string.disclaimer), shadowOf(dialog()).getTitle());
        // The neutral button closes the disclaimer, stores first_run false, and opens the look
        // chooser.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(settings().getBoolean("first_run", true));
        assertEquals(app().getString(R.string.action_change_version), shadowOf(dialog()).getTitle());
        tap(dialog().findViewById(R.id.setting_v_so));
        // Choosing setting_v_so and confirming is expected to store w_version 1 and round_version
        // false and to rebuild the screen. The first activity is therefore destroyed, and current
        // holds its replacement.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, settings().getInt("w_version", 0));
        assertFalse(settings().getBoolean("round_version", true));
        assertTrue(first.isDestroyed());
        assertTrue(Launcher.screen(current).startsWith("[action bar] " + app().getString(R.string.conversations) + "\n"));
    }

    @Test
    public void addContactRefusesEmptyFieldsSpendsCreditAndShowsIt() throws Exception {
        Activity a = start();
        tap(a.findViewById(R.id.ab_compose_button));
        EditText name = field(R.id.contact_add_name_et, "");
        EditText phone = field(R.id.contact_add_phone_et, "");
        // With both fields empty only the name is marked; the phone is marked on the next try, and
        // nothing is stored until both are filled.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.error_required), name.getError());
        name.setText("Ann");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.error_required), phone.getError());
        assertEquals(0, db().getContactDao().countOf());
        phone.setText("555 123");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        Contact c = db().getContactDao().queryForAll().get(0);
        assertEquals("Ann", c.getName());
        assertEquals("555 123", c.getPhone());
        // A new contact's colour must equal one of these ten resources.
        List<Integer> colours = Arrays.asList(R.color.olive, R.color.verdino, R.color.verdano, R.color.pocho,
                R.color.cacapocha, R.color.azulete, R.color.rosadete, R.color.narunjo, R.color.moradete, R.color.afucsiado);
        boolean known = false;
        for (int id : colours) {
            known |= app().getColor(id) == c.getColor();
        }
        assertTrue(known);
        // One added contact from a fresh start should leave the rmg_cnt setting at 6.
        assertEquals(6, settings().getInt("rmg_cnt", 0));
        assertTrue(row(a, "Ann") != null);
        assertEquals(View.GONE, a.findViewById(R.id.activity_main_no_contacts_found).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes through ImageDecoder
    public void contactPictureIsScaledCutSquareShownAndSaved() throws Exception {
        Activity a = start();
        File photo = new File(app().getCacheDir(), "photo.png");
        // A 2400x1600 picture, blue on the left half and red on the right half after clipping, so
        // the crop's placement shows in the colours.
        Bitmap big = Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888);
        big.eraseColor(0xff3366cc);
        Canvas redHalf = new Canvas(big);
        redHalf.clipRect(1200, 0, 2400, 1600);
        redHalf.drawColor(0xffcc3333);
        FileOutputStream out = new FileOutputStream(photo);
        big.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        pickPicture(a, photo);
        press(AlertDialog.BUTTON_NEGATIVE); // the cancelled dialog's picture goes with it
        tap(a.findViewById(R.id.ab_compose_button));
        field(R.id.contact_add_name_et, "Cy");
        field(R.id.contact_add_phone_et, "555");
        press(AlertDialog.BUTTON_POSITIVE);
        // Cy was added after the pick was cancelled, so it must have no picture.
        assertNull(db().getContactDao().queryForEq("name", "Cy").get(0).getPicUri());

        pickPicture(a, photo);
        field(R.id.contact_add_name_et, "Ann");
        field(R.id.contact_add_phone_et, "555");
        press(AlertDialog.BUTTON_POSITIVE);
        String uri = db().getContactDao().queryForEq("name", "Ann").get(0).getPicUri();
        // The saved picture is a local file whose decoded width is expected to be 683, matching
        // the square shown in the dialog.
        assertEquals(683, BitmapFactory.decodeFile(Uri.parse(uri).getPath()).getWidth());
        ListView lv = (ListView) a.findViewById(R.id.list);
        // The row's position is used directly as a child index, which holds only while the list
        // starts at its first item.
        ImageView pic = (ImageView) lv.getChildAt((Integer) row(a, "Ann").getTag(R.id.list)).findViewById(R.id.contact_pic);
        assertEquals(683, ((BitmapDrawable) pic.getDrawable()).getBitmap().getHeight());
        Bitmap drawn = Bitmap.createBitmap(pic.getWidth(), pic.getHeight(), Bitmap.Config.ARGB_8888);
        pic.draw(new Canvas(drawn)); // the whole square, scaled to fit: blue left, red right
        // Samples at a quarter and three quarters of the width, at mid-height. Blue-led on the
        // left and red-led on the right shows the full square spans both halves.
        int left = drawn.getPixel(pic.getWidth() / 4, pic.getHeight() / 2);
        int right = drawn.getPixel(pic.getWidth() * 3 / 4, pic.getHeight() / 2);
        assertTrue(Color.blue(left) > Color.red(left) && Color.red(right) > Color.blue(right));
    }

    /** Opens the add-contact dialog, picks the photo and lets the crop app cut it; the dialog shows the square. */
    private static void pickPicture(Activity a, File photo) {
        tap(a.findViewById(R.id.ab_compose_button));
        tap(dialog().findViewById(R.id.contact_add_pic_btn));
        // The picture button must ask for content with ACTION_GET_CONTENT; the answer points at
        // the file by file Uri.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        // the crop app cuts the square and answers
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // The crop activity is only created. Whatever result it set by then is passed back to the
        // main screen unchanged, as the crop app's answer.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        ImageView shown = (ImageView) dialog().findViewById(R.id.contact_add_pic_iv);
        assertEquals(View.VISIBLE, shown.getVisibility());
        Bitmap b = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // The dialog must show a 683x683 square.
        assertEquals(683, b.getWidth());
        assertEquals(683, b.getHeight());
    }

    @Test
    public void longPressDeletesOrEditsContact() throws Exception {
        contact("Ann");
        Contact bob = contact("Bob");
        Activity a = start();
        longPress(a, "Ann");
        // On the long-press dialog, positive deletes the contact and negative opens the edit
        // dialog filled with the contact's data.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, db().getContactDao().countOf());
        assertNull(row(a, "Ann"));
        longPress(a, "Bob");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Bob", ((EditText) dialog().findViewById(R.id.contact_add_name_et)).getText().toString());
        field(R.id.contact_add_name_et, "Bobby");
        field(R.id.contact_add_phone_et, "777");
        press(AlertDialog.BUTTON_POSITIVE);
        Contact edited = db().getContactDao().queryForId(bob.getId());
        assertEquals("Bobby", edited.getName());
        assertEquals("777", edited.getPhone());
        // Saving the edit rebuilds the main screen, so the new name is looked up on current rather
        // than on the first activity.
        assertTrue(current != a && row(current, "Bobby") != null);
    }

    static void longPress(Activity a, String name) {
        ListView lv = (ListView) a.findViewById(R.id.list);
        View v = row(a, name);
        // Uses the position tag set by row, so the name must be on the list or this throws.
        int i = (Integer) v.getTag(R.id.list);
        // The listener is called directly with the row's position as both position and id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, v, i, i);
        idle();
    }

    @Test
    public void tapMakesConversationOnFirstUseAndOpensChat() throws Exception {
        Contact ann = contact("Ann");
        Activity a = start();
        ListView lv = (ListView) a.findViewById(R.id.list);
        // The first tap must create a conversation for Ann and pass its id in the intent extra.
        lv.performItemClick(row(a, "Ann"), 0, 0);
        idle();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        long conv = db().getContactDao().queryForId(ann.getId()).getConversation().getId();
        assertEquals(conv, chat.getLongExtra("com.talrevia.apps.chatsim.conversationId", -1));
        // A second tap reuses the same conversation, so only one exists afterwards.
        lv.performItemClick(row(a, "Ann"), 0, 0);
        idle();
        assertEquals(conv, shadowOf(a).getNextStartedActivity().getLongExtra("com.talrevia.apps.chatsim.conversationId", -1));
        assertEquals(1, db().getConversationDao().countOf());
        // The intent must open a chat screen that shows the contact's name.
        Activity opened = Robolectric.buildActivity(MessageActivity.class, chat).setup().get();
        assertTrue(Launcher.screen(opened).contains("Ann"));
    }
}
