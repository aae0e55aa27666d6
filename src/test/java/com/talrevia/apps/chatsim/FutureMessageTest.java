/*
 * Follows a message scheduled for the future from the chat screen to its alarm. The message is
 * stored hidden and an alarm is set; firing the alarm's pending intent reveals it, posts a
 * notification and raises the unread count on the main list. A second test fires two alarms at
 * once and checks that the receiver handles only the first within its quiet window. It also checks
 * that no notification is posted while the chat is open. The main activity comes from the
 * launcher, and the chat is built from the intent it starts, with the main activity paused and
 * resumed by hand around it.
 */
package com.talrevia.apps.chatsim;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talrevia.apps.chatsim.entities.Message;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import launcher.Launcher;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FutureMessageTest extends AppTest {

    @After
    public void letReceiverRest() {
        // MessageReceiver ignores broadcasts for 250 ms after one it handled (static state).
        shadowOf(Looper.getMainLooper()).idleFor(300, MILLISECONDS);
    }

    @Test
    public void futureMessageIsHiddenUntilItsAlarmThenNotifiedAndCountedUnread() throws Exception {
        Activity main = launchWithContact();
        ActivityController<MessageActivity> chat = openChat(main);
        Host.menu(chat.get(), R.id.action_send_incoming_future);
        EditText text = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.message_future_et);
        text.setText("See you at eight");
        // Confirming the text with the keyboard's done action moves on to the time picker.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // Two hours ahead of now, wrapped at 24: at 14:05 the picker gets 16:30.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Message m = db().getMessageDao().queryForAll().get(0);
        assertEquals("See you at eight", m.getContent());
        // Stored but hidden until its alarm fires, so the open chat does not show it.
        assertFalse(m.isShow());
        assertEquals(app().getString(R.string.message_scheduled), ShadowToast.getTextOfLatestToast());
        assertFalse(Launcher.screen(chat.get()).contains("See you at eight"));
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The alarm is a wake-up alarm on wall-clock time, set for today at the picked hour and
        // minute.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));

        // Closing the chat and resuming the main activity leaves the list in front when the alarm
        // fires.
        chat.pause().stop().destroy(); // back to the list
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Sends the alarm's pending intent directly, as if the alarm had gone off.
        alarm.operation.send();
        idle();

        // The notification id is the message id, so each scheduled message gets its own
        // notification.
        Notification n = notifications().getNotification((int) m.getId());
        assertEquals("See you at eight", shadowOf(n).getContentText());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        View row = ((ListView) main.findViewById(R.id.list)).getChildAt(0);
        // The first row of the main list now counts one unread message and shows it as the last
        // message.
        assertEquals("1", ((TextView) row.findViewById(R.id.contact_unread_messages)).getText().toString());
        assertEquals("See you at eight", ((TextView) row.findViewById(R.id.contact_last_message)).getText().toString());
        ActivityController<MessageActivity> again = openChat(main);
        assertTrue(Launcher.screen(again.get()).contains("See you at eight"));
        again.pause();
    }

    @Test
    public void receiverIgnoresRepeatsWithin250msAndPostsNothingWhileTheChatIsOpen() throws Exception {
        // Sound is off, so the notification posted later must carry no sound.
        settings().edit().putBoolean("do_sound", false).commit();
        ActivityController<MessageActivity> chat = openChat(launchWithContact());
        long later = System.currentTimeMillis() + 3600 * 1000L;
        // Two alarms a second apart, an hour ahead; each one's message is stored hidden.
        chat.get().scheduleAlarm(later, "first");
        chat.get().scheduleAlarm(later + 1000, "second");
        List<ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        List<Message> stored = db().getMessageDao().queryForAll();

        // Fired back to back, the first is handled while the second falls inside the 250 ms window
        // and is dropped, so its message stays hidden.
        alarms.get(0).operation.send();
        alarms.get(1).operation.send();
        idle();
        assertTrue(db().getMessageDao().queryForId(stored.get(0).getId()).isShow());
        assertFalse(db().getMessageDao().queryForId(stored.get(1).getId()).isShow());
        // The open chat shows the first message, and no notification is posted.
        assertEquals(0, notifications().size());
        assertTrue(Launcher.screen(chat.get()).contains("first"));

        // Pausing the chat and waiting past the window lets the repeated second alarm through, and
        // this time it posts a notification.
        chat.pause();
        shadowOf(Looper.getMainLooper()).idleFor(300, MILLISECONDS);
        alarms.get(1).operation.send();
        idle();
        assertTrue(db().getMessageDao().queryForId(stored.get(1).getId()).isShow());
        Notification n = notifications().getNotification((int) stored.get(1).getId());
        assertEquals("second", shadowOf(n).getContentText());
        assertNull(n.sound);
        chat.stop().destroy();
    }

    static Activity launchWithContact() throws Exception {
        // Committed before launch so the started activity reads it.
        settings().edit().putBoolean("first_run", false).commit();
        contact("Ann");
        return Launcher.launch();
    }

    /** Taps the first row of the main list; the chat screen it starts covers the list. */
    static ActivityController<MessageActivity> openChat(Activity main) {
        ListView list = (ListView) main.findViewById(R.id.list);
        // The click only records the chat intent. The main activity is paused by hand and the chat
        // is built from that intent, as if the chat covered the list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        idle();
        return chat;
    }

    private static ShadowAlarmManager alarms() {
        // The shadows record the scheduled alarms and posted notifications that the tests assert
        // on.
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }
}
