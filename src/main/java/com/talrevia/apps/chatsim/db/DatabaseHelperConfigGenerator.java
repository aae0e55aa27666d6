/*
 * Run as a plain Java main, this calls OrmLite's config utility to generate the table
 * configuration file ormlite.txt, which lets the Android ORM skip annotation scanning at runtime.
 */
package com.talrevia.apps.chatsim.db;

import com.talrevia.apps.chatsim.entities.Contact;
import com.talrevia.apps.chatsim.entities.ContactGroup;
import com.talrevia.apps.chatsim.entities.Conversation;
import com.talrevia.apps.chatsim.entities.Group;
import com.talrevia.apps.chatsim.entities.Message;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseHelperConfigGenerator extends OrmLiteConfigUtil {
    private static final Class<?>[] classes = new Class[] {
        Contact.class, Group.class, Message.class, Conversation.class, ContactGroup.class 
        };

    public static void main(String[] args) throws Exception {
        writeConfigFile("ormlite.txt");
    }
}
