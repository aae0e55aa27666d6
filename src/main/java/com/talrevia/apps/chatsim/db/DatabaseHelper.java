/*
 * Opens the app's SQLite database through ORMLite as one shared instance per process, reached
 * through getHelper because the constructor is private. On first open it creates the five entity
 * tables, and it hands out DAOs that are built on first request and then cached in fields. Two
 * helpers work on ContactGroup link rows: one deletes a group's rows, and the other resolves them
 * to Contact entities with one lookup per row.
 */
package com.talrevia.apps.chatsim.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.talrevia.apps.chatsim.R;
import com.talrevia.apps.chatsim.entities.Contact;
import com.talrevia.apps.chatsim.entities.ContactGroup;
import com.talrevia.apps.chatsim.entities.Conversation;
import com.talrevia.apps.chatsim.entities.Group;
import com.talrevia.apps.chatsim.entities.Message;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one database helper. Its table config is res/raw/ormlite.txt, written by
 * DatabaseHelperConfigGenerator.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "chatsim.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers; onUpgrade
     * as written changes no table.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Static singleton; AppTest clears it by reflection so each test builds a new helper.
     */
    private static DatabaseHelper helper;

    private Dao<Contact, Long> contactDao;
    private Dao<Group, Long> groupDao;
    private Dao<Conversation, Long> conversationDao;
    private Dao<Message, Long> messageDao;
    private Dao<ContactGroup, Long> contactGroupDao;

    private DatabaseHelper(Context context) {
        // Passing R.raw.ormlite lets ORMLite read table configs from that file instead of scanning
        // annotations at runtime.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite);
    }

    /**
     * synchronized so two threads asking first can't build two helpers; the application context
     * keeps the singleton from holding an activity.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new DatabaseHelper(context.getApplicationContext());
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so rethrowing unchecked makes the
        // open fail without committing any of these tables.
        try {
            TableUtils.createTable(connectionSource, Contact.class);
            TableUtils.createTable(connectionSource, Group.class);
            TableUtils.createTable(connectionSource, Conversation.class);
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, ContactGroup.class);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public Dao<Contact, Long> getContactDao() throws SQLException {
        // Each getter builds its DAO once and reuses it on later calls.
        if (contactDao == null) {
            contactDao = getDao(Contact.class);
        }
        return contactDao;
    }

    public Dao<Group, Long> getGroupDao() throws SQLException {
        if (groupDao == null) {
            groupDao = getDao(Group.class);
        }
        return groupDao;
    }

    public Dao<Conversation, Long> getConversationDao() throws SQLException {
        if (conversationDao == null) {
            conversationDao = getDao(Conversation.class);
        }
        return conversationDao;
    }

    public Dao<Message, Long> getMessageDao() throws SQLException {
        if (messageDao == null) {
            messageDao = getDao(Message.class);
        }
        return messageDao;
    }

    public Dao<ContactGroup, Long> getContactGroupDao() throws SQLException {
        if (contactGroupDao == null) {
            contactGroupDao = getDao(ContactGroup.class);
        }
        return contactGroupDao;
    }

    /**
     * Removes the group's member rows.
     */
    public void clearGroupQuery(Group group) throws SQLException {
        DeleteBuilder<ContactGroup, Long> deleteBuilder = getContactGroupDao().deleteBuilder();
        // "groupId" is the ContactGroup column name taken from its field, so renaming that field
        // also requires changing this string.
        deleteBuilder.where().eq("groupId", group.getId());
        deleteBuilder.delete();
    }

    /**
     * The group's member contacts.
     */
    public List<Contact> findContactsForGroup(Group group) throws SQLException {
        List<Contact> contacts = new ArrayList<Contact>();
        // Runs one query per member. A link row whose contact no longer exists returns null from
        // queryForId and is skipped, so the list can be shorter than the number of link rows.
        for (ContactGroup cg : getContactGroupDao().queryForEq("groupId", group.getId())) {
            Contact c = getContactDao().queryForId(cg.getContactId());
            if (c != null) {
                contacts.add(c);
            }
        }
        return contacts;
    }
}
