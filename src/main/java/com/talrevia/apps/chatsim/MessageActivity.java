/*
 * Runs one simulated chat screen. It loads a conversation from the database, shows its messages in
 * a paged list, and lets the user add text or image messages as either side, fake the contact's
 * online status, change message times and delivery marks, and schedule incoming messages by alarm.
 * Sent text and image messages are written through the message DAO first and then mirrored as rows
 * in the messages list that feeds the list adapter, so DAO writes and list edits travel together.
 * Text sending is metered by a counter in shared preferences; when it runs out, a billing request
 * starts instead. The activity also binds the billing service, shows ads, and reloads its list
 * when a refresh broadcast arrives while it is visible.
 */
package com.talrevia.apps.chatsim;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talrevia.apps.chatsim.adapters.ContactListRadioMinAdapter;
import com.talrevia.apps.chatsim.adapters.MessageListAdapter;
import com.talrevia.apps.chatsim.adapters.MessageListAdapter2;
import com.talrevia.apps.chatsim.db.DatabaseHelper;
import com.talrevia.apps.chatsim.dto.ContactRowData;
import com.talrevia.apps.chatsim.dto.MessageRowData;
import com.talrevia.apps.chatsim.entities.Contact;
import com.talrevia.apps.chatsim.entities.Conversation;
import com.talrevia.apps.chatsim.entities.Message;
import com.talrevia.apps.chatsim.util.ImageUtils;
import com.talrevia.apps.chatsim.util.MediaUtils;
import com.talrevia.apps.chatsim.util.NetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity implements EditFutureMessageFragment.EditFutureMessageDialogListener, TimePickerFragment.TimePickerFutureMessageDialogListener {
    public static final String TAG = MessageActivity.class.getSimpleName();
    /**
     * Store page opened by the get button in the remove-ads dialog; the dialog is dismissed right
     * after the view intent starts.
     */
    public static final String DEVELOPER_MARKET_URL = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";
    /**
     * The three picker request codes let onActivityResult tell the chooser, direct camera and
     * background results apart, so they must differ from each other and from 10594, which the
     * purchase branch checks.
     */
    private static final int IMAGE_PICKER_RQ_CODE = 748;
    private static final int TAKE_PICTURE_RQ_CODE = 452;
    private static final int BACKGROUND_PICKER_RQ_CODE = 913;
    /**
     * Static, so one value is shared by every instance of this activity; onResume sets it and
     * onPause clears it, and the refresh receiver only reloads the list, plays the sound and may
     * load an ad while it is true.
     */
    private static boolean activityVisible = false;
    private EditText messageET = null;
    private TextWatcher textWatcher = null;
    private ImageButton emojiIB = null;
    private ImageButton cameraIB = null;
    private ImageButton micIB = null;
    private ImageButton sendIB = null;
    /**
     * Target file handed to camera apps as EXTRA_OUTPUT. onActivityResult reads it back for camera
     * results, which it recognises by a null result intent, a capture action or the
     * TAKE_PICTURE_RQ_CODE request.
     */
    private Uri outputFileUri = null;
    /**
     * Set to a fresh output URI when the background picker opens, then replaced by the picked URI
     * in onActivityResult and cleared to null there after use.
     */
    private Uri backgroundImageUri = null;
    private TextView groupInfoTV = null;
    /**
     * Rows handed to each new list adapter; every code path that changes this list then calls
     * notifyDataSetChanged on mlAdapter so the ListView shows the change.
     */
    private List<MessageRowData> messages = new ArrayList<MessageRowData>();
    /**
     * Loaded in onCreate from the conversation id extra; stays null when the query finds nothing,
     * and most methods here dereference it when they run.
     */
    private Conversation conversation = null;
    private TextView noMessagesTV = null;
    private ListView lv;
    private MediaPlayer player;
    private MediaPlayer audioRecPlayer;
    private MediaPlayer audioRecPlayerStop;
    private BaseAdapter mlAdapter;
    private DatabaseHelper _dbHelper;
    private BroadcastReceiver receiver;
    /**
     * Header row at the top of the list that carries the load-more control; initializeList and
     * loadMoreMessages remove it once a fetch returns fewer than 10 rows.
     */
    private View loadMoreView = null;
    /**
     * Count of database rows fetched so far, hidden ones included, and the offset for the next
     * page. Example: initializeList fetches 15 rows, so it is 15 and loadMoreMessages asks for
     * rows 15 to 24 of the newest-first order.
     */
    private int messagesLoaded = 0;
    private SharedPreferences settings;
    /**
     * Layout style read from the w_version preference: 2 selects the second action bar, theme,
     * layout and MessageListAdapter2; any other value selects the first set.
     */
    private int wVersion = 2;
    /**
     * Sender stamped on messages from the other side in group chats. onCreate sets it to the first
     * group member, and the group menu's set-contact dialog can replace it.
     */
    private Contact talkingGroupContact = null;
    /**
     * Decides whether new messages are stored as the user's own (outgoing) or as from the contact
     * (incoming); the switch items in both popup menus toggle it.
     */
    private MessageMode mMode = MessageMode.MODE_OUTGOING;
    /**
     * Gate for the ad shown on resume: when true, onResume shows one and clears it; a later resume
     * posts a 30 second delayed task that sets it true again.
     */
    private boolean enableAds = true;
    /**
     * Created by the first onResume that has enableAds set; showAnAd dereferences it, so showAnAd
     * must not run before that onResume.
     */
    private CustomAdFragment.CustomAdAsyncTask customAdsTask;
    private Random rand;
    /**
     * Its listener shows the ad as soon as it finishes loading, so each loadAd call here doubles
     * as a request to show an interstitial.
     */
    private InterstitialAd iAd;
    private AdRequest adRequest;
    /**
     * Billing binder, null until onServiceConnected runs and again after onServiceDisconnected;
     * billing tasks get whatever value it holds when they are built.
     */
    private IInAppBillingService mService;
    private Vibrator vibrator;
    private Handler mHandler;
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same preferences file that RemoveAdAsyncTask writes, so ads_removed and show_remove_ads
        // set there are read here and in showAnAd.
        settings = getApplicationContext().getSharedPreferences("com.talrevia.apps.chatsim", Context.MODE_PRIVATE);
        wVersion = settings.getInt("w_version", 2);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }
        // Picks the action bar layout: round_version (default true) with w_version 2 gives the
        // second round layout, round_version with another version the first round layout, and
        // round_version false the plain one.
        View customView = null;
        if (settings.getBoolean("round_version", true)) {
            if (wVersion == 2) {
                customView = getLayoutInflater().inflate(R.layout.message_action_bar_round2, null);
            } else {
                customView = getLayoutInflater().inflate(R.layout.message_action_bar_round, null);
            }
        } else {
            customView = getLayoutInflater().inflate(R.layout.message_action_bar, null);
        }
        getSupportActionBar().setCustomView(customView);
        // The custom view sits inside the action bar's Toolbar; zeroing its content insets lets
        // the custom view start at the left edge instead of after the default inset.
        Toolbar parent = (Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        // The theme is set before setContentView so the layout inflated for w_version 2 picks it
        // up.
        if (wVersion == 2) {
            setTheme(R.style.AppMessagesTheme2);
            setContentView(R.layout.activity_message2);
            // Status bar colouring needs API 21: the system must be told to draw bar backgrounds
            // and the translucent flag cleared, or the colour set here would not show.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.newwhatsapp));
            }
        } else {
            setContentView(R.layout.activity_message);
        }

        // The intent is given an explicit package because implicit service intents cannot be bound
        // on newer Android versions; mService stays null until the connection callback runs.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Seeded with the clock; drives the random delivery marks given to own messages and the
        // coin flips that choose ads.
        rand = new Random(System.currentTimeMillis());

        // A stored background URI is loaded and resized; if loading fails or returns null, the
        // layout's default background stays.
        String bgImage = settings.getString("background_image", null);
        if (bgImage != null) {
            ImageView bgIV = (ImageView) findViewById(R.id.messages_background);
            try {
                Bitmap bgBM = ImageUtils.getBitmapAndResize(this, Uri.parse(bgImage), true);
                if (bgBM != null) {
                    bgIV.setImageBitmap(bgBM);
                }
            } catch (IOException e) {
                //ignore
            }
        }

        TextView contactNameTV = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.ab_contact_name);
        groupInfoTV = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.ab_group_info);
        ImageView menuButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ab_menu_button);
        ImageView contactIV = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ab_contact_pic);

        ImageView attachButtonIV = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ab_attachment_button);

        ImageView backArrow = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ab_mini_arrow);
        // Calls the superclass back handling directly, so the arrow behaves like the system back
        // key without any override in this class.
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageActivity.super.onBackPressed();
            }
        });

        // Builds a new popup on every tap: one-to-one conversations get the contact menu with
        // status and remove-ads items, group conversations get the group menu with the set-sender
        // item.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(MessageActivity.this, view);
                MenuInflater menuInflater = popup.getMenuInflater();
                LayoutInflater inflater = MessageActivity.this.getLayoutInflater();

                if (conversation.getGroup() == null) {
                    menuInflater.inflate(R.menu.menu_messages, popup.getMenu());
                    // The switch item is titled with the mode it would switch to, so in incoming
                    // mode it reads as the switch to outgoing.
                    if (MessageMode.MODE_INCOMING.equals(mMode)) {
                        popup.getMenu().findItem(R.id.action_switch_incoming).setTitle(MessageActivity.this.getString(R.string.message_switch_outgoing));
                    } else {
                        popup.getMenu().findItem(R.id.action_switch_incoming).setTitle(MessageActivity.this.getString(R.string.message_switch_incoming));
                    }
                    // The remove-ads item is only made visible when show_remove_ads is true;
                    // RemoveAdAsyncTask clears that flag on success or after repeated failures.
                    if (settings.getBoolean("show_remove_ads", false)) {
                        popup.getMenu().findItem(R.id.action_remove_ads).setVisible(true);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            // A fresh task is built on every menu click because an AsyncTask
                            // instance can be executed only once; only the purchase cases actually
                            // execute it.
                            final NetUtil.BillingAsyncTask getSKUs = new NetUtil.BillingAsyncTask(MessageActivity.this, NetUtil.BillingAsyncTask.BillingMode.REQUEST, mService);

                            switch (menuItem.getItemId()) {
                                // Toggles the mode and retitles the item to the opposite choice,
                                // then shows a custom ad fragment if one is ready and ads are not
                                // removed.
                                case R.id.action_switch_incoming:
                                    if (MessageMode.MODE_INCOMING.equals(mMode)) {
                                        mMode = MessageMode.MODE_OUTGOING;
                                        menuItem.setTitle(MessageActivity.this.getString(R.string.message_switch_incoming));
                                    } else {
                                        mMode = MessageMode.MODE_INCOMING;
                                        menuItem.setTitle(MessageActivity.this.getString(R.string.message_switch_outgoing));
                                    }
                                    showAnAd(true);
                                    break;

                                // With zero or fewer messages left on the rmg_msg counter, a
                                // purchase of the message pack starts instead; otherwise the edit
                                // dialog opens, and its text flows through onFinishEditDialog and
                                // the time picker into scheduleAlarm.
                                case R.id.action_send_incoming_future: {
                                    int rmgMsg = settings.getInt("rmg_msg", 0);
                                    if (rmgMsg <= 0) {
                                        getSKUs.execute("chatsim_add_messages_200");
                                    } else {
                                        showFutureMessageDialog();
                                    }
                                    break;
                                }
                                case R.id.action_show_online: {
                                    final AlertDialog chooseStatusDialog = new AlertDialog.Builder(MessageActivity.this).create();
                                    // On Gingerbread and older the inverse background is forced so
                                    // the dialog's text stays readable on those platform themes.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        chooseStatusDialog.setInverseBackgroundForced(true);
                                    }

                                    View statusV = inflater.inflate(R.layout.connection_status, null);
                                    chooseStatusDialog.setTitle(MessageActivity.this.getString(R.string.message_contact_change_online));
                                    chooseStatusDialog.setView(statusV);
                                    Button statOnlineBtn = (Button) statusV.findViewById(R.id.connection_status_online);
                                    Button statTypingBtn = (Button) statusV.findViewById(R.id.connection_status_typing);
                                    Button statLastSeenBtn = (Button) statusV.findViewById(R.id.connection_status_last_seen);
                                    Button statHideBtn = (Button) statusV.findViewById(R.id.connection_status_hide);

                                    // Loads a banner inside the status dialog and also replaces
                                    // the activity's adRequest field with the new request.
                                    AdView bann = (AdView) statusV.findViewById(R.id.status_adview);
                                    adRequest = AdRequestProvider.createAdRequest();
                                    bann.loadAd(adRequest);

                                    // Each status button writes a fixed status text into the
                                    // action bar's info line and closes the dialog; only the
                                    // online button also tries to show an ad.
                                    statOnlineBtn.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            groupInfoTV.setVisibility(View.VISIBLE);
                                            groupInfoTV.setText(MessageActivity.this.getString(R.string.message_contact_status_is_online));
                                            chooseStatusDialog.dismiss();
                                            showAnAd(true);
                                        }
                                    });

                                    statTypingBtn.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            groupInfoTV.setVisibility(View.VISIBLE);
                                            groupInfoTV.setText(MessageActivity.this.getString(R.string.message_contact_status_is_typing));
                                            chooseStatusDialog.dismiss();
                                        }
                                    });

                                    // Opens the time picker in connection-status mode; the picked
                                    // time returns through onFinishTimePickerDialog, which appends
                                    // it in short time format to the last-seen text.
                                    statLastSeenBtn.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            groupInfoTV.setVisibility(View.VISIBLE);
                                            groupInfoTV.setText(MessageActivity.this.getString(R.string.message_contact_status_last_seen));

                                            TimePickerFragment newFragment = new TimePickerFragment();
                                            newFragment.setConnectionStatus(true);
                                            newFragment.show(MessageActivity.this.getSupportFragmentManager(), MessageActivity.this.getString(R.string.message_send_incoming_time_picker));
                                            chooseStatusDialog.dismiss();
                                        }
                                    });

                                    // Hiding removes the info line from layout entirely rather
                                    // than clearing its text.
                                    statHideBtn.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            groupInfoTV.setVisibility(View.GONE);
                                            chooseStatusDialog.dismiss();
                                        }
                                    });

                                    chooseStatusDialog.show();
                                    break;
                                }
                                // The picked image comes back in onActivityResult under
                                // BACKGROUND_PICKER_RQ_CODE, which stores it and recreates the
                                // activity.
                                case R.id.action_change_background: {
                                    openGalleryIntent();
                                    break;
                                }
                                // commit writes synchronously, so the key is gone before recreate
                                // reruns onCreate, which then finds no background_image and keeps
                                // the default. Before Honeycomb recreate does not exist, so the
                                // activity just finishes.
                                case R.id.action_default_background: {
                                    SharedPreferences.Editor ed = settings.edit();
                                    ed.remove("background_image");
                                    ed.commit();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        recreate();
                                    } else {
                                        finish();
                                    }
                                    break;
                                }
                                case R.id.action_messages_help: {
                                    View hView = inflater.inflate(R.layout.help, null);
                                    AlertDialog dialog = new AlertDialog.Builder(MessageActivity.this).create();
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        dialog.setInverseBackgroundForced(true);
                                    }

                                    dialog.setTitle(MessageActivity.this.getResources().getString(R.string.help));
                                    dialog.setView(hView);
                                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, MessageActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                    dialog.show();
                                    break;
                                }
                                case R.id.action_messages_get: {
                                    getSKUs.execute("chatsim_add_messages_200");
                                    break;
                                }
                                // Remove-ads dialog: the get button opens the store page, the send
                                // button validates a code in the background, and the finish button
                                // closes the dialog once a result is shown.
                                case R.id.action_remove_ads: {
                                    final AlertDialog raDialog = new AlertDialog.Builder(MessageActivity.this).create();
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        raDialog.setInverseBackgroundForced(true);
                                    }
                                    View raV = inflater.inflate(R.layout.remove_ads, null);
                                    raDialog.setTitle(MessageActivity.this.getString(R.string.action_remove_ads));
                                    raDialog.setView(raV);
                                    final TextView resultTV = (TextView) raV.findViewById(R.id.remove_ads_result);
                                    final EditText codeET = (EditText) raV.findViewById(R.id.remove_ads_code_et);
                                    Button getBtn = (Button) raV.findViewById(R.id.remove_ads_get_btn);
                                    Button sendBtn = (Button) raV.findViewById(R.id.remove_ads_send_btn);
                                    final Button dismissBtn = (Button) raV.findViewById(R.id.remove_ads_finish_btn);
                                    final LinearLayout llbtnPane = (LinearLayout) raV.findViewById(R.id.ads_button_pane);
                                    getBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DEVELOPER_MARKET_URL)));
                                            raDialog.dismiss();
                                        }
                                    });
                                    dismissBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            raDialog.dismiss();
                                        }
                                    });
                                    // Codes whose trimmed length is under 5 are rejected in place,
                                    // e.g. "ab c " trims to 4 characters and gets the error;
                                    // accepted codes are sent untrimmed to RemoveAdAsyncTask.
                                    sendBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (codeET.getText().toString().trim().length() < 5) {
                                                codeET.setError(MessageActivity.this.getString(R.string.code_must_be_long));
                                            } else {
                                                InputMethodManager inputManager = (InputMethodManager)
                                                        getSystemService(Context.INPUT_METHOD_SERVICE);

                                                // The keyboard is hidden only when some view has
                                                // focus, since the window token comes from the
                                                // focused view.
                                                if (MessageActivity.this.getCurrentFocus() != null) {
                                                    inputManager.hideSoftInputFromWindow(MessageActivity.this.getCurrentFocus().getWindowToken(),
                                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                                }

                                                // The task receives the dialog's views so its
                                                // onPostExecute can show the result text and swap
                                                // the button pane for the finish button.
                                                RemoveAdAsyncTask rat = new RemoveAdAsyncTask(MessageActivity.this, resultTV, llbtnPane, dismissBtn);
                                                rat.execute(codeET.getText().toString());
                                            }
                                        }
                                    });
                                    raDialog.setIcon(android.R.drawable.ic_dialog_alert);
                                    raDialog.show();
                                    break;
                                }
                                // Returning false for unknown items lets the click fall through to
                                // other menu handling.
                                default:
                                    return false;
                            }
                            return true;
                        }
                    });
                } else {
                    // Group menu: same mode switch, scheduling, background and help items as
                    // above, plus a dialog to pick which member sends incoming messages.
                    menuInflater.inflate(R.menu.menu_messages_group, popup.getMenu());
                    if (MessageMode.MODE_INCOMING.equals(mMode)) {
                        popup.getMenu().findItem(R.id.action_group_switch_incoming).setTitle(MessageActivity.this.getString(R.string.message_switch_outgoing));
                    } else {
                        popup.getMenu().findItem(R.id.action_group_switch_incoming).setTitle(MessageActivity.this.getString(R.string.message_switch_incoming));
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            final NetUtil.BillingAsyncTask getSKUs = new NetUtil.BillingAsyncTask(MessageActivity.this, NetUtil.BillingAsyncTask.BillingMode.REQUEST, mService);

                            switch (menuItem.getItemId()) {

                                case R.id.action_group_switch_incoming:
                                    if (MessageMode.MODE_INCOMING.equals(mMode)) {
                                        mMode = MessageMode.MODE_OUTGOING;
                                        menuItem.setTitle(MessageActivity.this.getString(R.string.message_switch_incoming));
                                    } else {
                                        mMode = MessageMode.MODE_INCOMING;
                                        menuItem.setTitle(MessageActivity.this.getString(R.string.message_switch_outgoing));
                                    }
                                    showAnAd(true);
                                    break;

                                case R.id.action_send_incoming_future: {
                                    int rmgMsg = settings.getInt("rmg_msg", 0);
                                    if (rmgMsg <= 0) {
                                        getSKUs.execute("chatsim_add_messages_200");
                                    } else {
                                        showFutureMessageDialog();
                                    }
                                    break;
                                }

                                case R.id.action_change_background: {
                                    openGalleryIntent();
                                    break;
                                }
                                case R.id.action_default_background: {
                                    SharedPreferences.Editor ed = settings.edit();
                                    ed.remove("background_image");
                                    ed.commit();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        recreate();
                                    } else {
                                        finish();
                                    }
                                    break;
                                }
                                case R.id.action_messages_help: {
                                    LayoutInflater inflater = MessageActivity.this.getLayoutInflater();
                                    View hView = inflater.inflate(R.layout.help, null);
                                    AlertDialog dialog = new AlertDialog.Builder(MessageActivity.this).create();
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        dialog.setInverseBackgroundForced(true);
                                    }

                                    dialog.setTitle(MessageActivity.this.getResources().getString(R.string.help));
                                    dialog.setView(hView);
                                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, MessageActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                    dialog.show();
                                    break;
                                }
                                // Lists the group's members as single-choice rows, each with its
                                // stored picture or the default one.
                                case R.id.action_group_set_contact: {
                                    final View contactsView = MessageActivity.this.getLayoutInflater().inflate(R.layout.group_contacts_add_dialog, null);
                                    final ListView chooseContactList = (ListView) contactsView.findViewById(R.id.group_contact_add_list);
                                    try {
                                        List<Contact> dbContacts = MessageActivity.this.getDbHelper()
                                                .findContactsForGroup(conversation.getGroup());
                                        List<ContactRowData> crdList = new ArrayList<ContactRowData>();
                                        for (int i = 0; i < dbContacts.size(); i++) {
                                            ContactRowData r = new ContactRowData();
                                            r.setContactName(dbContacts.get(i).getName());
                                            r.setContactOrGroupId(dbContacts.get(i).getId());
                                            r.setGroup(false);
                                            // A null or empty picture URI uses the default image;
                                            // an unreadable URI or running out of memory while
                                            // decoding also falls back to it, so one bad picture
                                            // does not drop the row.
                                            if ((dbContacts.get(i).getPicUri() == null) || dbContacts.get(i).getPicUri().equals("")) {
                                                r.setContactPic(BitmapFactory.decodeResource(MessageActivity.this.getResources(), R.drawable.default_contact));
                                            } else {
                                                try {
                                                    r.setContactPic(MediaStore.Images.Media.getBitmap(MessageActivity.this.getContentResolver(), Uri.parse(dbContacts.get(i).getPicUri())));
                                                } catch (IOException e) {
                                                    Log.e(TAG, "Couldn't load image from Uri: " + dbContacts.get(i).getPicUri() + "; Reason: " + e.getMessage());
                                                    r.setContactPic(BitmapFactory.decodeResource(MessageActivity.this.getResources(), R.drawable.default_contact));
                                                } catch (OutOfMemoryError e) {
                                                    Log.e(TAG, "Out of memory reloading list");
                                                    r.setContactPic(BitmapFactory.decodeResource(MessageActivity.this.getResources(), R.drawable.default_contact));
                                                }
                                            }
                                            crdList.add(r);
                                        }
                                        chooseContactList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                        ContactListRadioMinAdapter contactAdapter = new ContactListRadioMinAdapter(MessageActivity.this, crdList);
                                        chooseContactList.setAdapter(contactAdapter);
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Could not fetch the contact list");
                                    }
                                    AlertDialog dialog = new AlertDialog.Builder(MessageActivity.this).create();
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        dialog.setInverseBackgroundForced(true);
                                    }
                                    dialog.setView(contactsView);
                                    dialog.setTitle(MessageActivity.this.getResources().getString(R.string.action_set_group_sender));
                                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, MessageActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //handled elsewhere
                                        }
                                    });
                                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, MessageActivity.this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setIcon(android.R.drawable.ic_dialog_email);
                                    dialog.show();
                                    // getButton only returns the button after show() has built the
                                    // dialog, so the real OK handling is attached here; this
                                    // listener replaces the default one, which is why it dismisses
                                    // the dialog itself.
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Every checked row is looked up by id and the last
                                            // one found wins; with no checked row, or a failed
                                            // lookup, talkingGroupContact keeps its previous
                                            // value.
                                            for (int k = 0; k < chooseContactList.getCount(); k++) {
                                                ContactRowData crData = (ContactRowData) chooseContactList.getItemAtPosition(k);
                                                if (crData.isChecked()) {
                                                    Contact c = null;
                                                    try {
                                                        c = MessageActivity.this.getDbHelper().getContactDao().queryForId(crData.getContactOrGroupId());
                                                    } catch (SQLException e) {
                                                        Log.e(TAG, "An error happened while fetching contact with ID=" + crData.getContactOrGroupId());
                                                    }
                                                    if (c != null) {
                                                        talkingGroupContact = c;
                                                    }
                                                    Log.d(TAG, "Contact selected: " + crData.getContactName());
                                                }
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    break;
                                }
                                default:
                                    return false;
                            }
                            return true;
                        }
                    });
                }
                popup.show();
            }
        });

        // Opens the chooser that offers camera apps next to the gallery; the result arrives under
        // IMAGE_PICKER_RQ_CODE.
        attachButtonIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openImageCameraIntent();
            }
        });

        lv = (ListView) findViewById(R.id.message_list);
        lv.setFastScrollEnabled(true);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is added before any adapter is set, which older ListView versions require for
        // header views.
        loadMoreView = inflater.inflate(R.layout.list_message_loadmore, null, false);
        lv.addHeaderView(loadMoreView);

        noMessagesTV = (TextView) findViewById(R.id.activity_messages_no_messages_found);

        messageET = (EditText) findViewById(R.id.message_bar_type_edittext);
        emojiIB = (ImageButton) findViewById(R.id.message_bar_emoji_btn);
        cameraIB = (ImageButton) findViewById(R.id.message_bar_camera_btn);
        micIB = (ImageButton) findViewById(R.id.message_bar_mic_btn);
        sendIB = (ImageButton) findViewById(R.id.message_send_btn);

        // Starts the camera directly; the photo is written to outputFileUri and sent from
        // onActivityResult under TAKE_PICTURE_RQ_CODE.
        cameraIB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCameraIntent();
            }
        });

        // Swaps the camera and mic buttons for the send button as text appears and back when it is
        // cleared. shown records which state is current. Example: typing "h" with shown false
        // makes filterPass true, the hide animation runs with false, its end calls showSend, and
        // shown becomes true.
        textWatcher = new TextWatcher() {
            boolean shown = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (filterPass()) {
                    Log.i(TAG, "Animating.");
                    // The current value of shown is captured by the animation listener, so passing
                    // false here makes the end of the animation call showSend.
                    startAnimation(cameraIB, R.anim.icon_animator_hide, shown);
                    startAnimation(micIB, R.anim.icon_animator_hide, shown);
                    shown = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            // Returns true only when the field turns non-blank while the icons are visible;
            // clearing the field while the send button shows starts the reverse animation here as
            // a side effect and returns false.
            private boolean filterPass() {
                boolean pass = false;
                if (!shown) {
                    if (messageET.getText().toString().trim().length() > 0) {
                        pass = true;
                    }
                } else if (messageET.getText().toString().trim().length() == 0) {
                    // Passes true while shown still holds it, so the end of this animation calls
                    // hideSend and the camera and mic come back.
                    startAnimation(cameraIB, R.anim.icon_animator_show, shown);
                    startAnimation(micIB, R.anim.icon_animator_show, shown);
                    shown = false;
                }
                return pass;
            }
        };

        // Vibrates for 50 ms and plays the start sound on press and the stop sound on release;
        // returning false leaves the event unconsumed for other handling.
        micIB.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Button pressed;
                    vibrator.vibrate(50);
                    audioRecPlayer.start();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Button released
                    vibrator.vibrate(50);
                    audioRecPlayerStop.start();
                }
                return false;
            }
        });

        messageET.addTextChangedListener(textWatcher);

        // Defaults to -1 when the extra is missing; the result is boxed into a Long for the DAO's
        // queryForId.
        Long conversationId = getIntent().getLongExtra("com.talrevia.apps.chatsim.conversationId", -1);
        Log.i(TAG, "Conversation ID=" + conversationId);

        // finish() only schedules the activity to close, so on a query failure the rest of
        // onCreate still runs with conversation left null.
        try {
            conversation = getDbHelper().getConversationDao().queryForId(conversationId);
        } catch (SQLException e) {
            Log.e(TAG, "Conversation not found.");
            MessageActivity.this.finish();
        }
        // The action bar is filled only when the conversation exists and has a contact or a group;
        // otherwise the layout's placeholders stay.
        if (conversation != null && (conversation.getContact() != null || conversation.getGroup() != null)) {
            if (conversation.getContact() != null) {
                String picUriStr = conversation.getContact().getPicUri();
                Drawable d = null;
                // The theme-aware getDrawable overload only exists from Lollipop on, so older
                // versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    d = getResources().getDrawable(R.drawable.default_contact, null);
                } else {
                    d = getResources().getDrawable(R.drawable.default_contact);
                }
                // The stored picture is read through the content resolver; any IOException falls
                // back to the default contact drawable.
                if (picUriStr != null) {
                    try {
                        Uri u = Uri.parse(picUriStr);
                        InputStream inputStream = getContentResolver().openInputStream(u);
                        d = Drawable.createFromStream(inputStream, u.toString());
                        inputStream.close();
                    } catch (IOException e) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            d = getResources().getDrawable(R.drawable.default_contact, null);
                        } else {
                            d = getResources().getDrawable(R.drawable.default_contact);
                        }
                    }
                }
                contactIV.setImageDrawable(d);
                contactNameTV.setText(conversation.getContact().getName());
            } else {
                String picUriStr = conversation.getGroup().getPicUri();
                Drawable d = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    d = getResources().getDrawable(R.drawable.default_contact, null);
                } else {
                    d = getResources().getDrawable(R.drawable.default_contact);
                }
                if (picUriStr != null) {
                    try {
                        Uri u = Uri.parse(picUriStr);
                        InputStream inputStream = getContentResolver().openInputStream(u);
                        d = Drawable.createFromStream(inputStream, u.toString());
                        inputStream.close();

                    } catch (IOException e) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            d = getResources().getDrawable(R.drawable.default_contact, null);
                        } else {
                            d = getResources().getDrawable(R.drawable.default_contact);
                        }
                    }
                }
                contactIV.setImageDrawable(d);
                contactNameTV.setText(conversation.getGroup().getName());
                // The tap-for-info text is replaced by the member list when the members query
                // succeeds and stays only if it fails.
                groupInfoTV.setText(getString(R.string.group_tap_for_info));
                groupInfoTV.setVisibility(View.VISIBLE);
                // Member names are joined with ", " and the first member becomes the default
                // sender. Example: members Ann and Bob give "Ann, Bob" with Ann as
                // talkingGroupContact; an empty group leaves an empty line and no sender.
                try {
                    List<Contact> gContacts = getDbHelper().findContactsForGroup(conversation.getGroup());
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < gContacts.size(); i++) {
                        if (i == 0) {
                            talkingGroupContact = gContacts.get(i);
                        }
                        if (i == gContacts.size() - 1) {
                            sb.append(gContacts.get(i).getName());
                        } else {
                            sb.append(gContacts.get(i).getName() + ", ");
                        }
                    }
                    groupInfoTV.setText(sb.toString());
                } catch (SQLException e) {
                    Log.e(TAG, "Couldn't fetch group's contacts");
                }
            }
        }

        // Only image rows react: the message is re-read by id and its content string, the image
        // URI, is passed to PictureActivity.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                MessageRowData row = (MessageRowData) parent.getItemAtPosition(position);
                if (row.isImage()) {
                    Long mId = row.getMessageId();
                    try {
                        Message m = getDbHelper().getMessageDao().queryForId(mId);
                        String imgPath = m.getContent();
                        Intent imageIntent = new Intent(MessageActivity.this, PictureActivity.class);
                        imageIntent.putExtra("com.talrevia.apps.chatsim.message_img", imgPath);
                        MessageActivity.this.startActivity(imageIntent);
                    } catch (SQLException e) {
                        Log.e(TAG, "Could not fetch message to display the image");
                    }
                }
            }
        });

        // Own rows get a menu with four delivery marks, other rows one with read and unread marks;
        // both offer delete and time change. Returning true consumes the long press so no item
        // click follows.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final MessageRowData row = (MessageRowData) parent.getItemAtPosition(position);
                PopupMenu popup = new PopupMenu(MessageActivity.this, view);
                MenuInflater inflater = popup.getMenuInflater();
                if (row.isOwn()) {
                    inflater.inflate(R.menu.menu_own_message_options, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                // The database row is deleted first and the list row only on
                                // success, so a failed delete leaves the row visible.
                                case R.id.action_message_delete:
                                    Log.i(TAG, "Deleting message");
                                    try {
                                        getDbHelper().getMessageDao().deleteById(row.getMessageId());
                                        messages.remove(row);
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Couldn't delete message");
                                    }
                                    break;
                                case R.id.action_message_set_server_received:
                                    // Each status item first swaps the row's icon in memory and
                                    // then writes the same code to the database, so the icon
                                    // changes even when the update fails. Codes 1 to 4 map to
                                    // server received, client received, read by contact and
                                    // waiting icons.
                                    setMessageReadStatus(1, row);
                                    Log.i(TAG, "Setting as server received");
                                    try {
                                        Message m = getDbHelper().getMessageDao().queryForId(row.getMessageId());
                                        m.setReadStatus(1);
                                        getDbHelper().getMessageDao().update(m);
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Couldn't update message");
                                    }
                                    break;
                                case R.id.action_message_set_recpt_received:
                                    Log.i(TAG, "Setting as client received");
                                    setMessageReadStatus(2, row);
                                    try {
                                        Message m = getDbHelper().getMessageDao().queryForId(row.getMessageId());
                                        m.setReadStatus(2);
                                        getDbHelper().getMessageDao().update(m);
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Couldn't update message");
                                    }
                                    break;
                                case R.id.action_message_set_recpt_read:
                                    Log.i(TAG, "Setting as read");
                                    setMessageReadStatus(3, row);
                                    try {
                                        Message m = getDbHelper().getMessageDao().queryForId(row.getMessageId());
                                        m.setReadStatus(3);
                                        getDbHelper().getMessageDao().update(m);
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Couldn't update message");
                                    }
                                    break;
                                case R.id.action_message_set_undelivered:
                                    setMessageReadStatus(4, row);
                                    Log.i(TAG, "Setting as undelivered");
                                    try {
                                        Message m = getDbHelper().getMessageDao().queryForId(row.getMessageId());
                                        m.setReadStatus(4);
                                        getDbHelper().getMessageDao().update(m);
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Couldn't update message");
                                    }
                                    break;
                                // Opens the time picker in time-only mode with this message id;
                                // onFinishTimePickerDialog then updates that message's stored time
                                // and its row.
                                case R.id.action_message_change_time:
                                    TimePickerFragment newFragment = new TimePickerFragment();
                                    newFragment.setJustTime(true);
                                    newFragment.setMessageId(row.getMessageId());
                                    newFragment.show(MessageActivity.this.getSupportFragmentManager(), MessageActivity.this.getString(R.string.message_send_incoming_time_picker));
                                    break;
                                default:
                                    return false;
                            }
                            // Runs after every handled item so deletions and icon changes show at
                            // once.
                            mlAdapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                }
                else {
                    inflater.inflate(R.menu.menu_ext_message_options, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.action_message_own_delete:
                                    Log.d(TAG, "Deleting message");
                                    try {
                                        getDbHelper().getMessageDao().deleteById(row.getMessageId());
                                        messages.remove(row);
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Couldn't delete message");
                                    }
                                    break;
                                // Codes 5 and 6 give rows from the other side the read and unread
                                // icons; initializeList later turns stored 6 into 5 when it loads
                                // the row.
                                case R.id.action_message_set_own_read:
                                    Log.d(TAG, "Setting as read");
                                    setMessageReadStatus(5, row);
                                    try {
                                        Message m = getDbHelper().getMessageDao().queryForId(row.getMessageId());
                                        m.setReadStatus(5);
                                        getDbHelper().getMessageDao().update(m);
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Couldn't update message");
                                    }
                                    break;
                                case R.id.action_message_set_own_unread:
                                    Log.d(TAG, "Setting as client received");
                                    setMessageReadStatus(6, row);
                                    try {
                                        Message m = getDbHelper().getMessageDao().queryForId(row.getMessageId());
                                        m.setReadStatus(6);
                                        getDbHelper().getMessageDao().update(m);
                                    } catch (SQLException e) {
                                        Log.e(TAG, "Couldn't update message");
                                    }
                                    break;
                                case R.id.action_message_change_time:
                                    TimePickerFragment newFragment = new TimePickerFragment();
                                    newFragment.setJustTime(true);
                                    newFragment.setMessageId(row.getMessageId());
                                    newFragment.show(MessageActivity.this.getSupportFragmentManager(), MessageActivity.this.getString(R.string.message_send_incoming_time_picker));
                                    break;
                                default:
                                    return false;
                            }
                            mlAdapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                }
                popup.show();
                return true;
            }
        });

        // Handles the refresh broadcast: while the activity is visible it reloads the list, plays
        // the incoming sound and, on a coin flip with a request ready, loads an interstitial that
        // shows itself when loaded.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (activityVisible) {
                    initializeList(MessageActivity.this.lv);
                    if (player != null)
                        player.start();
                    if (adRequest != null && rand.nextBoolean())
                        iAd.loadAd(adRequest);
                }
                // Releases the wake lock that scheduleAlarm acquires, whether or not the activity
                // was visible to refresh.
                WakeLocker.release();
            }
        };
        // Registered for the activity's whole life; onDestroy unregisters it.
        registerReceiver(receiver, new IntentFilter(
                "com.talrevia.apps.chatsim.refresh"));
        // Sounds for an incoming message and for the mic press and release.
        player = MediaPlayer.create(MessageActivity.this, R.raw.in);
        audioRecPlayer = MediaPlayer.create(MessageActivity.this, R.raw.voice_note_start);
        audioRecPlayerStop = MediaPlayer.create(MessageActivity.this, R.raw.voice_note_error);

        iAd = new InterstitialAd(this);
        iAd.setAdUnitId(getString(R.string.ad_int_id));
        // Shows the interstitial as soon as it loads, so no separate show call is needed after
        // loadAd.
        iAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                iAd.show();
            }
        });
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        messageET.requestFocus();

        AppRater.appLaunched(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh receiver from reloading the list while the screen is not visible.
        activityVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        activityVisible = true;
        // The list is rebuilt from the database on every resume, which also picks up rows changed
        // while the activity was paused.
        initializeList(lv);

        // A new request is built on every resume; the receiver and showAnAd use it for
        // interstitial loads.
        adRequest = AdRequestProvider.createAdRequest();
        // The first resume starts the custom ad task, may show an ad and clears the gate; a later
        // resume only posts a 30 second task that reopens the gate, so the resume after that can
        // show another ad.
        if (enableAds) {
            customAdsTask = new CustomAdFragment.CustomAdAsyncTask(this);
            customAdsTask.execute();
            showAnAd(true);
            enableAds = false;
        } else {
            // Each such resume creates a new Handler; tasks posted earlier are not cancelled and
            // still reopen the gate.
            mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enableAds = true;
                }
            }, 30000);
        }
    }

    /**
     * Its View parameter matches the onClick handler signature; it focuses the input field and
     * asks for the soft keyboard implicitly.
     */
    public void showKeyboard(View v) {
        messageET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(messageET, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Uses up one unit of the rmg_msg counter per text message; with zero or fewer left it starts
     * a purchase of the message pack and sends nothing.
     */
    public void sendMessage(View v) {

        int rmgMsg = settings.getInt("rmg_msg", 0);
        if (rmgMsg <= 0) {
            NetUtil.BillingAsyncTask getSKUs = new NetUtil.BillingAsyncTask(this, NetUtil.BillingAsyncTask.BillingMode.REQUEST, mService);
            getSKUs.execute("chatsim_add_messages_200");
        } else {
            boolean ownMessage = true;
            if (MessageMode.MODE_INCOMING.equals(mMode)) {
                ownMessage = false;
            }
            Log.d(TAG, "Sending own message: " + ownMessage);

            String text = messageET.getText().toString();
            // Blank or whitespace-only text is ignored and the counter is not touched.
            if (!text.trim().equals("")) {
                Message m = new Message();
                // 1 marks the user's own message and 2 one from the contact; addMessageToList
                // reads the same values back.
                m.setIsOwnMessage((ownMessage ? 1 : 2));
                // Group messages carry the chosen sender, one-to-one messages the conversation's
                // contact; the group is stored either way, null for one-to-one chats.
                if (conversation.getGroup() != null) {
                    m.setContact(talkingGroupContact);
                } else {
                    m.setContact(conversation.getContact());
                }
                m.setGroup(conversation.getGroup());
                m.setContent(text);
                // 1 marks a text message; addMessageToList treats any other value as an image
                // message whose content is a URI.
                m.setImageMessage(1);
                m.setConversation(conversation);
                m.setDateTime(new Date().getTime());
                m.setShow(true);
                // Own messages get a random mark: half the time server received, a quarter read by
                // contact, a quarter delivered to contact. Messages from the contact are stored as
                // read.
                if (ownMessage) {
                    if (rand.nextBoolean()) {
                        m.setReadStatus(1); //delivered to server
                    } else if (rand.nextBoolean()) {
                        m.setReadStatus(3); //read by contact
                    } else {
                        m.setReadStatus(2); //delivered to contact
                    }
                } else {
                    m.setReadStatus(5); //read
                }

                // A failed insert is only logged; the row is still added to the list and the
                // counter still goes down.
                try {
                    getDbHelper().getMessageDao().create(m);
                } catch (SQLException e) {
                    Log.e(TAG, "Couldn't create message.");
                }

                addMessageToList(m, false);
                mlAdapter.notifyDataSetChanged();
                // Scrolls to the newly appended row, which is last in the list.
                lv.smoothScrollToPosition(messages.size() - 1);
                messageET.getText().clear();

                // Writes the counter minus one, e.g. 200 becomes 199; apply saves in the
                // background, while the next send reads the in-memory value.
                SharedPreferences.Editor ed = settings.edit();
                ed.putInt("rmg_msg", rmgMsg - 1);
                ed.apply();
            }
        }
    }

    /**
     * Stores the picked image's URI string as the content of an image message; unlike sendMessage
     * it does not check or decrease the message counter, and a null URI does nothing.
     */
    public void sendImageMessage(Uri image) {
        boolean ownMessage = true;
        if (MessageMode.MODE_INCOMING.equals(mMode)) {
            ownMessage = false;
        }
        Log.d(TAG, "Sending own image message: " + ownMessage);

        if (image != null) {
            String uriString = image.toString();
            Message m = new Message();
            m.setIsOwnMessage((ownMessage ? 1 : 2));
            if (conversation.getGroup() != null) {
                m.setContact(talkingGroupContact);
            } else {
                m.setContact(conversation.getContact());
            }
            m.setGroup(conversation.getGroup());
            m.setContent(uriString);
            m.setImageMessage(2);
            m.setConversation(conversation);
            m.setDateTime(new Date().getTime());
            // Own images are marked server received and images from the contact as read, with no
            // random choice.
            if (ownMessage) {
                m.setReadStatus(1);
            } else {
                m.setReadStatus(5);
            }
            try {
                getDbHelper().getMessageDao().create(m);
            } catch (SQLException e) {
                Log.e(TAG, "Couldn't create message.");
            }

            addMessageToList(m, false);
            mlAdapter.notifyDataSetChanged();
            lv.smoothScrollToPosition(messages.size() - 1);
            messageET.getText().clear();
        }
    }

    /**
     * Converts a stored message into a list row and inserts it at the front or the end; returns
     * the new row.
     */
    private MessageRowData addMessageToList(Message m, boolean atBeginning) {
        MessageRowData row = new MessageRowData();
        row.setMessageId(m.getId());
        // Rows from the other side are named after the conversation's contact in one-to-one chats,
        // otherwise after the message's own contact, or the system unknown-name string when that
        // is null.
        if (m.getIsOwnMessage() == 2) {
            String name = null;
            Long id = null;

            if (conversation.getContact() != null) {
                name = conversation.getContact().getName();
                id = conversation.getContact().getId();
                row.setContactColor(conversation.getContact().getColor());

            } else {
                if (m.getContact() != null) {
                    name = m.getContact().getName();
                    id = m.getContact().getId();
                    row.setContactColor(m.getContact().getColor());
                } else {
                    name = getString(android.R.string.unknownName);
                }
            }

            row.setContactName(name);
            row.setContactId(id);
        } else {
            // Own rows get a fixed name and contact id -1 instead of a real contact.
            row.setContactName("__OWN");
            row.setContactId(-1L);
        }
        row.setOwn(m.getIsOwnMessage() == 1);
        row.setGroup(m.getGroup() != null);
        row.setMessageTime(new Date(m.getDateTime()));
        // Text rows carry the content as text; image rows show a placeholder string and the
        // decoded, resized bitmap.
        if (1 == m.getImageMessage()) {
            row.setMessage(m.getContent());
            row.setImage(false);
            row.setMessageImage(null);
        } else {
            row.setMessage(getString(R.string.message_image));
            row.setImage(true);
            Bitmap b;
            try {
                b = ImageUtils.getBitmapAndResize(this, Uri.parse(m.getContent()), true);
                try {
                    // Orientation is read from the file at the URI's path; if that fails, the
                    // bitmap is kept as loaded and only a warning is logged.
                    ExifInterface ei = new ExifInterface(Uri.parse(m.getContent()).getPath());

                    int rotation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    b = ImageUtils.applyOrientation(b, rotation);
                } catch (IOException ioe) {
                    Log.w(TAG, "No EXIF orientation for image: " + ioe.getMessage());
                }
            } catch (IOException ioe) {
                // If the image itself cannot be loaded, the default contact drawable stands in so
                // the row still shows a picture.
                Log.e(TAG, "Could not load image from file: " + ioe.getMessage());
                b = BitmapFactory.decodeResource(getResources(), R.drawable.default_contact);
            }
            row.setMessageImage(b);
        }
        setMessageReadStatus(m.getReadStatus(), row);

        // Any added row hides the no-messages label.
        if (noMessagesTV.getVisibility() == View.VISIBLE) {
            noMessagesTV.setVisibility(View.GONE);
        }
        // Older pages from loadMoreMessages go to the front, new and initial rows to the end.
        if (atBeginning) {
            messages.add(0, row);
        } else {
            messages.add(row);
        }

        return row;
    }

    /**
     * Builds the helper on first use and reuses it for every later call.
     */
    private DatabaseHelper getDbHelper() {
        if (_dbHelper == null) {
            _dbHelper = DatabaseHelper.getHelper(this);
        }
        return _dbHelper;
    }

    /**
     * Plays an animation on the view and, when it ends, shows the send button if sendIsShown is
     * false or the camera and mic if it is true. fillAfter is off so the view snaps back before
     * its visibility changes; a null view does nothing.
     */
    private void startAnimation(View v, int resId, final boolean sendIsShown) {
        if (v != null) {
            Animation anim = AnimationUtils.loadAnimation(this, resId);
            anim.setFillAfter(false);
            v.setAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (sendIsShown) {
                        hideSend();
                    } else {
                        showSend();
                    }
                }
            });
            v.startAnimation(anim);
        }
    }

    private void showSend() {
        sendIB.setVisibility(View.VISIBLE);
        cameraIB.setVisibility(View.GONE);
        micIB.setVisibility(View.GONE);
    }

    private void hideSend() {
        sendIB.setVisibility(View.GONE);
        cameraIB.setVisibility(View.VISIBLE);
        micIB.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a stored read status code to the matching status icon bitmap, decoding a new bitmap on
     * every call; unknown codes get the server-received icon.
     */
    private void setMessageReadStatus(int readStatus, final MessageRowData row) {
        switch (readStatus) {
            case 1:
                row.setReadStatus(BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_server_receive));
                break;
            case 2:
                row.setReadStatus(BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_client_received));
                break;
            case 3:
                row.setReadStatus(BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_client_read));
                break;
            case 4:
                row.setReadStatus(BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_gray_waiting));
                break;
            case 5:
                row.setReadStatus(BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_read));
                break;
            case 6:
                row.setReadStatus(BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_unread));
                break;
            default:
                row.setReadStatus(BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_server_receive));
                break;
        }
    }

    /**
     * Rebuilds the list from scratch: the 15 highest ids of this conversation are fetched, visible
     * ones become rows, and a new adapter is set on the list.
     */
    private void initializeList(final ListView lv) {
        messages.clear();

        List<Message> rawMessages = new ArrayList<Message>();
        try {
            rawMessages = getDbHelper().getMessageDao().queryBuilder().limit(15L).orderBy("id", false).where()
                    .eq("conversation_id", conversation.getId()).query();
            // Counts every fetched row, hidden ones included, so it matches the offset the next
            // page must skip.
            messagesLoaded = rawMessages.size();
            Log.d(TAG, "Messages fetched: " + (rawMessages != null ? rawMessages.size() : "NULL"));
        } catch (SQLException e) {
            Log.e(TAG, "Couldn't fetch messages for conversation: " + conversation);
        }
        if (rawMessages != null) {
            for (int i = 0; i < rawMessages.size(); i++) {
                Message m = rawMessages.get(i);
                // Hidden rows are skipped. A stored unread mark (6) becomes read (5) and is saved,
                // so a message from the contact counts as read once it has been listed.
                if (m.isShow()) {
                    if (6 == m.getReadStatus()) {
                        try {
                            m.setReadStatus(5);
                            getDbHelper().getMessageDao().update(m);
                        } catch (SQLException e) {
                            Log.e(TAG, "Couldn't update the message");
                        }
                    }
                    addMessageToList(m, false);
                }
            }
        }

        // A new adapter is built either way; only a non-empty list is sorted by the rows' natural
        // order first.
        if (messages == null || messages.size() == 0) {
            noMessagesTV.setVisibility(View.VISIBLE);
            if (wVersion == 2) {
                mlAdapter = new MessageListAdapter2(this, messages);
            } else {
                mlAdapter = new MessageListAdapter(this, messages);
            }
            lv.setAdapter(mlAdapter);
        } else {
            Collections.sort(messages);
            noMessagesTV.setVisibility(View.GONE);
            if (wVersion == 2) {
                mlAdapter = new MessageListAdapter2(this, messages);
            } else {
                mlAdapter = new MessageListAdapter(this, messages);
            }
            lv.setAdapter(mlAdapter);
        }
        // Fewer than 10 fetched rows means nothing older remains, so the load-more header is
        // removed. Example: 8 rows removes it, 15 keeps it.
        if (messagesLoaded < 10) {
            lv.removeHeaderView(loadMoreView);
        }
        mlAdapter.notifyDataSetChanged();
        // Scrolls to the last row; with no rows the target is -1.
        lv.smoothScrollToPosition(messages.size() - 1);
    }

    /**
     * Fetches the next 10 older rows after the ones already loaded, puts them at the front,
     * re-sorts the whole list and sets a fresh adapter.
     */
    public void loadMoreMessages(View loadmoreButton) {
        List<Message> rawMessages = new ArrayList<Message>();
        int messagesLoadedNew = 0;
        try {
            rawMessages = getDbHelper().getMessageDao()
                    .queryBuilder().offset(messagesLoaded).limit(10L).orderBy("id", false).where()
                    .eq("conversation_id", conversation.getId()).query();
            messagesLoadedNew = rawMessages.size();
            // The offset grows by every row fetched, hidden ones too, so the next call continues
            // right after this page.
            messagesLoaded += messagesLoadedNew;
            Log.d(TAG, "Messages fetched: " + (rawMessages != null ? rawMessages.size() : "NULL"));
        } catch (SQLException e) {
            Log.e(TAG, "Couldn't fetch messages for conversation: " + conversation);
        }
        if (rawMessages != null) {
            for (int i = 0; i < rawMessages.size(); i++) {
                Message m = rawMessages.get(i);
                if (m.isShow()) {
                    if (6 == m.getReadStatus()) {
                        try {
                            m.setReadStatus(5);
                            getDbHelper().getMessageDao().update(m);
                        } catch (SQLException e) {
                            Log.e(TAG, "Couldn't update the message");
                        }
                    }
                    addMessageToList(m, true);
                }
            }
        }

        if (messages == null || messages.size() == 0) {
            noMessagesTV.setVisibility(View.VISIBLE);
            if (wVersion == 2) {
                mlAdapter = new MessageListAdapter2(this, messages);
            } else {
                mlAdapter = new MessageListAdapter(this, messages);
            }
            lv.setAdapter(mlAdapter);
        } else {
            Collections.sort(messages);
            noMessagesTV.setVisibility(View.GONE);
            if (wVersion == 2) {
                mlAdapter = new MessageListAdapter2(this, messages);
            } else {
                mlAdapter = new MessageListAdapter(this, messages);
            }
            lv.setAdapter(mlAdapter);
        }
        // A page shorter than 10 removes the header. Example: 10 loaded rows keep it; 4 remove it.
        if (messagesLoadedNew < 10) {
            lv.removeHeaderView(loadMoreView);
        }
        mlAdapter.notifyDataSetChanged();
        // Keeps the view near where the old top was. Example: 10 new rows select position 14 and
        // scroll to 4; 3 new rows select 7 and scroll to 0.
        lv.setSelection(messagesLoadedNew + 4);
        lv.smoothScrollToPosition(messagesLoadedNew - Math.min(6, messagesLoadedNew));
    }

    private void openCameraIntent() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        outputFileUri = ImageUtils.getOutputMediaFileUri(this, 1, true);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, TAKE_PICTURE_RQ_CODE);
    }

    /**
     * Offers every app that handles image capture, each pointed at the same outputFileUri, as
     * extra entries in a chooser built around a gallery picker, so one result handler covers both
     * sources.
     */
    private void openImageCameraIntent() {
        outputFileUri = ImageUtils.getOutputMediaFileUri(this, 1, true);

        List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.message_image_picker_source));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        startActivityForResult(chooserIntent, IMAGE_PICKER_RQ_CODE);
    }

    /**
     * The output URI made here is not passed to the picker; onActivityResult replaces it with the
     * picked image's URI.
     */
    private void openGalleryIntent() {
        backgroundImageUri = ImageUtils.getOutputMediaFileUri(this, 1, true);

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(galleryIntent, BACKGROUND_PICKER_RQ_CODE);
    }


    /**
     * Stores a hidden message from the contact and arms an alarm that broadcasts to
     * MessageReceiver at the given time. The row's own time is set to now, not to the alarm time.
     */
    public void scheduleAlarm(Long time, String message) {
        Intent intentAlarm = new Intent(this, MessageReceiver.class);

        Message m = new Message();
        // Code 2 marks it as from the contact, show false keeps it out of the list, and code 6
        // gives it the unread icon once it appears.
        m.setIsOwnMessage(2);
        if (conversation.getGroup() != null) {
            m.setContact(talkingGroupContact);
        } else {
            m.setContact(conversation.getContact());
        }
        m.setGroup(conversation.getGroup());
        m.setContent(message);
        m.setImageMessage(1);
        m.setConversation(conversation);
        m.setDateTime(new Date().getTime());
        m.setShow(false);
        m.setReadStatus(6);

        // Without a saved row there is no id for the request code, so a failed insert returns
        // before any alarm or wake lock is set up.
        try {
            getDbHelper().getMessageDao().create(m);
        } catch (SQLException e) {
            Log.e(TAG, "Couldn't create message.");
            return;
        }

        // The partial wake lock is released by the refresh receiver in this activity.
        WakeLocker.acquirePartial(this, getClass().getSimpleName());

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Keeps the low 28 bits of the id, so the code is a non-negative int. Example: id 42 gives
        // 42. Two ids that agree in those bits yield the same PendingIntent, and setting an alarm
        // with it replaces the earlier alarm.
        intentAlarm.putExtra("requestCode", (int)(m.getId() & 0xfffffff));
        intentAlarm.setAction("com.talrevia.apps.chatsim.newmessage");

        // From KitKat on set() may be delayed by the system, so setExact keeps the chosen time;
        // older versions deliver set() alarms on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, PendingIntent
                    .getBroadcast(getApplicationContext(), (int)(m.getId() & 0xfffffff), intentAlarm,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, PendingIntent
                    .getBroadcast(getApplicationContext(), (int)(m.getId() & 0xfffffff), intentAlarm,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }

        messageET.getText().clear();

        Log.i(TAG, "Incoming message scheduled.");
        Toast.makeText(this, getResources().getString(R.string.message_scheduled), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result that is not OK, such as a cancelled picker, goes to the storage permission
        // check instead.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IMAGE_PICKER_RQ_CODE) {
                // The chooser result is treated as a camera shot when no intent comes back or its
                // action is image capture; an intent without action counts as a gallery pick.
                final boolean isCamera;
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Uri selectedImageUri;
                if (isCamera) {
                    selectedImageUri = outputFileUri;
                } else {
                    // Gallery picks carry the image URI as the intent's data; a missing URI sends
                    // nothing.
                    selectedImageUri = data == null ? null : data.getData();
                }
                if (selectedImageUri != null) {
                    sendImageMessage(selectedImageUri);
                }
            } else if (requestCode == TAKE_PICTURE_RQ_CODE) {
                sendImageMessage(outputFileUri);
            } else if (requestCode == BACKGROUND_PICKER_RQ_CODE) {
                backgroundImageUri = data == null ? null : data.getData();
                if (backgroundImageUri != null) {
                    SharedPreferences.Editor ed = settings.edit();
                    ed.putString("background_image", backgroundImageUri.toString());
                    ed.commit();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        recreate();
                    } else {
                        finish();
                    }
                }
                backgroundImageUri = null;
            } else if (requestCode == 10594) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                if (responseCode == 0) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        String token = jo.getString("purchaseToken");
                        String oId = jo.getString("orderId");
                        String dPl = jo.getString("developerPayload");

                        if ("VGliMmRyYWguMTAwLUNoYXRzaW0=".equals(dPl) && !settings.getBoolean("order_" + oId, false)) {
                            NetUtil.ConsumeAsyncTask consumeTask = new NetUtil.ConsumeAsyncTask(this, mService, sku, oId);
                            consumeTask.execute(token);
                            Log.i(TAG, "Item " + sku + " purchased.");
                        } else {
                            Log.i(TAG, "Item " + sku + " NOT purchased. Cheater. This incident is being reported.");
                        }
                    } catch (JSONException e) {
                        Log.i(TAG, "Item purchase cancelled: " + e.getMessage());
                    }
                } else {
                    Log.i(TAG, "Item purchase unsuccessful; Code=" + responseCode);
                }
            }
        } else {
            MediaUtils.isStoragePermissionGranted(this);
        }
        // The superclass call comes last so fragments still receive their results after this
        // handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFinishEditDialog(String inputText) {
        showTimePickerDialog(inputText);
    }

    @Override
    public void onFinishTimePickerDialog(Date d, String message, boolean justTime, boolean connectionStatus, Long messageId) {
        if (!connectionStatus) {
            if (!justTime) {
                Log.i(TAG, "Setting alarm at: " + d.toString());
                scheduleAlarm(d.getTime(), message);
            } else {
                try {
                    Log.d(TAG, "Updating message with ID=" + messageId);
                    Message m = getDbHelper().getMessageDao().queryForId(messageId);
                    m.setDateTime(d.getTime());
                    getDbHelper().getMessageDao().update(m);
                    for (MessageRowData mrd : messages) {
                        // Long ids are compared with equals and the first matching row is updated;
                        // the list is not re-sorted after the time change.
                        if (mrd.getMessageId().equals(messageId)) {
                            mrd.setMessageTime(d);
                            break;
                        }
                    }
                    mlAdapter.notifyDataSetChanged();
                } catch (SQLException e) {
                    Log.e(TAG, "Error updating message time");
                }
            }
        } else {
            // Uses the device's short time format for the last-seen suffix.
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
            if (groupInfoTV != null) {
                groupInfoTV.setText(getString(R.string.message_contact_status_last_seen) + " " + df.format(d));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Listeners, the receiver and the three media players are released here; each player is
        // reset before release and set to null afterwards.
        messageET.removeTextChangedListener(textWatcher);
        unregisterReceiver(receiver);
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        if (audioRecPlayer != null) {
            audioRecPlayer.reset();
            audioRecPlayer.release();
            audioRecPlayer = null;
        }
        if (audioRecPlayerStop != null) {
            audioRecPlayerStop.reset();
            audioRecPlayerStop.release();
            audioRecPlayerStop = null;
        }
        // Only unbinds when a service connection has been reported.
        if (mService != null) {
            unbindService(mServiceConn);
        }
        super.onDestroy();
    }

    /**
     * Does nothing once ads_removed is set. With own true it shows a ready custom ad fragment.
     * Otherwise half the time nothing happens; when it does, an unloaded custom ad loads an
     * interstitial, else a second coin flip picks the ready custom fragment or the interstitial.
     */
    private void showAnAd(boolean own) {
        if (!settings.getBoolean("ads_removed", false)) {
            if (own) {
                if (customAdsTask.getAdFragment() != null && customAdsTask.getAdFragment().isReady()) {
                    customAdsTask.getAdFragment().show(getSupportFragmentManager(), "Talrevia");
                }
            } else {
                if (rand.nextBoolean()) {
                    if (!customAdsTask.isLoaded() && adRequest != null) {
                        iAd.loadAd(adRequest);
                    } else if (rand.nextBoolean()) {
                        if (customAdsTask.getAdFragment() != null && customAdsTask.getAdFragment().isReady()) {
                            customAdsTask.getAdFragment().show(getSupportFragmentManager(), "Talrevia");
                        } else if (adRequest != null) {
                            iAd.loadAd(adRequest);
                        }
                    } else {
                        if (adRequest != null) {
                            iAd.loadAd(adRequest);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the scheduling chain: the edit dialog's text comes back through onFinishEditDialog.
     */
    public void showFutureMessageDialog() {
        DialogFragment newFragment = new EditFutureMessageFragment();
        newFragment.show(getSupportFragmentManager(), getString(R.string.message_send_incoming_future));
    }

    /**
     * The message is stored on the picker so it comes back with the chosen date in
     * onFinishTimePickerDialog.
     */
    public void showTimePickerDialog(String message) {
        // Create and show the dialog.
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setMessage(message);
        newFragment.show(getSupportFragmentManager(), getString(R.string.message_send_incoming_time_picker));
    }

    /**
     * Side that new messages are written for: incoming ones as from the contact, outgoing ones as
     * the user's own.
     */
    public enum MessageMode {
        MODE_INCOMING, MODE_OUTGOING
    }

    /**
     * Checks a remove-ads code against a web service in the background and records the outcome in
     * preferences, updating the dialog's views when done.
     */
    public static class RemoveAdAsyncTask extends AsyncTask<String, Boolean, Boolean> {

        private static final String TAG = "CustomAds";
        private ProgressDialog pd = null;
        private Context context;
        private TextView statusTV;
        private LinearLayout btnPane;
        private Button dismiss;

        public RemoveAdAsyncTask(final Context c, final TextView tv, final LinearLayout btnPane, final Button dismiss) {
            this.context = c;
            this.statusTV = tv;
            this.btnPane = btnPane;
            this.dismiss = dismiss;
        }

        @Override
        protected void onPreExecute() {
            // Shows a progress dialog on the UI thread while the request runs; onPostExecute
            // dismisses it.
            pd = ProgressDialog.show(this.context, this.context.getString(R.string.action_remove_ads), this.context.getString(R.string.validating_code), false);
        }

        @Override
        protected Boolean doInBackground(final String... code) {
            boolean b = false;
            // No code means failure without any network request.
            if (code == null || code.length == 0) {
                b = false;
            } else {
                // The code is added as a query parameter; Uri.Builder encodes it.
                Uri uri = new Uri.Builder()
                        .scheme("https")
                        .authority("codes.example")
                        .path("/games/ads/validatecode")
                        .appendQueryParameter("remove_code", code[0])
                        .build();

                try {
                    String jsonString = NetUtil.request(uri.toString());
                    JSONObject jo = new JSONObject(jsonString);
                    String codeStatus = jo.getString("status");
                    if (codeStatus != null && codeStatus.equalsIgnoreCase("ok")) {
                        String codeResult = jo.getString("code");
                        if (codeResult != null) {
                            // The server's answer must equal the triple MD5 of the salted code.
                            String shouldBe = ImageUtils.md5(code[0] + "@salt");

                            String shouldBe1 = ImageUtils.md5(shouldBe);

                            String shouldBe2 = ImageUtils.md5(shouldBe1);

                            // String.equals makes this an exact, case-sensitive match against the
                            // server's code field.
                            if (codeResult.equals(shouldBe2)) {
                                b = true;
                            }
                        }
                    } else if (codeStatus != null && codeStatus.equalsIgnoreCase("ko")) {
                        Log.i(TAG, "Error validating: " + jo.getString("reason"));
                        b = false;
                    } else {
                        Log.e(TAG, "Connection error.");
                        b = false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Could not validate de code.");
                    e.printStackTrace();
                    b = false;
                }
            }
            return b;

        }

        @Override
        protected void onPostExecute(final Boolean result) {
            pd.dismiss();

            statusTV.setVisibility(View.VISIBLE);
            btnPane.setVisibility(View.GONE);
            dismiss.setVisibility(View.VISIBLE);

            // Mode 0 is private mode; this is the same preferences file that the activity reads.
            SharedPreferences settings = this.context.getApplicationContext().getSharedPreferences("com.talrevia.apps.chatsim", 0);

            SharedPreferences.Editor ed = settings.edit();
            // Success removes ads and hides the remove-ads menu item.
            if (result) {
                statusTV.setText(this.context.getString(R.string.code_ok));
                ed.putBoolean("ads_removed", true);
                ed.putBoolean("show_remove_ads", false);
                ed.apply();
            } else {
                statusTV.setText(this.context.getString(R.string.code_ko));
                // The count is read before the increment, so the hide flags are written when the
                // stored count is 10, on the 11th failure; the counter keeps growing after that.
                int failCount = settings.getInt("remove_ads_fail_cnt", 0);
                ed.putInt("remove_ads_fail_cnt", failCount + 1);
                if (failCount == 10) {
                    ed.putBoolean("permanent_hide_remove_ads", true);
                    ed.putBoolean("show_remove_ads", false);
                }
                ed.apply();
            }
        }
    }
}
