/*
 * Shows a time dialog preset to the current hour and minute and, once the user confirms, passes a
 * Date for today at the picked time back to the host activity. The message, the two flags and the
 * message id are stored on the fragment through the setters and are only read in onTimeSet, so
 * they must be set before the dialog is shown. The result travels through a cast to the listener
 * interface; an activity that doesn't implement it makes that cast throw ClassCastException.
 */
package com.talrevia.apps.chatsim;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Time picker for a future message, a message's new time or the contact's last-seen time. It hands
 * today's date at the picked time to the host activity, which must implement
 * TimePickerFutureMessageDialogListener.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private String message;
    /**
     * Both flags stay false unless their setters are called, and they are passed back unchanged.
     */
    private boolean justTime = false;
    private boolean connectionStatus = false;
    /**
     * Boxed so it can stay null when no message is being edited; it is handed back as is.
     */
    private Long messageId;

    public interface TimePickerFutureMessageDialogListener {
        void onFinishTimePickerDialog(Date d, String message, boolean justTime, boolean connectionStatus, Long messageId);
    }

    public TimePickerFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // The last argument follows the device's 12/24-hour setting, so the dialog matches the
        // system clock style.
        return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // A fresh Calendar keeps today's date, and only the time fields are replaced. Picking
        // 09:30 at 17:00 gives today at 09:30:00.000, an earlier time, because nothing moves the
        // date forward.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are cleared so the Date falls exactly on the picked minute.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        TimePickerFutureMessageDialogListener activity = (TimePickerFutureMessageDialogListener) getActivity();
        activity.onFinishTimePickerDialog(c.getTime(), message, justTime, connectionStatus, messageId);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setJustTime(boolean justTime) {
        this.justTime = justTime;
    }

    public void setConnectionStatus(boolean connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }
}
