/*
 * Robolectric tests of the main screen's conversation list: adding a group with ticked members,
 * the menu's settings, about, look and logo items, what each row shows, the out-of-credit offer,
 * and ordering. Data is written straight to the database with chat() and msg() before start()
 * opens the screen. Rows are then read through the helpers imported from MainContactsTest. In msg,
 * own and image are codes of 1 or 2, status picks the read-status icon, and show false keeps a
 * message from counting.
 */
package com.talrevia.apps.chatsim;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrevia.apps.chatsim.entities.Contact;
import com.talrevia.apps.chatsim.entities.Conversation;
import com.talrevia.apps.chatsim.entities.Group;
import com.talrevia.apps.chatsim.entities.Message;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import launcher.Launcher;

import static com.talrevia.apps.chatsim.MainContactsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainListTest extends AppTest {

    @Before
    public void trackActivities() {
        track();
    }

    static void menu(Activity a, int itemId) {
        // The item is chosen through the action bar's menu button by the menuItem helper.
        menuItem(a.findViewById(R.id.ab_menu_button), itemId);
    }

    static Conversation chat(String name, boolean group) throws Exception {
        Conversation conv = new Conversation();
        // The conversation is stored first, so it exists before the group or contact refers to it.
        db().getConversationDao().create(conv);
        if (group) {
            Group g = new Group();
            g.setName(name);
            g.setConversation(conv);
            db().getGroupDao().create(g);
        } else {
            // contact() stores the contact before it is linked, so the link is saved with update,
            // not create.
            Contact c = contact(name);
            c.setConversation(conv);
            db().getContactDao().update(c);
        }
        return conv;
    }

    /** own: 1 own, 2 received; image: 1 text, 2 image. */
    static void msg(Conversation conv, Contact from, int own, int image, int status, boolean show, long time, String text)
            throws Exception {
        Message m = new Message();
        m.setConversation(conv);
        m.setContact(from);
        m.setIsOwnMessage(own);
        m.setImageMessage(image);
        m.setReadStatus(status);
        m.setShow(show);
        m.setDateTime(time);
        m.setContent(text);
        db().getMessageDao().create(m);
    }

    static long at(int hour, int minute) {
        // Only hour and minute vary over a fixed day, so tests compare clock times. Milliseconds
        // are not cleared, so two calls for the same minute can differ by under a second.
        Calendar c = Calendar.getInstance();
        c.set(2020, Calendar.JANUARY, 2, hour, minute, 0);
        return c.getTimeInMillis();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean icon(View row, int drawable) {
        Drawable d = ((ImageView) row.findViewById(R.id.contact_read_status)).getDrawable();
        Bitmap shown = d == null ? null : ((BitmapDrawable) d).getBitmap();
        // A drawable of 0 expects no icon. Otherwise the resource is decoded and compared pixel by
        // pixel with the shown bitmap.
        return drawable == 0 ? shown == null
                : BitmapFactory.decodeResource(app().getResources(), drawable).sameAs(shown);
    }

    /** The member row on screen that shows the name, or null. */
    static View member(ListView members, String name) {
        // Looks only at laid-out children, unlike row, which builds every row from the adapter; a
        // member scrolled off screen gives null.
        for (int i = 0; i < members.getChildCount(); i++) {
            if (name.equals(text(members.getChildAt(i), R.id.contact_name_min))) {
                return members.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void addGroupWithTickedMembers() throws Exception {
        // Seven contacts, so the member list cannot show them all at once.
        for (String name : new String[] {"Ann", "Bob", "Cy", "Dan", "Eve", "Fay", "Gus"}) {
            contact(name);
        }
        Activity a = start();
        menu(a, R.id.action_add_group);
        field(R.id.contact_add_name_et, "Team");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.action_add_group_participants), shadowOf(dialog()).getTitle());
        ListView members = (ListView) dialog().findViewById(R.id.group_contact_add_list);
        // Ann is ticked through her checkbox and Gus by tapping his whole row; both ways must
        // tick.
        tap(member(members, "Ann").findViewById(R.id.contact_checked));
        assertNull(member(members, "Gus")); // off screen until scrolled to
        // Index 6 is Gus, the seventh contact; selecting it scrolls him on screen.
        members.setSelection(6);
        idle();
        tap(member(members, "Gus"));
        press(AlertDialog.BUTTON_POSITIVE);
        Group g = db().getGroupDao().queryForAll().get(0);
        assertEquals("Team", g.getName());
        List<String> in = new ArrayList<String>();
        for (Contact c : db().findContactsForGroup(g)) {
            in.add(c.getName());
        }
        // Members come back in the order Ann, Gus.
        assertEquals(Arrays.asList("Ann", "Gus"), in);
        assertNotNull(row(a, "Team"));
    }

    @Test
    public void menuSettingsAboutLookAndLogo() throws Exception {
        Activity a = start();
        menu(a, R.id.action_main_settings);
        CheckBox sound = (CheckBox) dialog().findViewById(R.id.setting_sound_checked);
        // Sound is on by default; unticking it and confirming stores do_sound false.
        assertTrue(sound.isChecked());
        tap(sound);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(settings().getBoolean("do_sound", true));
        menu(a, R.id.action_main_about);
        assertEquals(app().getString(R.string.about), shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_NEUTRAL);
        menu(a, R.id.action_change_version);
        // Choosing setting_v_ro stores w_version 1 with round_version true and rebuilds the
        // screen, so the logo is looked for on the new activity.
        tap(dialog().findViewById(R.id.setting_v_ro));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, settings().getInt("w_version", 0));
        assertTrue(settings().getBoolean("round_version", false));
        Activity old = current;
        assertTrue(old != a && Launcher.screen(old).startsWith("[action bar] " + app().getString(R.string.conversations)));
        View logo = old.findViewById(R.id.ab_logo);
        // The logo item toggles: the first press hides the logo, the second shows it again.
        menu(old, R.id.action_toggle_icon);
        assertEquals(View.GONE, logo.getVisibility());
        menu(old, R.id.action_toggle_icon);
        assertEquals(View.VISIBLE, logo.getVisibility());
    }

    @Test
    public void rowsShowLastMessageTimeStatusAndUnread() throws Exception {
        Contact ann = contact("Ann");
        Conversation bob = chat("Bob", false);
        // Bob's last message is his own, with status 3, at 21:05. The row must show its text, the
        // time as HH:mm, the client_read icon, and an unread count of 1 from the earlier received
        // message with status 6.
        msg(bob, null, 2, 1, 6, true, at(20, 0), "hello");
        msg(bob, null, 1, 1, 3, true, at(21, 5), "see you");
        msg(chat("Cat", false), null, 2, 2, 5, true, at(9, 30), "file:///pic.jpg");
        msg(chat("Team", true), ann, 2, 1, 5, true, at(8, 0), "yo");
        View row = row(start(), "Bob");
        assertEquals("see you", text(row, R.id.contact_last_message));
        assertEquals("21:05", text(row, R.id.contact_last_connection));
        assertTrue(icon(row, R.drawable.msg_status_client_read));
        assertEquals("1", text(row, R.id.contact_unread_messages));
        // An image message shows the message_image text instead of its Uri, and a group row
        // prefixes the sender's name.
        assertEquals(app().getString(R.string.message_image), text(row(current, "Cat"), R.id.contact_last_message));
        assertEquals("Ann: yo", text(row(current, "Team"), R.id.contact_last_message));
    }

    @Test
    public void outOfContactCreditsOffersContactPackWithPrice() throws Exception {
        Activity a = start();
        // With rmg_cnt at 0 there are no contact credits left, so compose must offer the contact
        // pack with its price and add no contact.
        settings().edit().putInt("rmg_cnt", 0).commit();
        Host.install();
        tap(a.findViewById(R.id.ab_compose_button));
        String screen = Launcher.screen(a);
        assertTrue(screen, screen.contains(app().getString(R.string.iap_contactpack)));
        assertTrue(screen, screen.contains("0,99 \u20ac"));
        assertEquals(0, db().getContactDao().countOf());
    }

    @Test
    public void listIsNewestFirst() throws Exception {
        msg(chat("Old", false), null, 1, 1, 1, true, at(8, 0), "a");
        msg(chat("Group", true), contact("Ann"), 1, 1, 1, true, at(12, 0), "b");
        msg(chat("Mid", false), null, 1, 1, 1, true, at(10, 0), "c");
        // After Ann, whose chat has no messages, the expected order is by last message time: Group
        // at 12:00, Mid at 10:00, then Old at 8:00.
        ListView lv = (ListView) start().findViewById(R.id.list);
        String order = "";
        for (int i = 0; i < lv.getCount(); i++) {
            order += text(lv.getAdapter().getView(i, null, lv), R.id.contact_name) + " ";
        }
        // a chat without messages counts as now
        assertEquals("Ann Group Mid Old ", order);
    }

    @Test
    public void unreadCountsOnlyShownReceivedUnreadOfThatChat() throws Exception {
        Conversation ann = chat("Ann", false);
        // Ann counts 2: the two shown, received, unread messages, text and image. The hidden one,
        // the read one with status 5 and her own message do not count.
        msg(ann, null, 2, 1, 6, true, at(8, 0), "unread 1");
        msg(ann, null, 2, 2, 6, true, at(8, 1), "unread 2");
        msg(ann, null, 2, 1, 6, false, at(23, 0), "not yet shown");
        msg(ann, null, 2, 1, 5, true, at(8, 2), "read");
        msg(ann, null, 1, 1, 3, true, at(8, 3), "own");
        Conversation bob = chat("Bob", false);
        msg(bob, null, 2, 1, 6, true, at(9, 0), "unread");
        msg(chat("Cy", false), null, 2, 1, 5, true, at(9, 0), "read");
        Activity a = start();
        assertEquals("2", text(row(a, "Ann"), R.id.contact_unread_messages));
        assertEquals("1", text(row(a, "Bob"), R.id.contact_unread_messages));
        // Cy has nothing unread, so the count view is invisible rather than showing zero.
        assertEquals(View.INVISIBLE, row(a, "Cy").findViewById(R.id.contact_unread_messages).getVisibility());
    }

    @Test
    public void readStatusIconOfLastShownMessage() throws Exception {
        // Indexed by status minus one. Statuses 1 to 4 are own messages with the first four icons,
        // and received statuses 5 and 6 show no icon in this look.
        int[] modern = {R.drawable.msg_status_server_receive, R.drawable.msg_status_client_received,
                R.drawable.msg_status_client_read, R.drawable.msg_status_gray_waiting, 0, 0};
        for (int s = 1; s <= 6; s++) {
            msg(chat("S" + s, false), null, s < 5 ? 1 : 2, 1, s, true, at(8, s), "m" + s);
        }
        Conversation hidden = chat("Hidden", false);
        // Only the shown own message counts: the later hidden one changes neither the icon nor the
        // last text.
        msg(hidden, null, 1, 1, 2, true, at(9, 0), "shown");
        msg(hidden, null, 2, 1, 6, false, at(9, 30), "later");
        chat("Empty", false);
        Activity a = start();
        for (int s = 1; s <= 6; s++) {
            assertTrue("status " + s, icon(row(a, "S" + s), modern[s - 1]));
        }
        assertTrue(icon(row(a, "Hidden"), R.drawable.msg_status_client_received));
        assertEquals("shown", text(row(a, "Hidden"), R.id.contact_last_message));
        // A chat with no messages shows the same icon as status 1.
        assertTrue(icon(row(a, "Empty"), R.drawable.msg_status_server_receive));
        // In the w_version 1 look, received statuses 5 and 6 get the read and unread icons.
        // first_run is already false from start(), so launch goes straight to the list.
        settings().edit().putInt("w_version", 1).commit();
        Activity old = Launcher.launch();
        assertTrue(icon(row(old, "S5"), R.drawable.msg_status_read));
        assertTrue(icon(row(old, "S6"), R.drawable.msg_status_unread));
    }
}
