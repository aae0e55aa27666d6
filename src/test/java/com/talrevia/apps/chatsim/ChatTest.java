/*
 * Drives the chat screen under Robolectric and holds static helpers that other tests reuse. The
 * helpers write conversations, group memberships and messages straight to the database. They open
 * the screen with the intent extra naming the conversation, then read it back through the list
 * view, stored rows, popup menus and dialogs. Tests cover loading the latest messages and more on
 * request, sending with a message allowance, contact status, background choice, long-press
 * actions, the group sender choice, and the input bar's sounds and buttons. Each open call keeps
 * its controller in a static field that later steps use to reach or destroy the current activity.
 */
package com.talrevia.apps.chatsim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrevia.apps.chatsim.dto.MessageRowData;
import com.talrevia.apps.chatsim.entities.Contact;
import com.talrevia.apps.chatsim.entities.ContactGroup;
import com.talrevia.apps.chatsim.entities.Conversation;
import com.talrevia.apps.chatsim.entities.Group;
import com.talrevia.apps.chatsim.entities.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import launcher.Launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen, opened with the intent MainActivity builds for a row. */
public class ChatTest extends AppTest {
    /**
     * A fixed base timestamp in milliseconds. Tests offset it by whole seconds or minutes so the
     * time order of messages is known in advance.
     */
    static final long T0 = 1700000000000L;
    /**
     * Set by each open call and read afterwards to get the current activity or destroy it; it
     * holds only the most recent opening.
     */
    static ActivityController<MessageActivity> ctl;

    /**
     * With no members, the conversation is one-to-one with c. With members, c is not used; a group
     * named Team gets one ContactGroup link per member, in the given order.
     */
    static Conversation chat(Contact c, Contact... members) throws Exception {
        Conversation conv = new Conversation();
        if (members.length == 0) {
            conv.setContact(c);
        } else {
            Group g = new Group();
            g.setName("Team");
            db().getGroupDao().create(g);
            for (Contact m : members) {
                ContactGroup cg = new ContactGroup();
                cg.setContactId(m.getId());
                cg.setGroupId(g.getId());
                db().getContactGroupDao().create(cg);
            }
            conv.setGroup(g);
        }
        db().getConversationDao().create(conv);
        return conv;
    }

    static Message message(Conversation conv, Contact from, String text, long time, boolean own) throws Exception {
        Message m = new Message();
        m.setConversation(conv);
        m.setContact(from);
        // Null in a one-to-one chat, so message rows carry a group only in group conversations.
        m.setGroup(conv.getGroup());
        m.setContent(text);
        // Own and incoming rows are stored as 1 and 2, text rows use image type 1, and the read
        // status starts at 3 for own and 5 for incoming rows. Tests compare stored values against
        // these.
        m.setIsOwnMessage(own ? 1 : 2);
        m.setImageMessage(1);
        m.setReadStatus(own ? 3 : 5);
        m.setShow(true);
        m.setDateTime(time);
        db().getMessageDao().create(m);
        return m;
    }

    static MessageActivity open(Conversation conv) {
        Intent intent = new Intent(app(), MessageActivity.class);
        intent.putExtra("com.talrevia.apps.chatsim.conversationId", conv.getId());
        // setup takes the activity through create, start and resume. The idle afterwards lets work
        // posted during start-up finish before the test looks.
        ctl = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        idle();
        return ctl.get();
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.message_list);
    }

    static List<String> shown(Activity a) {
        ListView lv = list(a);
        List<String> texts = new ArrayList<String>();
        // Starts past the header rows, so entry 0 is the first message and each entry is that
        // row's text.
        for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) {
            texts.add(((MessageRowData) lv.getItemAtPosition(i)).getMessage());
        }
        return texts;
    }

    /**
     * From is inclusive and to is exclusive: range(15, 30) gives m15 to m29.
     */
    static List<String> range(int from, int to) {
        List<String> texts = new ArrayList<String>();
        for (int i = from; i < to; i++) {
            texts.add("m" + i);
        }
        return texts;
    }

    /** Picks an item of the popup menu that a click on the anchor opened. */
    static void pick(View anchor, int itemId) {
        assertTrue("no menu item " + itemId, menuItem(anchor, itemId));
    }

    static EditText field(Activity a) {
        return (EditText) a.findViewById(R.id.message_bar_type_edittext);
    }

    static void send(Activity a, String text) {
        // Idling after setting the text lets the field's listeners react before the send button is
        // clicked.
        field(a).setText(text);
        idle();
        a.findViewById(R.id.message_send_btn).performClick();
        idle();
    }

    static List<Message> stored() throws Exception {
        // Ordered by id, so index 0 is the first message created.
        return db().getMessageDao().queryBuilder().orderBy("id", true).query();
    }

    static void longPress(Activity a, int index, int itemId) {
        ListView lv = list(a);
        int pos = lv.getHeaderViewsCount() + index;
        // getChildAt counts only visible children, so the header offset and the first visible
        // position turn the message index into a child index.
        lv.getChildAt(pos - lv.getFirstVisiblePosition()).performLongClick();
        idle();
        // The long click has already opened the row's menu, so no anchor is passed.
        pick(null, itemId);
    }

    static void loadMore(Activity a) {
        list(a).getAdapter().getView(0, null, list(a)).performClick(); // the "load more" header
        // Lets the older rows load before shown reads the list.
        idle();
    }

    static View menu(Activity a) {
        return a.findViewById(R.id.ab_menu_button);
    }

    static void pickTime(int hour, int minute) {
        // Takes whichever dialog opened last, so it must be called right after the action that
        // shows the time picker.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void headerGroupMembersLast15AndLoadMore() throws Exception {
        Contact ann = contact("Ann");
        Conversation team = chat(null, ann, contact("Bob"));
        // Thirty incoming messages a minute apart. The screen first shows the last 15, and one
        // load more adds ten older ones, giving m5 to m29.
        for (int i = 0; i < 30; i++) {
            message(team, ann, "m" + i, T0 + i * 60000L, false);
        }
        MessageActivity a = open(team);
        String screen = Launcher.screen(a);
        // The header shows the group name and the members' names joined by a comma.
        assertTrue(screen, screen.contains("Team") && screen.contains("Ann, Bob"));
        assertNotNull(((ImageView) a.findViewById(R.id.ab_contact_pic)).getDrawable());
        assertEquals(range(15, 30), shown(a));
        loadMore(a);
        assertEquals(range(5, 30), shown(a));
    }

    /** In a group the received text comes from the chosen sender: see groupSenderChoice. */
    @Test
    public void sendOwnIncomingBlankCreditsAndOffer() throws Exception {
        // Runs the app's background tasks inline, so each send finishes within the idle calls.
        Host.install();
        // An allowance of two. Blank text is not stored and does not use one, Hello and Hi back
        // use both, and More is refused while the message pack offer is shown.
        settings().edit().putInt("rmg_msg", 2).commit();
        Contact ann = contact("Ann");
        MessageActivity a = open(chat(ann));
        send(a, "   ");
        assertEquals(0, stored().size());
        send(a, "Hello");
        pick(menu(a), R.id.action_switch_incoming);
        send(a, "Hi back");
        List<Message> ms = stored();
        assertEquals(1, ms.get(0).getIsOwnMessage());
        assertTrue(ms.get(0).getReadStatus() >= 1 && ms.get(0).getReadStatus() <= 3);
        assertEquals(2, ms.get(1).getIsOwnMessage());
        // After the switch to incoming, the second message is credited to the chat's contact.
        assertEquals(ann.getId(), ms.get(1).getContact().getId());
        assertEquals(Arrays.asList("Hello", "Hi back"), shown(a));
        assertEquals("", field(a).getText().toString());
        assertEquals(0, settings().getInt("rmg_msg", -1));
        send(a, "More");
        assertEquals(2, stored().size());
        String screen = Launcher.screen(a);
        assertTrue(screen, screen.contains(app().getString(R.string.iap_messagepack)));
    }

    private static TextView status(Activity a, int button) {
        // Each call opens the status dialog again from the menu and clicks one choice. The
        // returned view is the header line that shows the status.
        pick(menu(a), R.id.action_show_online);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        idle();
        return (TextView) a.findViewById(R.id.ab_group_info);
    }

    @Test
    public void contactStatus() throws Exception {
        MessageActivity a = open(chat(contact("Ann")));
        assertEquals(a.getString(R.string.message_contact_status_is_online),
                status(a, R.id.connection_status_online).getText().toString());
        assertEquals(a.getString(R.string.message_contact_status_is_typing),
                status(a, R.id.connection_status_typing).getText().toString());
        TextView status = status(a, R.id.connection_status_last_seen);
        // Last seen opens a time picker, and the chosen time appears in the status text.
        pickTime(9, 41);
        String text = status.getText().toString();
        assertTrue(text, text.startsWith(a.getString(R.string.message_contact_status_last_seen)) && text.contains("9:41"));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, status(a, R.id.connection_status_hide).getVisibility());
    }

    @Test
    public void backgroundPickedThenDefault() throws Exception {
        File png = new File(app().getCacheDir(), "bg.png");
        FileOutputStream out = new FileOutputStream(png);
        // A real 40 by 30 PNG in the cache dir gives the gallery result an image that can be
        // decoded.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MessageActivity a = open(chat(contact("Ann")));
        pick(menu(a), R.id.action_change_background);
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // Returns the file as the gallery's result, the way the system would deliver it.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        assertEquals(Uri.fromFile(png).toString(), settings().getString("background_image", null));
        // Read again from the controller so the checks apply to the activity it holds now.
        a = ctl.get();
        assertNotNull(((ImageView) a.findViewById(R.id.messages_background)).getDrawable());
        pick(menu(a), R.id.action_default_background);
        a = ctl.get();
        assertNull(settings().getString("background_image", null));
        assertNull(((ImageView) a.findViewById(R.id.messages_background)).getDrawable());
    }

    @Test
    public void longPressDeleteStatusesAndTime() throws Exception {
        Contact ann = contact("Ann");
        Conversation chat = chat(ann);
        Message own = message(chat, null, "own", T0, true);
        Message got = message(chat, ann, "got", T0 + 60000, false);
        message(chat, null, "gone", T0 + 120000, true);
        MessageActivity a = open(chat);
        // Deleting row 2 ("gone") removes it from both the list and the database.
        longPress(a, 2, R.id.action_message_delete);
        assertEquals(Arrays.asList("own", "got"), shown(a));
        assertEquals(2, stored().size());
        // Each status action writes its own value. Undelivered sets the own message to 4; own
        // unread sets the received one to 6 and own read sets it to 5.
        longPress(a, 0, R.id.action_message_set_undelivered);
        assertEquals(4, db().getMessageDao().queryForId(own.getId()).getReadStatus());
        longPress(a, 1, R.id.action_message_set_own_unread);
        assertEquals(6, db().getMessageDao().queryForId(got.getId()).getReadStatus());
        longPress(a, 1, R.id.action_message_set_own_read);
        assertEquals(5, db().getMessageDao().queryForId(got.getId()).getReadStatus());
        longPress(a, 0, R.id.action_message_change_time);
        pickTime(7, 15);
        // Calendar reads the stored millis in the local zone, where the picked 7:15 must appear
        // unchanged.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(db().getMessageDao().queryForId(own.getId()).getDateTime());
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, c.get(Calendar.MINUTE));
        assertTrue(Launcher.screen(a).contains("07:15"));
    }

    @Test
    public void groupSenderChoice() throws Exception {
        Contact ann = contact("Ann");
        Contact bob = contact("Bob");
        // Seven members make the choice list taller than the dialog, so Gus at position 6 is
        // reached only by scrolling.
        MessageActivity a = open(chat(null, ann, bob, contact("Cy"), contact("Dan"), contact("Eve"), contact("Fay"), contact("Gus")));
        // An allowance of five, so both sends are stored.
        settings().edit().putInt("rmg_msg", 5).commit();
        pick(menu(a), R.id.action_group_switch_incoming);
        // Before any choice, the incoming message is credited to Ann, the first member given.
        send(a, "from ann");
        pick(menu(a), R.id.action_group_set_contact);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView members = (ListView) dialog.findViewById(R.id.group_contact_add_list);
        members.setSelection(6);
        idle();
        MainListTest.member(members, "Gus").performClick(); // chosen first, then changed while off screen
        members.setSelection(0);
        idle();
        // Scrolling back recycles Gus's row, so no view for him is found; the choice has to
        // survive that.
        assertNull(MainListTest.member(members, "Gus"));
        MainListTest.member(members, "Bob").performClick();
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        send(a, "from bob");
        List<Message> ms = stored();
        assertEquals(ann.getId(), ms.get(0).getContact().getId());
        assertEquals(bob.getId(), ms.get(1).getContact().getId());
        assertEquals(2, ms.get(1).getIsOwnMessage());
        // The last list row shows the chosen sender's name.
        assertEquals("Bob", ((MessageRowData) list(a).getItemAtPosition(list(a).getCount() - 1)).getContactName());
    }

    @Test
    public void helpMicSoundsAndSendSwap() throws Exception {
        final List<ShadowMediaPlayer> made = new ArrayList<ShadowMediaPlayer>();
        // Gives every media source a length of 300 ms so the players the activity creates can
        // prepare. The create listener keeps each player's shadow.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> made.add(s));
        MessageActivity a = open(chat(contact("Ann")));
        Map<Integer, ShadowMediaPlayer> players = new HashMap<Integer, ShadowMediaPlayer>();
        for (ShadowMediaPlayer p : made) {
            // Keyed by raw resource id so each sound can be checked by its resource.
            players.put(p.getSourceResId(), p);
        }
        pick(menu(a), R.id.action_messages_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(a.getString(R.string.help), shadowOf(help).getTitle().toString());
        View mic = a.findViewById(R.id.message_bar_mic_btn);
        // Pressing the mic vibrates for 50 ms and starts the start sound, leaving the error sound
        // prepared but not played.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(50, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(R.raw.voice_note_start).getState());
        assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(R.raw.voice_note_error).getState());
        // Lifting the finger right away plays the error sound.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(R.raw.voice_note_error).getState());
        View send = a.findViewById(R.id.message_send_btn);
        field(a).setText("hi");
        // Advancing the main looper by one second lets any delayed update of the buttons run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE),
                Arrays.asList(send.getVisibility(), mic.getVisibility(), a.findViewById(R.id.message_bar_camera_btn).getVisibility()));
        // A field holding only a space counts as empty and brings the mic back.
        field(a).setText(" ");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(send.getVisibility(), mic.getVisibility()));
    }
}
