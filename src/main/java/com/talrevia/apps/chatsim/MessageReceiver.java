/*
 * Handles the broadcast sent when a scheduled future message is due. It marks the stored message
 * as shown and posts a notification with its text unless the message screen is visible. It then
 * takes a partial wake lock and broadcasts a refresh request. A static flag and handler drop
 * further matching broadcasts for 250 ms after one is handled.
 */
package com.talrevia.apps.chatsim;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talrevia.apps.chatsim.db.DatabaseHelper;
import com.talrevia.apps.chatsim.entities.Message;

import java.sql.SQLException;

public class MessageReceiver extends BroadcastReceiver {
    private SharedPreferences settings;
    private static final String TAG = MessageReceiver.class.getSimpleName();
    private DatabaseHelper _dbHelper;
    private Context context;
    /**
     * Static, so the flag is shared across receiver instances.
     */
    private static boolean handlingNow = false;
    private static Handler mHandler;
    @Override
    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore repeated broadcasts arriving within 250 ms
            if(action != null && action.equals("com.talrevia.apps.chatsim.newmessage") && !handlingNow){
                // The flag is set before any work and cleared by the delayed runnable. Any
                // matching broadcast in between is ignored, whatever its requestCode.
                handlingNow = true;
                if(mHandler == null){
                    // Created lazily on the first broadcast, on the thread that runs onReceive.
                    mHandler = new Handler();
                }
                mHandler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        handlingNow = false;
                    }
                }, 250);
                // The requestCode extra is used as the message's database id; a missing extra
                // gives 0.
                int rc = intent.getIntExtra("requestCode", 0);
                Log.i(TAG, "Message "+rc+" processed.");
                // Must be stored before getDbHelper is first called, because the helper is created
                // lazily from this context.
                this.context = context;
                settings = context.getApplicationContext().getSharedPreferences("com.talrevia.apps.chatsim", Context.MODE_PRIVATE);
                boolean doSound = settings.getBoolean("do_sound", true);

                // Used as the notification text when the message cannot be found or read.
                String text = context.getString(R.string.new_message);
                try {
                    // rc+0L widens the int id to the long key passed to the DAO.
                    Message m = getDbHelper().getMessageDao().queryForId(rc+0L); //get the message.
                    if(m != null) {
                        text = m.getContent();
                        // The show flag is written to the database before the refresh broadcast
                        // goes out.
                        m.setShow(true);
                        getDbHelper().getMessageDao().update(m);
                    }
                } catch (SQLException e) {
                    Log.e(TAG, "Could not fetch future message: "+e.getMessage());
                }
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notifybar).setContentTitle(context.getResources().getString(R.string.new_message)).setContentText(text);
                Uri notifySound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Intent resultIntent = new Intent(context, MainActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                // PendingIntent that opens MainActivity.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                mBuilder.setAutoCancel(true);

                if(doSound) {
                    mBuilder.setSound(notifySound);
                }
                // While the message screen is visible, no notification is posted, but the refresh
                // broadcast is still sent.
                if(!MessageActivity.isActivityVisible()) {
                    NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Using rc as the notification id gives each message its own notification; a
                    // repeat with the same id replaces the earlier one.
                    mNotifyMgr.notify(rc,mBuilder.build());
                }
                WakeLocker.acquirePartial(context.getApplicationContext(), getClass().getSimpleName());
                context.sendBroadcast(new Intent("com.talrevia.apps.chatsim.refresh"));
        }
    }
    private DatabaseHelper getDbHelper()
    {
        // Lazily obtains the helper, so context must already be set.
        if (_dbHelper == null)
            _dbHelper = DatabaseHelper.getHelper(context);
        return _dbHelper;
    }
}
