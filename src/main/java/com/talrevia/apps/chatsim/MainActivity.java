/*
 * Runs the app's main screen: a list of chat contacts and groups read from the local database,
 * with dialogs to open, add, edit and delete them, plus settings, look selection, purchase credits
 * and ads. onResume calls initializeList, which turns each Contact and Group into a ContactRowData
 * through addContactToList and addGroupToList, sorts the shared contacts list and hands it to a
 * new ContactListAdapter; the dialogs then change that same list and the database. The picture
 * button in every add or edit dialog goes out through Crop.pickImage and comes back via
 * onActivityResult, beginCrop and handleCrop, which write into the shared contactImageUri and
 * addContactIV fields, so each dialog resets them when it opens. Credits and preferences live in
 * one SharedPreferences file, the billing service is bound in onCreate and unbound in onDestroy,
 * and a broadcast receiver registered in onCreate refreshes the list while the screen is visible.
 */
package com.talrevia.apps.chatsim;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talrevia.apps.chatsim.adapters.ContactListAdapter;
import com.talrevia.apps.chatsim.adapters.ContactListMinAdapter;
import com.talrevia.apps.chatsim.db.DatabaseHelper;
import com.talrevia.apps.chatsim.dto.ContactRowData;
import com.talrevia.apps.chatsim.entities.Contact;
import com.talrevia.apps.chatsim.entities.ContactGroup;
import com.talrevia.apps.chatsim.entities.Conversation;
import com.talrevia.apps.chatsim.entities.Group;
import com.talrevia.apps.chatsim.entities.Message;
import com.talrevia.apps.chatsim.util.ImageUtils;
import com.talrevia.apps.chatsim.util.MediaUtils;
import com.talrevia.apps.chatsim.util.NetUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity whose anonymous listeners read and write its fields directly, so the fields below
 * act as state shared between dialogs, lifecycle callbacks and activity results rather than being
 * passed between methods.
 */
public class MainActivity extends AppCompatActivity {
    public static final int PIC_MAX_SIZE = 1024;
    public static final String TAG = MainActivity.class.getSimpleName();
    private final static int RQ_IMAGE_CROPPER_SELECT = 313;
    private final static int RQ_IMAGE_PICKER_SELECT = 348;
    /**
     * Created lazily by getDbHelper; always go through that method rather than reading the field,
     * since it stays null until the first call.
     */
    private DatabaseHelper _dbHelper;
    private Uri contactImageUri = null;
    /**
     * Preview image of the add or edit dialog opened last; each dialog points this at its own view
     * so handleCrop can show the cropped picture there. Null until the first such dialog opens.
     */
    private ImageView addContactIV = null;
    /**
     * Rows backing the main list; the same instance is handed to every ContactListAdapter, so
     * adding or removing rows here followed by notifyDataSetChanged updates the screen.
     * initializeList clears and refills it.
     */
    private List<ContactRowData> contacts = new ArrayList<>();
    private TextView noContactsTV = null;
    /**
     * Seeded from the clock in onCreate; used for the random contact color and for the
     * first-resume interstitial coin flip.
     */
    private Random rand = null;
    /**
     * Banner inside the most recently opened add or edit dialog; replaced each time such a dialog
     * is inflated.
     */
    private AdView bAd;
    /**
     * Built anew on every onResume by AdRequestProvider and reused for the dialog banners and the
     * interstitial; onResume checks it for null before loading.
     */
    private AdRequest adRequest;
    /**
     * Counts onResume calls made while enableAds is true; any value above zero makes the
     * interstitial load without the coin flip.
     */
    private int execs = 0;
    private InterstitialAd iAd;
    /**
     * Stays "nan" when the package lookup fails, in which case the per-version bonus key becomes
     * "first_v_nan".
     */
    private String versionNumber = "nan";
    /**
     * Gate for loading an interstitial; onResume clears it after a load, and a delayed task posted
     * on a later resume sets it back 40 seconds afterwards.
     */
    private boolean enableAds = true;
    private Handler mHandler;
    /**
     * True between onResume and onPause; the refresh receiver rebuilds the list only while this is
     * set.
     */
    private boolean activityVisible = false;
    private BroadcastReceiver receiver;
    /**
     * Billing interface; null until onServiceConnected and again after onServiceDisconnected, and
     * passed as-is to the NetUtil tasks.
     */
    private IInAppBillingService mService;
    /**
     * The app's private preference file, holding the look choice, sound flag, first-run and
     * per-version flags, ads_removed and the rmg_cnt and rmg_msg counters.
     */
    private SharedPreferences settings;
    /**
     * Look selector read from "w_version" in onCreate: 2 picks the newer layout and theme, any
     * other value the older one; it also decides whether read statuses 5 and 6 get an icon.
     */
    private int wVersion = 2;
    /**
     * Recreated by each initializeList call; dialogs call notifyDataSetChanged on whichever
     * adapter is current.
     */
    private ContactListAdapter clAdapter;
    private ListView lv;
    /**
     * Tracks the billing service binding; the same object is handed to bindService in onCreate and
     * to unbindService in onDestroy.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference lets onDestroy skip unbinding, and tasks built afterwards
            // receive null instead of the disconnected service.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Turns the raw binder into the typed billing interface through the AIDL-generated
            // Stub.
            mService = IInAppBillingService.Stub.asInterface(service);
            //Consuming any remaining pending tx
            NetUtil.ConsumePendingAsyncTask consumePending = new NetUtil.ConsumePendingAsyncTask(MainActivity.this, mService);
            // Started here rather than in onCreate because the service reference exists only once
            // the connection completes; the task receives the interface directly.
            consumePending.execute();
        }
    };

    /**
     * Reads the stored look and builds the matching layout and custom action bar, wires the list
     * and action-bar listeners, handles the first-run, per-version bonus and ad-removal flags,
     * prepares the interstitial, registers the refresh receiver and binds billing. The list itself
     * is not filled here; onResume does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeding with the current time gives a different color and ad sequence on each launch.
        rand = new Random(System.currentTimeMillis());

        //Exposing version number
        PackageManager manager = getPackageManager();
        PackageInfo info;
        try {
            // Flag 0 asks for no extra package details; only versionName is needed, for the bonus
            // key.
            info = manager.getPackageInfo(getPackageName(), 0);
            // versionName is concatenated into a preference key below, so a null value there would
            // give the key "first_v_null".
            versionNumber = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getSimpleName(), "App version not found.");
        }
        //Checking version of Whatsapp
        settings = getApplicationContext().getSharedPreferences("com.talrevia.apps.chatsim", Context.MODE_PRIVATE);
        // Defaults to 2, so a fresh install gets the newer look until the user picks another.
        wVersion = settings.getInt("w_version", 2);

        //Modern look
        if (wVersion == 2) {
            // setTheme has to run before setContentView so the inflated views take the newer
            // theme's attributes.
            setTheme(R.style.AppTheme2);
            setContentView(R.layout.activity_main2);
            // The custom view replaces the title and, in this look, the home icon is hidden.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
            // Inflated with a null parent because the action bar attaches it through setCustomView
            // on the next line.
            View view = getLayoutInflater().inflate(R.layout.main_action_bar, null);
            getSupportActionBar().setCustomView(view);

            //remove the toolbar content insets
            Toolbar clickableToolbar = (Toolbar) view.getParent();
            // After setCustomView the inflated view's parent is the action bar Toolbar; zeroing
            // its content insets lets the custom layout reach both edges.
            clickableToolbar.setContentInsetsAbsolute(0, 0);

            setTitle(getString(R.string.conversations2));

            //Set the status bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setStatusBarColor needs LOLLIPOP or later and only takes effect with
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared, hence
                // these three calls together.
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.newwhatsapp));
            }
        }
        //Older look
        else {
            // The older look keeps the default theme, uses its own layout and action bar view, and
            // keeps the home icon shown.
            setContentView(R.layout.activity_main);
            setTitle(getString(R.string.conversations));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            View view = getLayoutInflater().inflate(R.layout.main_action_bar_old, null);
            getSupportActionBar().setCustomView(view);

            //remove the toolbar content insets
            Toolbar clickableToolbar = (Toolbar) view.getParent();
            // Same inset removal as in the newer look, for the older action bar view.
            clickableToolbar.setContentInsetsAbsolute(0, 0);

            //don't use the logo
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        }

        //Initialize the UI listener
        noContactsTV = (TextView) findViewById(R.id.activity_main_no_contacts_found);
        // Both layouts must contain a ListView with id list and the empty-state TextView, since
        // everything below uses them whichever look is active.
        lv = (ListView) findViewById(R.id.list);
        // A tap opens MessageActivity for the row's conversation, first creating a Conversation
        // and linking it to the contact or group when the row has none.
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getting the clicked row
                ContactRowData row = (ContactRowData) parent.getItemAtPosition(position);
                // The row's id refers to the Contact table or the Group table depending on
                // isGroup, so every lookup below branches on that flag.
                long contactOrGroupId = row.getContactOrGroupId();
                boolean isGroup = row.isGroup();
                // Boxed Long because a row for a contact or group that has never been opened
                // carries null.
                Long conversationId = row.getConversationId();
                Conversation conv = null;
                if (conversationId == null) {
                    //new conversation must be created
                    Log.i(TAG, "Row has no conversation");
                    // Filled with its contact or group before create so the stored conversation
                    // row references its owner.
                    conv = new Conversation();
                    if (isGroup == false)
                        try {
                            // If this lookup fails the conversation is still created, only without
                            // an owner.
                            Contact c = getDbHelper().getContactDao().queryForId(contactOrGroupId);
                            conv.setContact(c);
                        } catch (SQLException e) {
                            Log.e(TAG, "Cannot fetch contact with ID=" + contactOrGroupId);
                        }
                    else {
                        try {
                            Group g = getDbHelper().getGroupDao().queryForId(contactOrGroupId);
                            conv.setGroup(g);
                        } catch (SQLException e) {
                            Log.e(TAG, "Cannot fetch group with ID=" + contactOrGroupId);
                        }
                    }
                    try {
                        // After create, conv.getId() holds the generated id, which the owner
                        // update, the row and the intent all rely on.
                        getDbHelper().getConversationDao().create(conv);
                    } catch (SQLException e) {
                        Log.e(TAG, "Could not create conversation");
                        // Without a stored conversation there is nothing to open, so the tap is
                        // dropped.
                        return; //action cannot be taken
                    }

                    if (isGroup == false)
                        try {
                            // Fetched again and updated so the owner side also points to the new
                            // conversation; a failure is only logged and the conversation stays
                            // created.
                            Contact c = getDbHelper().getContactDao().queryForId(contactOrGroupId);
                            c.setConversation(conv);
                            getDbHelper().getContactDao().update(c);
                        } catch (SQLException e) {
                            Log.e(TAG, "Cannot update contact with ID=" + contactOrGroupId);
                        }
                    else {
                        try {
                            Group g = getDbHelper().getGroupDao().queryForId(contactOrGroupId);
                            g.setConversation(conv);
                            getDbHelper().getGroupDao().update(g);
                        } catch (SQLException e) {
                            Log.e(TAG, "Cannot update group with ID=" + contactOrGroupId);
                        }
                    }
                    // Keeps the in-memory row in step with the database, so a second tap before
                    // the next refresh takes the existing-conversation branch instead of creating
                    // another conversation.
                    row.setConversationId(conv.getId());

                } else { //got existing conversation
                    try {
                        // conv stays null if this query fails, and the intent then carries -1.
                        conv = getDbHelper().getConversationDao().queryForId(conversationId);
                        Log.i(TAG, "Row has conversation ID=" + conv.getId());
                    } catch (SQLException e) {
                        Log.e(TAG, "Cannot fetch conversation with ID=" + conversationId);
                    }
                }
                Intent conversationIntent = new Intent(MainActivity.this, MessageActivity.class);
                // MessageActivity receives the id under this extra key; -1 is sent when no
                // conversation could be loaded.
                conversationIntent.putExtra("com.talrevia.apps.chatsim.conversationId", conv != null ? conv.getId() : -1);
                startActivity(conversationIntent);


            }
        });

        // A long press opens an options dialog with Cancel, Delete and Edit; Edit reopens the add
        // dialog pre-filled, for a contact with name, phone and picture, and for a group with name
        // and picture followed by the participant picker.
        lv.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Objects in list: " + parent.getCount());
                // getting the clicked row
                final ContactRowData row = (ContactRowData) parent.getItemAtPosition(position);
                // Captured as final because the button listeners below run after this method has
                // returned.
                final long contactOrGroupId = row.getContactOrGroupId();
                final boolean isGroup = row.isGroup();
                //Create the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // Created from the builder first and configured through AlertDialog setters
                // afterwards, so the buttons are added with setButton rather than builder calls.
                final AlertDialog dialog = builder.create();
                // On API 10 and lower the dialog background is forced inverse; the same check
                // appears on every dialog in this activity.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                    dialog.setInverseBackgroundForced(true);
                dialog.setTitle(MainActivity.this.getResources().getString(R.string.contact_options));
                // The message quotes the row's name after the group or contact wording, so the
                // user sees what will be edited or deleted.
                if (isGroup) {
                    dialog.setMessage(MainActivity.this.getResources().getString(R.string.group_edit) + " '" + row.getContactName() + "'");
                } else {
                    dialog.setMessage(MainActivity.this.getResources().getString(R.string.contact_edit) + " '" + row.getContactName() + "'");
                }
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                //set buttons
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                //Action for delete button
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Delete contact or group
                        try {
                            // Only the contact or group row is deleted by id here; the in-memory
                            // list is updated to match right after.
                            if (isGroup)
                                getDbHelper().getGroupDao().deleteById(contactOrGroupId);
                            else
                                getDbHelper().getContactDao().deleteById(contactOrGroupId);
                            // Removes the row object itself from the shared list, then redraws the
                            // current adapter and sets the empty-state text from the new size;
                            // removing the only row leaves size 0 and shows it.
                            contacts.remove(row);
                            clAdapter.notifyDataSetChanged();
                            if (contacts.size() == 0)
                                noContactsTV.setVisibility(View.VISIBLE);
                            else
                                noContactsTV.setVisibility(View.GONE);
                        } catch (SQLException sqle) {
                            // On a database error the row stays in the list, so the screen still
                            // matches the database.
                            Log.e(TAG, "Could not delete contact or group with ID=" + contactOrGroupId + ", reason: " +
                                    sqle.getMessage());
                        }
                    }
                });
                //Action for edit button
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.edit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Contact edit reuses the add-contact layout with the phone field visible.
                        if (isGroup == false) {
                            LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                            View v = inflater.inflate(R.layout.contact_add_dialog, null);
                            // Each dialog loads its own banner with the request built in the
                            // latest onResume.
                            bAd = (AdView) v.findViewById(R.id.addcontact_adview);
                            bAd.loadAd(adRequest);
                            Button launchPicChooser = (Button) v.findViewById(R.id.contact_add_pic_btn);
                            final EditText nameET = (EditText) v.findViewById(R.id.contact_add_name_et);
                            final EditText phoneET = (EditText) v.findViewById(R.id.contact_add_phone_et);
                            phoneET.setVisibility(View.VISIBLE);
                            // Points the shared preview field at this dialog's image view and
                            // clears any earlier pick, so a crop result arriving later lands in
                            // this dialog.
                            addContactIV = (ImageView) v.findViewById(R.id.contact_add_pic_iv);
                            contactImageUri = null;
                            launchPicChooser.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Starts the library's image picker; its result returns
                                    // through onActivityResult with Crop.REQUEST_PICK.
                                    Crop.pickImage(MainActivity.this);
                                }
                            });
                            //Load the content from db
                            try {
                                Contact contact = getDbHelper().getContactDao().queryForId(contactOrGroupId);
                                // Fields are pre-filled only when the contact still exists;
                                // otherwise they stay empty.
                                if (contact != null) {
                                    nameET.setText(contact.getName());
                                    phoneET.setText(contact.getPhone());
                                    if (contact.getPicUri() != null) {
                                        // Loads the stored picture through the same ImageUtils
                                        // resize call used across this activity; a null bitmap
                                        // leaves the preview hidden.
                                        Bitmap b = ImageUtils.getBitmapAndResize(MainActivity.this, Uri.parse(contact.getPicUri()), true);
                                        if (b != null) {
                                            addContactIV.setImageBitmap(b);
                                            addContactIV.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } catch (SQLException e) {
                                Log.e(TAG, "Could not fetch contact with ID: " + contactOrGroupId);
                            } catch (IOException e) {
                                Log.e(TAG, "Could not load contact pic for contact ID: " + contactOrGroupId);
                            }
                            // Built the same way as the add dialog, but its OK handler updates the
                            // existing contact rather than creating one.
                            AlertDialog.Builder builderAdd = new AlertDialog.Builder(MainActivity.this);
                            final AlertDialog editDialog = builderAdd.create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                                editDialog.setInverseBackgroundForced(true);
                            editDialog.setView(v);
                            editDialog.setTitle(MainActivity.this.getResources().getString(R.string.contact_add));
                            // Placeholder listener that makes the OK button exist; the real
                            // handler is attached to the button itself after show().
                            editDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //overriding the handler later
                                }
                            });
                            editDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            editDialog.setIcon(android.R.drawable.ic_input_add);
                            // getButton returns the button only once the dialog has been shown, so
                            // show() must come before the listener swap below.
                            editDialog.show();
                            // Replacing the button's own click listener stops the dialog from
                            // closing automatically on OK, so it stays open while a required field
                            // is empty and is dismissed explicitly after saving.
                            editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String name = nameET.getText().toString();
                                    String phone = phoneET.getText().toString();
                                    String picUriStr = null;
                                    if (contactImageUri != null)
                                        picUriStr = "file://" + contactImageUri.getPath();
                                    //Validation of fields
                                    if (name.equals("")) {
                                        // The name is checked first, so with both fields empty
                                        // only the name shows the required error.
                                        nameET.requestFocus();
                                        nameET.setError(getString(R.string.error_required));
                                    } else if (phone.equals("")) {
                                        phoneET.requestFocus();
                                        phoneET.setError(getString(R.string.error_required));
                                    } else {
                                        //Map the fields into Contact entity and insert to db
                                        Contact nContact;
                                        try {
                                            // Starts from the stored contact so its id and
                                            // conversation are kept and createOrUpdate updates the
                                            // same row.
                                            nContact = getDbHelper().getContactDao().queryForId(contactOrGroupId);
                                        } catch (SQLException e) {
                                            Log.e(TAG, "Could not fetch contact for update with ID: " + contactOrGroupId);
                                            // On a query error a fresh Contact is used, which
                                            // createOrUpdate then inserts as a new row.
                                            nContact = new Contact();
                                        }
                                        nContact.setName(name);
                                        nContact.setPhone(phone);
                                        // A new random color is drawn on every edit: nextInt(10)
                                        // gives 0 to 9, each mapped to one color resource, so for
                                        // example 3 picks pocho.
                                        switch (rand.nextInt(10)) {
                                            case 0:
                                                nContact.setColor(getResources().getColor(R.color.olive));
                                                break;
                                            case 1:
                                                nContact.setColor(getResources().getColor(R.color.verdino));
                                                break;
                                            case 2:
                                                nContact.setColor(getResources().getColor(R.color.verdano));
                                                break;
                                            case 3:
                                                nContact.setColor(getResources().getColor(R.color.pocho));
                                                break;
                                            case 4:
                                                nContact.setColor(getResources().getColor(R.color.cacapocha));
                                                break;
                                            case 5:
                                                nContact.setColor(getResources().getColor(R.color.azulete));
                                                break;
                                            case 6:
                                                nContact.setColor(getResources().getColor(R.color.rosadete));
                                                break;
                                            case 7:
                                                nContact.setColor(getResources().getColor(R.color.narunjo));
                                                break;
                                            case 8:
                                                nContact.setColor(getResources().getColor(R.color.moradete));
                                                break;
                                            case 9:
                                                nContact.setColor(getResources().getColor(R.color.afucsiado));
                                                break;
                                            default:
                                                nContact.setColor(getResources().getColor(R.color.olive));
                                        }
                                        // The picture is overwritten only when a new crop was
                                        // made; otherwise the stored URI stays.
                                        if (picUriStr != null)
                                            nContact.setPicUri(picUriStr);
                                        //Doing creation
                                        try {
                                            // createOrUpdate chooses between update and insert
                                            // from the entity's id.
                                            getDbHelper().getContactDao().createOrUpdate(nContact);
                                        } catch (SQLException e) {
                                            Log.e(TAG, "Cannot update contact: " + e.getMessage());
                                        }
                                        //Cleaning up
                                        contactImageUri = null;
                                        // The activity is then recreated, or finished before
                                        // HONEYCOMB where recreate() does not exist, so the list
                                        // is rebuilt from the database rather than patched in
                                        // place.
                                        editDialog.dismiss();
                                        //refreshing the activity
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                            MainActivity.this.recreate();
                                        else
                                            MainActivity.this.finish();
                                    }

                                }
                            });


                        } else { //EDIT GROUP
                            // Group edit uses the same layout with the phone field hidden,
                            // followed by a second dialog for choosing participants.
                            LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                            View v = inflater.inflate(R.layout.contact_add_dialog, null);
                            bAd = (AdView) v.findViewById(R.id.addcontact_adview);
                            bAd.loadAd(adRequest);
                            Button launchPicChooser = (Button) v.findViewById(R.id.contact_add_pic_btn);
                            EditText nameET = (EditText) v.findViewById(R.id.contact_add_name_et);
                            EditText phoneET = (EditText) v.findViewById(R.id.contact_add_phone_et);
                            // The hidden phone field is never read in this path; group validation
                            // checks the name only.
                            phoneET.setVisibility(View.GONE);

                            addContactIV = (ImageView) v.findViewById(R.id.contact_add_pic_iv);
                            contactImageUri = null;
                            //Load the content from db
                            try {
                                // Pre-fills name and picture from the stored group; errors are
                                // only logged and the fields stay empty.
                                Group group = getDbHelper().getGroupDao().queryForId(contactOrGroupId);
                                if (group != null) {
                                    nameET.setText(group.getName());
                                    if (group.getPicUri() != null) {
                                        Bitmap b = ImageUtils.getBitmapAndResize(MainActivity.this, Uri.parse(group.getPicUri()), true);
                                        if (b != null) {
                                            addContactIV.setImageBitmap(b);
                                            addContactIV.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } catch (SQLException e) {
                                Log.e(TAG, "Could not fetch contact with ID: " + contactOrGroupId);
                            } catch (IOException e) {
                                Log.e(TAG, "Could not load contact pic for contact ID: " + contactOrGroupId);
                            }

                            launchPicChooser.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Crop.pickImage(MainActivity.this);
                                }
                            });
                            AlertDialog.Builder builderAdd = new AlertDialog.Builder(MainActivity.this);
                            final AlertDialog editDialog = builderAdd.create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                                editDialog.setInverseBackgroundForced(true);
                            editDialog.setView(v);
                            editDialog.setTitle(MainActivity.this.getResources().getString(R.string.action_add_group));
                            editDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //overriding the handler later
                                }
                            });
                            editDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            editDialog.setIcon(android.R.drawable.ic_input_add);
                            editDialog.show();
                            // As with contacts, OK is rebound after show() so an empty name keeps
                            // the dialog open.
                            editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Captured as final so the participant dialog's handler, which
                                    // runs later, can use it.
                                    final String name = nameET.getText().toString();
                                    String picUriStr = null;
                                    if (contactImageUri != null)
                                        picUriStr = "file://" + contactImageUri.getPath();
                                    //Validation of fields
                                    if (name.equals("")) {
                                        nameET.requestFocus();
                                        nameET.setError(getString(R.string.error_required));
                                    } else {
                                        //Launch group memberselect
                                        editDialog.dismiss();
                                        // The participant picker is inflated only after the name
                                        // passes, reusing the inflater from the enclosing handler.
                                        View groupView = inflater.inflate(R.layout.group_contacts_add_dialog, null);
                                        final ListView addContactList = (ListView) groupView.findViewById(R.id.group_contact_add_list);
                                        try {
                                            // Every stored contact becomes a row; no checked state
                                            // is set on them here, so current members are not
                                            // shown as selected.
                                            List<Contact> dbContacts = getDbHelper().getContactDao().queryForAll();
                                            List<ContactRowData> crdList = new ArrayList<ContactRowData>();
                                            for (int i = 0; i < dbContacts.size(); i++) {
                                                ContactRowData r = new ContactRowData();
                                                r.setContactName(dbContacts.get(i).getName());
                                                r.setContactOrGroupId(dbContacts.get(i).getId());
                                                r.setGroup(false);
                                                // A missing or empty picture URI goes straight to
                                                // the default image, and a failed or null decode or
                                                // running out of memory falls back to it too, so
                                                // every row gets a bitmap.
                                                if (dbContacts.get(i).getPicUri() != null && !dbContacts.get(i).getPicUri().equals("")) {
                                                    try {
                                                        Bitmap picBM = ImageUtils.getBitmapAndResize(MainActivity.this, Uri.parse(dbContacts.get(i).getPicUri()), true);
                                                        if (picBM != null) {
                                                            r.setContactPic(picBM);
                                                        } else {
                                                            // Thrown only to reach the shared default-picture
                                                            // fallback in the catch below.
                                                            throw new IOException("Could not build Bitmap image");
                                                        }
                                                    } catch (IOException e) {
                                                        Log.e(TAG, "Couldn't load image from Uri: " + dbContacts.get(i).getPicUri() + "; Reason: " + e.getMessage());
                                                        r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                                    } catch (OutOfMemoryError e) {
                                                        Log.e(TAG, "Out of memory reloading list");
                                                        r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                                    }
                                                } else {
                                                    r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                                }
                                                crdList.add(r);
                                            }
                                            // OK later reads isChecked from these same row
                                            // objects, so whatever the adapter records on them
                                            // decides membership.
                                            ContactListMinAdapter participantAdapter = new ContactListMinAdapter(MainActivity.this, crdList);
                                            addContactList.setAdapter(participantAdapter);
                                        } catch (SQLException e) {
                                            Log.e(TAG, "Could not fetch the contact list");
                                        }
                                        //Creating the dialog
                                        AlertDialog.Builder builderAdd = new AlertDialog.Builder(MainActivity.this);
                                        final AlertDialog dialog = builderAdd.create();
                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                                            dialog.setInverseBackgroundForced(true);
                                        dialog.setView(groupView);
                                        dialog.setTitle(MainActivity.this.getResources().getString(R.string.action_add_group_participants));
                                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //overriding the handler later
                                            }
                                        });
                                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setIcon(android.R.drawable.ic_input_add);
                                        dialog.show();
                                        // Copied to a final local so the nested handler can read
                                        // it.
                                        final String groupPicUri = picUriStr;
                                        // Rebound after show() like the other dialogs, so this
                                        // dialog closes only through the explicit dismiss in the
                                        // handler.
                                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Builds one join row per checked contact; checking
                                                // 2 of 5 contacts yields 2 ContactGroup objects
                                                // whose group id is filled in once the group is
                                                // saved.
                                                List<ContactGroup> contactGroupJoin = new ArrayList<ContactGroup>();
                                                for (int k = 0; k < addContactList.getCount(); k++) {
                                                    ContactRowData row = (ContactRowData) addContactList.getItemAtPosition(k);
                                                    if (row.isChecked()) {
                                                        ContactGroup cg = new ContactGroup();
                                                        cg.setContactId(row.getContactOrGroupId());
                                                        contactGroupJoin.add(cg);
                                                        Log.d(TAG, "Contact checked: " + row.getContactName());
                                                    }
                                                }
                                                //Map the fields into Group entity and insert to db
                                                Group nGroup;
                                                try {
                                                    // Reloads the group so createOrUpdate updates it in
                                                    // place; on a query error a new Group is inserted
                                                    // instead.
                                                    nGroup = getDbHelper().getGroupDao().queryForId(contactOrGroupId);
                                                } catch (SQLException e) {
                                                    nGroup = new Group();
                                                }
                                                nGroup.setName(name);
                                                if (groupPicUri != null)
                                                    nGroup.setPicUri(groupPicUri);
                                                //Doing creation
                                                try {
                                                    // The group is saved before any join because each
                                                    // join needs nGroup.getId().
                                                    getDbHelper().getGroupDao().createOrUpdate(nGroup);
                                                    addGroupToList(nGroup);
                                                    Log.d(TAG, "Created group with ID=" + nGroup.getId());
                                                    //clearing old contact-group join
                                                    getDbHelper().clearGroupQuery(nGroup);
                                                    //doing the join
                                                    for (int m = 0; m < contactGroupJoin.size(); m++) {
                                                        // Each join takes the saved group's id before
                                                        // insert; an SQLException part-way through leaves
                                                        // the joins already inserted and skips the rest.
                                                        contactGroupJoin.get(m).setGroupId(nGroup.getId());
                                                        getDbHelper().getContactGroupDao().create(contactGroupJoin.get(m));
                                                    }
                                                    clAdapter.notifyDataSetChanged();
                                                } catch (SQLException e) {
                                                    Log.e(TAG, "Cannot create group: " + e.getMessage());
                                                }
                                                //Cleaning up
                                                contactImageUri = null;
                                                // The same recreate-or-finish step as the contact
                                                // edit reloads the list from the database.
                                                dialog.dismiss();
                                                //refreshing the activity
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                                    MainActivity.this.recreate();
                                                else
                                                    MainActivity.this.finish();
                                            }
                                        });
                                    }

                                }
                            });
                        }
                    }
                });


                // Returning true marks the long press as consumed.
                dialog.show();
                return true;
            }
        });

        // Shown until the user presses OK once; closing the dialog any other way leaves first_run
        // set, so it appears again on the next launch.
        if (settings.getBoolean("first_run", true)) {
            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            final View frView = inflater.inflate(R.layout.first_run, null);
            AlertDialog.Builder dialogB = new AlertDialog.Builder(MainActivity.this);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                dialogB.setInverseBackgroundForced(true);
            dialogB.setView(frView);
            dialogB.setTitle(MainActivity.this.getResources().getString(R.string.disclaimer));
            String okBtn = getString(android.R.string.ok);
            dialogB.setNeutralButton(okBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor ed = settings.edit();
                    // Stored with apply(), which writes in the background while the in-memory
                    // value changes at once.
                    ed.putBoolean("first_run", false);
                    ed.apply();
                    dialog.dismiss();
                    // Right after the disclaimer the look chooser opens, the same dialog as the
                    // menu's change-version item.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    final AlertDialog vdialog = builder.create();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                        vdialog.setInverseBackgroundForced(true);
                    vdialog.setTitle(MainActivity.this.getResources().getString(R.string.action_change_version));
                    final View aView = MainActivity.this.getLayoutInflater().inflate(R.layout.settings_version_dialog, null);
                    vdialog.setView(aView);
                    vdialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RadioGroup rg = (RadioGroup) aView.findViewById(R.id.setting_rg);
                            // -1 means no radio button is selected; then nothing is saved, but the
                            // activity is still recreated.
                            if (rg.getCheckedRadioButtonId() != -1) {
                                SharedPreferences.Editor ed = settings.edit();
                                int id = rg.getCheckedRadioButtonId();
                                // Each option sets both keys: setting_v_rm gives look 2 with
                                // round_version true, setting_v_ro look 1 with true, setting_v_sm
                                // look 2 with false, and any other checked button look 1 with
                                // false.
                                if (id == R.id.setting_v_rm) {
                                    ed.putInt("w_version", 2);
                                    ed.putBoolean("round_version", true);
                                } else if (id == R.id.setting_v_ro) {
                                    ed.putInt("w_version", 1);
                                    ed.putBoolean("round_version", true);
                                } else if (id == R.id.setting_v_sm) {
                                    ed.putInt("w_version", 2);
                                    ed.putBoolean("round_version", false);
                                } else {
                                    ed.putInt("w_version", 1);
                                    ed.putBoolean("round_version", false);
                                }
                                ed.apply();
                            }
                            dialog.dismiss();
                            // Recreating runs onCreate again, which re-reads w_version and
                            // inflates the chosen layout.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                MainActivity.this.recreate();
                            else
                                MainActivity.this.finish();
                        }
                    });
                    vdialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    vdialog.setIcon(android.R.drawable.ic_dialog_alert);
                    vdialog.show();
                }
            });
            dialogB.setIcon(android.R.drawable.ic_dialog_alert);
            dialogB.create().show();
        }

        // The flag key includes versionName, so the bonus applies once per distinct version; with
        // rmg_msg at 3 and rmg_cnt at 0, the first launch of a new version leaves 28 and 7.
        if (settings.getBoolean("first_v_" + versionNumber, true)) {
            //one-time credit bonus for each new app version
            SharedPreferences.Editor ed = settings.edit();
            // Missing counters count as 0, so a first install holds 25 message and 7 contact
            // credits after this step.
            int rmgMsg = settings.getInt("rmg_msg", 0);
            int rmgCnt = settings.getInt("rmg_cnt", 0);
            ed.putBoolean("first_v_" + versionNumber, false);
            ed.putInt("rmg_msg", rmgMsg + 25);
            ed.putInt("rmg_cnt", rmgCnt + 7);
            ed.apply();
        }

        //verifying whether remove ads is installed
        if (appInstalledOrNot("com.talrevia.games.visionquest")) {
            // Runs on every launch after the bonus: while the package whose name is hard-coded in
            // the check is installed, both counters are set to 9999 and ads_removed to true,
            // replacing the bonus just added; otherwise only ads_removed is cleared and the
            // counters keep their values.
            SharedPreferences.Editor ed = settings.edit();
            ed.putInt("rmg_msg", 9999);
            ed.putInt("rmg_cnt", 9999);
            ed.putBoolean("ads_removed", true);
            ed.apply();
        } else {
            SharedPreferences.Editor ed = settings.edit();
            ed.putBoolean("ads_removed", false);
            ed.apply();
        }

        // Both action bar layouts must contain ab_compose_button and ab_menu_button, since they
        // are looked up through the custom view whichever look is active.
        ImageView menuAdd = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ab_compose_button);
        menuAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Read at click time; the save handler below writes this value minus one, so 7
                // becomes 6, and at 0 or below the click goes to purchase instead.
                int rmgCnt = settings.getInt("rmg_cnt", 0);
                if (rmgCnt <= 0) {
                    //show the SKU purchase dialog
                    NetUtil.BillingAsyncTask getSKUs = new NetUtil.BillingAsyncTask(MainActivity.this, NetUtil.BillingAsyncTask.BillingMode.REQUEST, mService);
                    // Asks the NetUtil billing task for the contact_pack_20 SKU with the current
                    // service reference, which is still null if the connection has not completed.
                    getSKUs.execute("contact_pack_20");
                } else {
                    //user has credits to add contacts
                    LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                    // The add dialog shares its layout, banner and picture flow with the edit
                    // dialogs.
                    View v = inflater.inflate(R.layout.contact_add_dialog, null);
                    bAd = (AdView) v.findViewById(R.id.addcontact_adview);
                    bAd.loadAd(adRequest);
                    Button launchPicChooser = (Button) v.findViewById(R.id.contact_add_pic_btn);
                    final EditText nameET = (EditText) v.findViewById(R.id.contact_add_name_et);
                    final EditText phoneET = (EditText) v.findViewById(R.id.contact_add_phone_et);
                    phoneET.setVisibility(View.VISIBLE);

                    // Claims the shared preview and clears any earlier pick, as the edit dialogs
                    // do.
                    addContactIV = (ImageView) v.findViewById(R.id.contact_add_pic_iv);
                    contactImageUri = null;
                    launchPicChooser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Crop.pickImage(MainActivity.this);
                        }
                    });
                    AlertDialog.Builder builderAdd = new AlertDialog.Builder(MainActivity.this);
                    final AlertDialog dialog = builderAdd.create();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                        dialog.setInverseBackgroundForced(true);
                    dialog.setView(v);
                    dialog.setTitle(MainActivity.this.getResources().getString(R.string.contact_add));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //overriding the handler later
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setIcon(android.R.drawable.ic_input_add);
                    dialog.show();
                    // OK is rebound after show() so validation failures keep the dialog open.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String name = nameET.getText().toString();
                            String phone = phoneET.getText().toString();
                            String picUriStr = null;
                            if (contactImageUri != null)
                                picUriStr = "file://" + contactImageUri.getPath();
                            //Validation of fields
                            if (name.equals("")) {
                                nameET.requestFocus();
                                nameET.setError(getString(R.string.error_required));
                            } else if (phone.equals("")) {
                                phoneET.requestFocus();
                                phoneET.setError(getString(R.string.error_required));
                            } else {
                                //Map the fields into Contact entity and insert to db
                                Contact nContact = new Contact();
                                nContact.setName(name);
                                nContact.setPhone(phone);
                                // Below M the one-argument getColor is used; from M on the
                                // theme-taking variant is called with null, so no theme is
                                // applied. Both branches map nextInt(10) the same way, 0 to olive
                                // through 9 to afucsiado.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    switch (rand.nextInt(10)) {
                                        case 0:
                                            nContact.setColor(getResources().getColor(R.color.olive));

                                            break;
                                        case 1:
                                            nContact.setColor(getResources().getColor(R.color.verdino));
                                            break;
                                        case 2:
                                            nContact.setColor(getResources().getColor(R.color.verdano));
                                            break;
                                        case 3:
                                            nContact.setColor(getResources().getColor(R.color.pocho));
                                            break;
                                        case 4:
                                            nContact.setColor(getResources().getColor(R.color.cacapocha));
                                            break;
                                        case 5:
                                            nContact.setColor(getResources().getColor(R.color.azulete));
                                            break;
                                        case 6:
                                            nContact.setColor(getResources().getColor(R.color.rosadete));
                                            break;
                                        case 7:
                                            nContact.setColor(getResources().getColor(R.color.narunjo));
                                            break;
                                        case 8:
                                            nContact.setColor(getResources().getColor(R.color.moradete));
                                            break;
                                        case 9:
                                            nContact.setColor(getResources().getColor(R.color.afucsiado));
                                            break;
                                        default:
                                            nContact.setColor(getResources().getColor(R.color.olive));
                                    }
                                } else {
                                    switch (rand.nextInt(10)) {
                                        case 0:
                                            nContact.setColor(getResources().getColor(R.color.olive, null));

                                            break;
                                        case 1:
                                            nContact.setColor(getResources().getColor(R.color.verdino, null));
                                            break;
                                        case 2:
                                            nContact.setColor(getResources().getColor(R.color.verdano, null));
                                            break;
                                        case 3:
                                            nContact.setColor(getResources().getColor(R.color.pocho, null));
                                            break;
                                        case 4:
                                            nContact.setColor(getResources().getColor(R.color.cacapocha, null));
                                            break;
                                        case 5:
                                            nContact.setColor(getResources().getColor(R.color.azulete, null));
                                            break;
                                        case 6:
                                            nContact.setColor(getResources().getColor(R.color.rosadete, null));
                                            break;
                                        case 7:
                                            nContact.setColor(getResources().getColor(R.color.narunjo, null));
                                            break;
                                        case 8:
                                            nContact.setColor(getResources().getColor(R.color.moradete, null));
                                            break;
                                        case 9:
                                            nContact.setColor(getResources().getColor(R.color.afucsiado, null));
                                            break;
                                        default:
                                            nContact.setColor(getResources().getColor(R.color.olive, null));
                                    }
                                }
                                // Stored even when null, so a contact added without a picture gets
                                // the default image when its row is built.
                                nContact.setPicUri(picUriStr);
                                //Doing creation
                                try {
                                    // create fills in the generated id, which addContactToList
                                    // copies into the new row.
                                    getDbHelper().getContactDao().create(nContact);
                                    // The new row is appended without sorting, so it sits at the
                                    // end of the list until the next initializeList.
                                    addContactToList(nContact);
                                    //Decrementing contact credits
                                    SharedPreferences.Editor ed = settings.edit();
                                    // The credit is spent only after a successful insert; a
                                    // database error leaves the counter unchanged.
                                    ed.putInt("rmg_cnt", rmgCnt - 1);
                                    ed.apply();

                                    // Redraws the current adapter, which holds the same contacts
                                    // list the row was just added to.
                                    clAdapter.notifyDataSetChanged();
                                } catch (SQLException e) {
                                    Log.e(TAG, "Cannot create contact: " + e.getMessage());
                                }
                                //Cleaning up
                                contactImageUri = null;
                                dialog.dismiss();
                            }

                        }
                    });
                }
            }
        });
        // Opens the popup built from menu_main; each branch below handles one item id, and every
        // selection returns true.
        ImageView menuButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ab_menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(MainActivity.this, view);
                MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.menu_main, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Handle menu item selection
                        int id = menuItem.getItemId();

                        // New group: name and picture first, then the participant picker; this
                        // path checks and spends no credits.
                        if (id == R.id.action_add_group) {
                            LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                            final View v = inflater.inflate(R.layout.contact_add_dialog, null);
                            bAd = (AdView) v.findViewById(R.id.addcontact_adview);
                            bAd.loadAd(adRequest);
                            Button launchPicChooser = (Button) v.findViewById(R.id.contact_add_pic_btn);
                            final EditText nameET = (EditText) v.findViewById(R.id.contact_add_name_et);
                            EditText phoneET = (EditText) v.findViewById(R.id.contact_add_phone_et);
                            // The phone field is hidden for groups and never read.
                            phoneET.setVisibility(View.GONE);
                            addContactIV = (ImageView) v.findViewById(R.id.contact_add_pic_iv);
                            contactImageUri = null;
                            launchPicChooser.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Crop.pickImage(MainActivity.this);
                                }
                            });
                            AlertDialog.Builder builderAdd = new AlertDialog.Builder(MainActivity.this);
                            final AlertDialog dialog = builderAdd.create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                                dialog.setInverseBackgroundForced(true);
                            dialog.setView(v);
                            dialog.setTitle(MainActivity.this.getResources().getString(R.string.action_add_group));
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //overriding the handler later
                                }
                            });
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setIcon(android.R.drawable.ic_input_add);
                            dialog.show();
                            // OK is rebound after show() so an empty name keeps the dialog open.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final String name = nameET.getText().toString();
                                    String picUriStr = null;
                                    if (contactImageUri != null)
                                        picUriStr = "file://" + contactImageUri.getPath();
                                    //Validation of fields
                                    if (name.equals("")) {
                                        nameET.requestFocus();
                                        nameET.setError(getString(R.string.error_required));
                                    } else {
                                        //Launch group contacts select
                                        dialog.dismiss();
                                        // Lists all stored contacts, with the default picture
                                        // wherever a stored one is missing or fails to load.
                                        View groupView = inflater.inflate(R.layout.group_contacts_add_dialog, null);
                                        final ListView addContactList = (ListView) groupView.findViewById(R.id.group_contact_add_list);
                                        try {
                                            List<Contact> dbContacts = getDbHelper().getContactDao().queryForAll();
                                            List<ContactRowData> crdList = new ArrayList<ContactRowData>();
                                            for (int i = 0; i < dbContacts.size(); i++) {
                                                ContactRowData r = new ContactRowData();
                                                r.setContactName(dbContacts.get(i).getName());
                                                r.setContactOrGroupId(dbContacts.get(i).getId());
                                                r.setGroup(false);
                                                if (dbContacts.get(i).getPicUri() != null && !dbContacts.get(i).getPicUri().equals("")) {
                                                    try {
                                                        Bitmap picBM = ImageUtils.getBitmapAndResize(MainActivity.this, Uri.parse(dbContacts.get(i).getPicUri()), true);
                                                        if (picBM != null) {
                                                            r.setContactPic(picBM);
                                                        } else {
                                                            throw new IOException("Could not build Bitmap image");
                                                        }
                                                    } catch (IOException e) {
                                                        Log.e(TAG, "Couldn't load image from Uri: " + dbContacts.get(i).getPicUri() + "; Reason: " + e.getMessage());
                                                        r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                                    } catch (OutOfMemoryError e) {
                                                        Log.e(TAG, "Out of memory reloading list");
                                                        r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                                    }
                                                } else {
                                                    r.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
                                                }
                                                crdList.add(r);
                                            }
                                            ContactListMinAdapter participantAdapter = new ContactListMinAdapter(MainActivity.this, crdList);
                                            addContactList.setAdapter(participantAdapter);
                                        } catch (SQLException e) {
                                            Log.e(TAG, "Could not fetch the contact list");
                                        }
                                        //Creating the dialog
                                        AlertDialog.Builder builderAdd = new AlertDialog.Builder(MainActivity.this);
                                        final AlertDialog dialog = builderAdd.create();
                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                                            dialog.setInverseBackgroundForced(true);
                                        dialog.setView(groupView);
                                        dialog.setTitle(MainActivity.this.getResources().getString(R.string.action_add_group_participants));
                                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //overriding the handler later
                                            }
                                        });
                                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setIcon(android.R.drawable.ic_input_add);
                                        dialog.show();
                                        // Copied to a final local so the participant handler can
                                        // read it.
                                        final String groupPicUri = picUriStr;
                                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Collects the checked rows; with none checked the
                                                // group is still created, with no members.
                                                List<ContactGroup> contactGroupJoin = new ArrayList<ContactGroup>();
                                                for (int k = 0; k < addContactList.getCount(); k++) {
                                                    ContactRowData row = (ContactRowData) addContactList.getItemAtPosition(k);
                                                    if (row.isChecked()) {
                                                        ContactGroup cg = new ContactGroup();
                                                        cg.setContactId(row.getContactOrGroupId());
                                                        contactGroupJoin.add(cg);
                                                        Log.d(TAG, "Contact checked: " + row.getContactName());
                                                    }
                                                }
                                                //Map the fields into Group entity and insert to db
                                                Group nGroup = new Group();
                                                nGroup.setName(name);
                                                // A null picture URI is stored as-is, and
                                                // addGroupToList then shows the default image.
                                                nGroup.setPicUri(groupPicUri);
                                                //Doing creation
                                                try {
                                                    // create assigns the id used both by the new row and
                                                    // by every join inserted below.
                                                    getDbHelper().getGroupDao().create(nGroup);
                                                    addGroupToList(nGroup);
                                                    Log.d(TAG, "Created group with ID=" + nGroup.getId());
                                                    for (int m = 0; m < contactGroupJoin.size(); m++) {
                                                        contactGroupJoin.get(m).setGroupId(nGroup.getId());
                                                        getDbHelper().getContactGroupDao().create(contactGroupJoin.get(m));
                                                    }
                                                    // No recreate follows here; the new group's row,
                                                    // appended at the end of the list, is shown through
                                                    // the adapter.
                                                    clAdapter.notifyDataSetChanged();
                                                } catch (SQLException e) {
                                                    Log.e(TAG, "Cannot create contact: " + e.getMessage());
                                                }
                                                //Cleaning up
                                                contactImageUri = null;
                                                dialog.dismiss();
                                            }
                                        });
                                    }

                                }
                            });
                        } else if (id == R.id.action_main_settings) {
                            //show settings dialog
                            final View sView = MainActivity.this.getLayoutInflater().inflate(R.layout.settings, null);
                            final CheckBox cb = (CheckBox) sView.findViewById(R.id.setting_sound_checked);
                            // Sound counts as on when the flag was never stored.
                            cb.setChecked(settings.getBoolean("do_sound", true));
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            final AlertDialog dialog = builder.create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                                dialog.setInverseBackgroundForced(true);
                            dialog.setTitle(MainActivity.this.getResources().getString(R.string.action_settings));
                            dialog.setView(sView);
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor ed = settings.edit();
                                    ed.putBoolean("do_sound", cb.isChecked());
                                    // commit() writes synchronously before the dialog closes,
                                    // unlike the apply() calls elsewhere.
                                    ed.commit();
                                    dialog.dismiss();
                                }
                            });
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                            dialog.show();
                        } else if (id == R.id.action_main_about) {
                            //show about dialog
                            View aView = MainActivity.this.getLayoutInflater().inflate(R.layout.about, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            final AlertDialog dialog = builder.create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                                dialog.setInverseBackgroundForced(true);
                            dialog.setTitle(MainActivity.this.getResources().getString(R.string.about));
                            dialog.setView(aView);
                            // The about dialog has only a neutral OK button, which just closes it.
                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                            dialog.show();
                        } else if (id == R.id.action_change_version) {
                            // Same look chooser as the first-run flow; the choice takes effect
                            // through recreate.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            final AlertDialog dialog = builder.create();
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                                dialog.setInverseBackgroundForced(true);
                            dialog.setTitle(MainActivity.this.getResources().getString(R.string.action_change_version));
                            final View aView = MainActivity.this.getLayoutInflater().inflate(R.layout.settings_version_dialog, null);
                            dialog.setView(aView);
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    RadioGroup rg = (RadioGroup) aView.findViewById(R.id.setting_rg);
                                    if (rg.getCheckedRadioButtonId() != -1) {
                                        SharedPreferences.Editor ed = settings.edit();
                                        int id = rg.getCheckedRadioButtonId();
                                        if (id == R.id.setting_v_rm) {
                                            ed.putInt("w_version", 2);
                                            ed.putBoolean("round_version", true);
                                        } else if (id == R.id.setting_v_ro) {
                                            ed.putInt("w_version", 1);
                                            ed.putBoolean("round_version", true);
                                        } else if (id == R.id.setting_v_sm) {
                                            ed.putInt("w_version", 2);
                                            ed.putBoolean("round_version", false);
                                        } else {
                                            ed.putInt("w_version", 1);
                                            ed.putBoolean("round_version", false);
                                        }
                                        // commit() here while the first-run copy uses apply();
                                        // either way the in-memory preferences already hold the
                                        // new values when the recreated activity reads them.
                                        ed.commit();
                                    }
                                    dialog.dismiss();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                        MainActivity.this.recreate();
                                    else
                                        MainActivity.this.finish();
                                }
                            });
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                            dialog.show();

                        } else if (id == R.id.action_toggle_icon) {
                            // ab_logo may be absent from the current action bar layout; the null
                            // check makes the toggle do nothing then.
                            View v = MainActivity.this.getSupportActionBar().getCustomView().findViewById(R.id.ab_logo);
                            if (v != null)
                                v.setVisibility((v.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
        // The interstitial is only configured here; onResume decides when to load it.
        iAd = new InterstitialAd(this);
        iAd.setAdUnitId(getString(R.string.ad_int_id));
        iAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Shown as soon as loading finishes, so a loadAd call in onResume leads straight
                // to display.
                iAd.show();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });

        //Attaching the broadcast handler which will refresh with fresh content
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list is rebuilt only while the activity is in front; otherwise the next
                // onResume reloads it anyway.
                if (activityVisible)
                    initializeList(lv);
                // Released on every broadcast, including those ignored because the activity is
                // hidden.
                WakeLocker.release();
            }
        };
        // Listens for the app's refresh action; onDestroy unregisters the same receiver object.
        registerReceiver(receiver, new IntentFilter("com.talrevia.apps.chatsim.refresh"));

        //bind to billing service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on Android 5.0
        // and later.
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed; mServiceConn gets the binder later, so
        // mService is null until then.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);


    }

    /**
     * Marks the activity visible, rebuilds the list and may load an interstitial. Trace: on the
     * first resume execs is 0, so loading needs rand.nextBoolean() to be true, and execs still
     * rises to 1, so any later resume with enableAds true loads without the flip. After a load
     * enableAds is false; the next resume posts a task that sets it true 40 seconds later, and a
     * resume after that may load again.
     */
    @Override
    public void onResume() {
        super.onResume();
        activityVisible = true;
        // Runs on every return to this screen, so changes made while away show up in the previews.
        initializeList(lv);
        //Ad engage
        adRequest = AdRequestProvider.createAdRequest();
        if (enableAds) {
            // execs++ runs before the || check on each enabled resume, so the coin flip only
            // matters while execs was 0.
            if (execs++ > 0 || rand.nextBoolean()) {
                // A null request skips loading and leaves enableAds true, so the next resume tries
                // again.
                if (adRequest != null) {
                    iAd.loadAd(adRequest);
                    enableAds = false;
                }
            }
        } else {
            // A new Handler and task are posted on each resume while ads are off; several resumes
            // within 40 seconds each schedule one, and all of them only set the flag to true.
            mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enableAds = true;
                }
            }, 40000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the refresh receiver skip rebuilding while another screen is in front.
        activityVisible = false;
    }

    /**
     * Routes results by request code: the image picker's result goes on to beginCrop, the crop
     * result to handleCrop, and the literal 10594, labelled as the billing activity, to purchase
     * handling. Any non-OK result, whatever its code, instead calls
     * MediaUtils.isStoragePermissionGranted and discards its return value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == Crop.REQUEST_PICK) {
                // data.getData() is the picked image's URI; beginCrop resizes and copies it before
                // cropping.
                beginCrop(data.getData());
            } else if (requestCode == Crop.REQUEST_CROP) {
                handleCrop(resultCode, data);
            } else if (requestCode == 10594) { //billing activity
                // Defaults to -1 when the extra is missing, which lands in the unsuccessful
                // branch.
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                // 0 is the billing API's OK response code.
                if (responseCode == 0) {
                    //purchase successful
                    try {
                        // A null or malformed purchase string throws JSONException, which is
                        // logged and ends handling.
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        String token = jo.getString("purchaseToken");
                        String oId = jo.getString("orderId");
                        // Consumption starts only when this payload equals the fixed string in the
                        // condition below and no preference flag "order_" plus this orderId is
                        // already true; that flag is not written here.
                        String dPl = jo.getString("developerPayload");
                        //Checking the developer auth
                        if ("VGliMmRyYWguMTAwLUNoYXRzaW0=".equals(dPl) &&
                                !settings.getBoolean("order_" + oId, false)) {
                            // Consumption runs asynchronously with the SKU and order id, and the
                            // purchase token passed to execute.
                            NetUtil.ConsumeAsyncTask consumeTask = new NetUtil.ConsumeAsyncTask(MainActivity.this, mService, sku, oId);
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
        } else
            MediaUtils.isStoragePermissionGranted(this);
        // The superclass call runs for every result, after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Prepares a square crop of the picked image: the source is decoded and resized, saved to a
     * file so the crop library can read it by URI, and cropping is started with its output going
     * to outputUri. The crop result returns through onActivityResult as Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        // Requested before resizing; if it is null there is nowhere to write the crop, and the
        // storage-permission helper is called instead of cropping.
        Uri outputUri = ImageUtils.getOutputMediaFileUri(this, 1, false);
        //Resize the image to avoid large memory consumption
        Bitmap resized;
        Uri resizedUri;
        File outputFile;
        try {
            // An IOException from decoding, file creation or saving shows the storage error toast
            // and stops without cropping.
            resized = ImageUtils.getBitmapAndResize(this, source, true);
            //Save the bitmap to a file (needed for Crop)
            outputFile = ImageUtils.getOutputMediaFile(this, 1, true);
            resizedUri = ImageUtils.saveBitmapToLocation(resized, outputFile);


        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.error_media_storage), Toast.LENGTH_SHORT).show();
            return;
        }
        if (outputUri != null) {
            // asSquare fixes the crop frame to a 1:1 ratio, and start launches the crop screen for
            // this activity's result.
            Crop.of(resizedUri, outputUri).asSquare().start(this);
        } else {
            //no output location, check for write permission
            MediaUtils.isStoragePermissionGranted(this);
        }

    }

    /**
     * Only logs the first permission's outcome when it was granted; nothing here repeats the
     * action that asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Length is checked first because an interrupted request can deliver empty arrays.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: " + permissions[0] + " was " + grantResults[0]);
        }
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK && result != null) {
            contactImageUri = Crop.getOutput(result);
            // Crop.getOutput can return null, so the preview is updated only with a real URI.
            if (contactImageUri == null) {
                Toast.makeText(this, getString(R.string.error_media_storage), Toast.LENGTH_SHORT).show();
            } else {
                // addContactIV belongs to the dialog opened last, which is the one that started
                // this pick.
                addContactIV.setImageURI(contactImageUri);
                addContactIV.setVisibility(View.VISIBLE);
            }

        } else if (resultCode == Crop.RESULT_ERROR) {
            // Crop.getError reads the error the crop screen placed in the result intent.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        } else if (result == null) {
            Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Obtains the helper once and reuses it for every database call in this activity.
     */
    private DatabaseHelper getDbHelper() {
        if (_dbHelper == null) {
            _dbHelper = DatabaseHelper.getHelper(this);
        }
        return _dbHelper;
    }

    /**
     * Rebuilds the shared contacts list from the database: all contacts, then all groups, each
     * turned into a row with picture, last message, time and read icon, then sorted, reversed and
     * given to a new adapter. If the contact query throws, groups are not loaded and both count as
     * empty. With 2 contacts and 1 group the list holds 3 rows in reverse compareTo order.
     */
    private void initializeList(ListView lv) {
        // Cleared first so repeated calls from onResume and the refresh receiver don't duplicate
        // rows.
        contacts.clear();
        List<Contact> dbContacts = null;
        List<Group> dbGroups = null;

        //Showing contacts if are in database
        try {
            dbContacts = getDbHelper().getContactDao().queryForAll();
            if (dbContacts != null && dbContacts.size() > 0) {
                //load contacts list

                for (int i = 0; i < dbContacts.size(); i++) {
                    // Asks the VM for a collection before each contact row is built, since each
                    // row may decode a bitmap.
                    System.gc();
                    addContactToList(dbContacts.get(i));
                }
            }

            //load groups list
            dbGroups = getDbHelper().getGroupDao().queryForAll();
            if (dbGroups != null && dbGroups.size() > 0) {
                for (int i = 0; i < dbGroups.size(); i++) {
                    addGroupToList(dbGroups.get(i));
                }
            }

        } catch (SQLException e) {
            Log.e(TAG, "Cannot query contacts: " + e.getMessage());
        }
        // The empty case still installs an adapter, so the list view holds the current rows
        // instance that later additions notify.
        if ((dbContacts == null || dbContacts.size() == 0) && (dbGroups == null || dbGroups.size() == 0)) {
            noContactsTV.setVisibility(View.VISIBLE);
            clAdapter = new ContactListAdapter(this, contacts);
            lv.setAdapter(clAdapter);
        } else {
            noContactsTV.setVisibility(View.GONE);
            // Sorting then reversing gives descending order under ContactRowData's compareTo.
            Collections.sort(contacts);
            Collections.reverse(contacts);
            clAdapter = new ContactListAdapter(this, contacts);
            lv.setAdapter(clAdapter);

        }
    }

    /**
     * Turns one Contact into a row appended to contacts, taking unread count, picture, last
     * message, last time and read icon from its conversation; a contact without a conversation
     * gets what those helpers return for null. Callers refresh the adapter themselves.
     */
    private void addContactToList(Contact c) {
        ContactRowData cr = new ContactRowData();
        cr.setContactOrGroupId(c.getId());
        cr.setContactName(c.getName());
        cr.setGroup(false);
        cr.setUnreadMessages(getUnreadMessagesForConversation(c.getConversation()));
        // A missing or empty URI, a null decode or an IOException all fall back to the default
        // contact picture.
        if (c.getPicUri() != null && !c.getPicUri().equals("")) {
            try {
                Bitmap picBM = ImageUtils.getBitmapAndResize(MainActivity.this, Uri.parse(c.getPicUri()), true);
                if (picBM != null) {
                    cr.setContactPic(picBM);
                } else {
                    throw new IOException("Could not build Bitmap image");
                }
            } catch (IOException e) {
                Log.e(TAG, "Couldn't load image from Uri: " + c.getPicUri());
                cr.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
            }
        } else {
            cr.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
        }

        cr.setLastMessage(getLastMessageForConversation(c.getConversation()));
        cr.setLastConnection(getLastConnectionForConversation(c.getConversation()));
        cr.setReadStatus(getReadStatusForConversation(c.getConversation()));
        // A null conversation id tells the tap handler to create the conversation on first open.
        cr.setConversationId(c.getConversation() != null ? c.getConversation().getId() : null);

        contacts.add(cr);
        // Hides the empty-state text as soon as any row exists.
        if (noContactsTV.getVisibility() == View.VISIBLE)
            noContactsTV.setVisibility(View.GONE);

    }

    /**
     * Same as addContactToList for a Group, marking the row as a group and putting the sender
     * prefix from getLastMessageContactForGroupConversation before the last message.
     */
    private void addGroupToList(Group g) {
        ContactRowData cr = new ContactRowData();
        cr.setContactOrGroupId(g.getId());
        cr.setContactName(g.getName());
        cr.setGroup(true);
        cr.setUnreadMessages(getUnreadMessagesForConversation(g.getConversation()));
        if (g.getPicUri() != null && !g.getPicUri().equals("")) {
            try {
                Bitmap picBM = ImageUtils.getBitmapAndResize(MainActivity.this, Uri.parse(g.getPicUri()), true);
                if (picBM != null) {
                    cr.setContactPic(picBM);
                } else {
                    throw new IOException("Could not build Bitmap image");
                }
            } catch (IOException e) {
                Log.e(TAG, "Couldn't load image from Uri: " + g.getPicUri());
                cr.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
            }
        } else {
            cr.setContactPic(BitmapFactory.decodeResource(getResources(), R.drawable.default_contact));
        }

        // Prefix and preview are joined directly, so a prefix "X: " and content "hi" give "X: hi";
        // with no conversation the contact_add_name prefix is followed by the OK string.
        cr.setLastMessage(getLastMessageContactForGroupConversation(g.getConversation()) + getLastMessageForConversation(g.getConversation()));
        cr.setLastConnection(getLastConnectionForConversation(g.getConversation()));
        cr.setReadStatus(getReadStatusForConversation(g.getConversation()));
        cr.setConversationId(g.getConversation() != null ? g.getConversation().getId() : null);

        contacts.add(cr);
        if (noContactsTV.getVisibility() == View.VISIBLE)
            noContactsTV.setVisibility(View.GONE);

    }


    /**
     * Picks the icon for the newest shown message: copies and sorts the messages, walks back from
     * the end to the first whose isShow is true and maps its status through
     * getMessageReadStatusBitmap. With no conversation, no messages or none shown, the
     * server_receive icon is returned. For sorted [a shown, b hidden, c hidden] it checks c, then
     * b, then uses a.
     */
    private Bitmap getReadStatusForConversation(Conversation c) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_server_receive);
        if (c != null) {
            // Copied into a new list so sorting leaves the conversation's own collection
            // untouched.
            List<Message> messages = new ArrayList<Message>(c.getMessages());
            if (messages.size() != 0) { //got messages to display
                Collections.sort(messages);
                //Display the read status of last message in conversation

                for (int k = messages.size(); k > 0; k--) {
                    Message lm = messages.get(k - 1);
                    if (lm != null && lm.isShow()) {
                        // Can be null for statuses 5 and 6 in look 2.
                        b = getMessageReadStatusBitmap(lm.getReadStatus());
                        break;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Counts messages of this conversation with readStatus 6 and show true by running the query
     * and taking the result size; returns 0 for a null conversation or on a database error.
     */
    private int getUnreadMessagesForConversation(Conversation c) {
        int unread = 0;
        if (c != null) {
            try {
                unread = getDbHelper().getMessageDao().queryBuilder().where().eq("readStatus", 6).and().eq("show", true)
                        .and().eq("conversation_id", c.getId()).query().size();
            } catch (SQLException e) {
                Log.e(TAG, "Couldn't fetch messages for conversation: " + c.getId());
            }
        }
        return unread;
    }

    /**
     * Returns preview text for the newest shown message, using the same sort and backward walk as
     * the read-status helper: when getImageMessage() is 1 the content is used, otherwise the
     * message_image string. Without a conversation or any shown message the OK string is returned.
     */
    private String getLastMessageForConversation(Conversation c) {
        String last = getString(android.R.string.ok);
        if (c != null) {
            List<Message> messages = new ArrayList<Message>(c.getMessages());
            if (messages.size() != 0) { //got messages to display
                Collections.sort(messages);
                //Display preview of last created message in conversation

                for (int k = messages.size(); k > 0; k--) {
                    Message lm = messages.get(k - 1);
                    if (lm != null && lm.isShow()) {
                        if (1 == lm.getImageMessage())
                            last = lm.getContent();
                        else
                            last = getString(R.string.message_image);
                        break;
                    }
                }
            }
        }
        return last;
    }

    /**
     * Gives the sender prefix for a group row from the newest shown message that has a contact:
     * empty when getIsOwnMessage() is 1, the contact's name plus ": " when getImageMessage() is 1,
     * and empty otherwise. With no such message the contact_add_name string plus ": " is returned.
     */
    private String getLastMessageContactForGroupConversation(Conversation c) {
        String last = getString(R.string.contact_add_name) + ": ";
        if (c != null) {
            List<Message> messages = new ArrayList<Message>(c.getMessages());
            if (messages.size() != 0) { //got messages to display
                Collections.sort(messages);
                //Display the sender prefix of the last shown message in conversation

                for (int k = messages.size(); k > 0; k--) {
                    Message lm = messages.get(k - 1);
                    if (lm != null && lm.getContact() != null && lm.isShow()) {
                        if (1 == lm.getIsOwnMessage())
                            last = "";
                        else if (1 == lm.getImageMessage())
                            last = lm.getContact().getName() + ": ";
                        else
                            last = "";
                        break;
                    }
                }
            }
        }
        return last;
    }

    /**
     * Returns the time of the last message after sorting, built from getDateTime() as
     * milliseconds; unlike the other helpers it does not skip hidden messages. With no
     * conversation or no messages it returns the current time.
     */
    private Date getLastConnectionForConversation(Conversation c) {
        Date last = new Date();
        if (c != null) {
            List<Message> messages = new ArrayList<Message>(c.getMessages());
            if (messages.size() == 0) { //no message no action
                last = new Date();
            } else {
                Collections.sort(messages);
                Message lm = messages.get(messages.size() - 1);
                if (lm != null) {
                    last = new Date(lm.getDateTime());
                }
            }
        }
        return last;
    }

    /**
     * Maps a stored read status to its icon: 1 server receive, 2 client received, 3 client read, 4
     * gray waiting; 5 and 6 give the read and unread icons in look 1 but null in look 2, and any
     * other value falls back to server receive.
     */
    private Bitmap getMessageReadStatusBitmap(int readStatus) {
        Bitmap b;
        switch (readStatus) {
            case 1:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_server_receive);
                break;
            case 2:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_client_received);
                break;
            case 3:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_client_read);
                break;
            case 4:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_gray_waiting);
                break;
            case 5:
                b = (wVersion == 2 ? null :
                        BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_read));
                break;
            case 6:
                b = (wVersion == 2 ? null :
                        BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_unread));
                break;
            default:
                b = BitmapFactory.decodeResource(getResources(), R.drawable.msg_status_server_receive);

        }
        return b;
    }

    /**
     * Returns whether a package with the given name is installed by asking PackageManager for its
     * info; NameNotFoundException means it is not.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed = false;

        try {
            // GET_ACTIVITIES adds activity details to the lookup; only success or failure is used.
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;

        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        return app_installed;
    }

    /**
     * Unregisters the receiver added in onCreate, unbinds billing only while a service reference
     * is held, then lets the superclass finish.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        if (mService != null) {
            unbindService(mServiceConn);
        }
        super.onDestroy();
    }
}
