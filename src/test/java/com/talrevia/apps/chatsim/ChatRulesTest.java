/*
 * Checks the chat screen's display rules on the app's message list. It covers the look and
 * round-picture settings, how the newer adapter groups consecutive messages into runs by sender,
 * the four view types of the older adapter, and which messages the screen loads and in what order.
 * Each test writes rows with the static helpers of ChatTest and opens the screen with
 * ChatTest.open. It then inspects the unwrapped list adapter directly, so rows are checked whether
 * or not they are laid out on screen.
 */
package com.talrevia.apps.chatsim;

import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrevia.apps.chatsim.adapters.MessageListAdapter;
import com.talrevia.apps.chatsim.adapters.MessageListAdapter2;
import com.talrevia.apps.chatsim.entities.Contact;
import com.talrevia.apps.chatsim.entities.Conversation;
import com.talrevia.apps.chatsim.entities.Message;
import com.talrevia.apps.chatsim.view.RoundedImageView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import launcher.Launcher;

import static com.talrevia.apps.chatsim.ChatTest.*;
import static org.junit.Assert.*;

public class ChatRulesTest extends AppTest {

    /**
     * The list carries a header view, so getAdapter returns a HeaderViewListAdapter wrapper.
     * Unwrapping it gives the app's own adapter, whose class and view types the tests assert and
     * whose position 0 is the first message rather than the header.
     */
    static Adapter adapter(MessageActivity a) {
        Adapter ad = list(a).getAdapter();
        return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
    }

    static void image(Conversation conv, Contact from, long time) throws Exception {
        // Stored first as a text row, then switched to image type 2 and updated. A null sender
        // marks the row as own, as ChatTest.message does. The content names a file that does not
        // exist, so only row layout is checked.
        Message m = message(conv, from, "file:///missing.jpg", time, from == null);
        m.setImageMessage(2);
        db().getMessageDao().update(m);
    }

    @Test
    public void bothLooksRoundAndSquareOpen() throws Exception {
        Contact ann = contact("Ann");
        Conversation chat = chat(ann);
        message(chat, null, "mine", T0, true);
        message(chat, ann, "theirs", T0 + 60000, false);
        // Two looks times two picture shapes gives four openings. The settings are committed
        // before each open so the new activity reads them when it is created.
        for (int look = 1; look <= 2; look++) {
            for (boolean round : new boolean[]{true, false}) {
                settings().edit().putInt("w_version", look).putBoolean("round_version", round).commit();
                MessageActivity a = open(chat);
                String screen = Launcher.screen(a);
                assertTrue(screen, screen.contains("Ann") && screen.contains("mine") && screen.contains("theirs"));
                assertEquals(round, a.findViewById(R.id.ab_contact_pic) instanceof RoundedImageView);
                assertEquals(look == 2 ? MessageListAdapter2.class : MessageListAdapter.class, adapter(a).getClass());
                // Tears down the activity held by the shared controller before the next pass opens
                // a fresh one.
                ctl.pause().stop().destroy();
            }
        }
    }

    /** Own, own, own image, Ann, Ann image, Bob image, Bob, own image: runs by sender, not by kind. */
    private MessageActivity mixedGroupChat() throws Exception {
        Contact ann = contact("Ann");
        Contact bob = contact("Bob");
        Conversation team = chat(null, ann, bob);
        // Timestamps one second apart keep time order equal to creation order, so list positions 0
        // to 7 follow the order in the javadoc.
        message(team, null, "o1", T0, true);
        message(team, null, "o2", T0 + 1000, true);
        image(team, null, T0 + 2000);
        message(team, ann, "a1", T0 + 3000, false);
        image(team, ann, T0 + 4000);
        image(team, bob, T0 + 5000);
        message(team, bob, "b1", T0 + 6000, false);
        image(team, null, T0 + 7000);
        return open(team);
    }

    private static List<Integer> types(Adapter ad) {
        List<Integer> types = new ArrayList<Integer>();
        for (int i = 0; i < ad.getCount(); i++) {
            types.add(ad.getItemViewType(i));
            // ListView needs every view type to lie between 0 and getViewTypeCount minus 1; a type
            // outside that range would break view recycling.
            assertTrue(ad.getItemViewType(i) < ad.getViewTypeCount());
        }
        return types;
    }

    @Test
    public void modernLookRunsAndViewTypes() throws Exception {
        MessageActivity a = mixedGroupChat();
        Adapter ad = adapter(a);
        // OUTGOING_FIRST 3, OUTGOING 1, OUTGOING_IMG 5, INCOMING_FIRST 2, INCOMING_IMG 4,
        // INCOMING_IMG_FIRST 6, INCOMING 0, OUTGOING_IMG_FIRST 7
        assertEquals(Arrays.asList(3, 1, 5, 2, 4, 6, 0, 7), types(ad));
        ListView lv = list(a);
        // a run's first row has the wider top gap; an _ext row continues the run
        assertTrue(ad.getView(0, null, lv).getPaddingTop() > ad.getView(1, null, lv).getPaddingTop());
        // Row 4 is Ann's image continuing her run and row 5 is Bob's image. A change of sender
        // starts a new run even though both rows are images.
        assertTrue(ad.getView(5, null, lv).getPaddingTop() > ad.getView(4, null, lv).getPaddingTop());
        // In a group, an incoming image row hides the text view and shows the sender's name view.
        View bobImage = ad.getView(5, null, lv);
        assertEquals(View.VISIBLE, bobImage.findViewById(R.id.i_conversation_message_image).getVisibility());
        assertEquals(View.GONE, bobImage.findViewById(R.id.i_conversation_message_text).getVisibility());
        assertEquals(View.VISIBLE, bobImage.findViewById(R.id.i_conversation_message_group_contact).getVisibility());
        View ownText = ad.getView(1, null, lv);
        assertEquals(View.GONE, ownText.findViewById(R.id.o_conversation_message_image).getVisibility());
        // a recycled own-text row shows the content of the row it is given to
        assertEquals("o1", ((TextView) ad.getView(0, ownText, lv).findViewById(R.id.o_conversation_message_text)).getText().toString());
        String screen = Launcher.screen(a);
        assertTrue(screen, screen.contains("Bob") && screen.contains("b1"));
    }

    @Test
    public void oldLookViewTypesByOwnAndImage() throws Exception {
        // Look 1 selects the older adapter, which ignores runs. The same eight rows fall into four
        // types; rows 4 and 5, Ann's and Bob's images, both get type 2.
        settings().edit().putInt("w_version", 1).commit();
        Adapter ad = adapter(mixedGroupChat());
        // INCOMING 0, OUTGOING 1, INCOMING_IMG 2, OUTGOING_IMG 3
        assertEquals(Arrays.asList(1, 1, 3, 0, 2, 2, 0, 3), types(ad));
        assertEquals(4, ad.getViewTypeCount());
    }

    @Test
    public void orderLast15ByCreationShownByTimeHiddenSkippedUnreadMarkedRead() throws Exception {
        Contact ann = contact("Ann");
        Conversation chat = chat(ann);
        // Fourteen own messages m0 to m13, a minute apart. Two incoming rows are created after
        // them: a hidden one an hour later and a visible one an hour before T0.
        for (int i = 0; i < 14; i++) {
            message(chat, null, "m" + i, T0 + i * 60000L, true);
        }
        Message future = message(chat, ann, "future", T0 + 3600000L, false);
        future.setShow(false);
        future.setReadStatus(6);
        db().getMessageDao().update(future);
        Message early = message(chat, ann, "early", T0 - 3600000L, false);
        early.setReadStatus(6);
        db().getMessageDao().update(early);
        MessageActivity a = open(chat);
        // By creation, the last 15 rows are m1 to m13, future and early. Future is hidden, which
        // leaves 14, and sorting by time puts early first, so m0 is the one left out.
        List<String> expected = new ArrayList<String>(range(1, 14));
        expected.add(0, "early");
        assertEquals(expected, shown(a));
        // Opening the chat changed the visible incoming message's status from 6 to 5, while the
        // hidden one kept 6.
        assertEquals(5, db().getMessageDao().queryForId(early.getId()).getReadStatus());
        assertEquals(6, db().getMessageDao().queryForId(future.getId()).getReadStatus());
        loadMore(a);
        // Loading more brings back m0, which by time falls after early and before m1.
        expected.add(1, "m0");
        assertEquals(expected, shown(a));
    }
}
