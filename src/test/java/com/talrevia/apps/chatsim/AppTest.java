/*
 * Base for Robolectric tests that resets, before each test, static state that would otherwise
 * carry over within the same JVM: the DatabaseHelper singleton and PlayBillingService's purchases
 * map. It then runs the Launcher and Host installers. Protected helpers give the application
 * context, the app's preferences file, the database, stored contacts and clicks on popup menus.
 * idle drains tasks queued on the main looper and is called after each click so that its effects
 * can be seen.
 */
package com.talrevia.apps.chatsim;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.vending.billing.PlayBillingService;
import com.talrevia.apps.chatsim.db.DatabaseHelper;
import com.talrevia.apps.chatsim.entities.Contact;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import launcher.Launcher;

import static org.robolectric.Shadows.shadowOf;

/** Each test runs on a new device: an empty database, no settings, the Play Store present. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void newDevice() throws Exception {
        // Nulling the static field makes the next db() build a new helper on this test's
        // application instead of reusing one from an earlier test.
        Field helper = DatabaseHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        // The static map is reached by reflection and emptied so that one test's purchases can't
        // leak into another.
        Field purchases = PlayBillingService.class.getDeclaredField("purchases");
        purchases.setAccessible(true);
        ((Map<?, ?>) purchases.get(null)).clear();
        Launcher.installPlayStore();
        Host.installServers();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences settings() {
        // Mode 0 is MODE_PRIVATE; the file name must match the one the app uses for its settings.
        return app().getSharedPreferences("com.talrevia.apps.chatsim", 0);
    }

    protected static DatabaseHelper db() {
        return DatabaseHelper.getHelper(app());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The contact is created through the DAO, so the returned object already carries its generated
     * id.
     */
    protected static Contact contact(String name) throws Exception {
        Contact c = new Contact();
        c.setName(name);
        c.setPhone("555");
        c.setColor(Color.BLUE);
        db().getContactDao().create(c);
        return c;
    }

    /** Clicks the anchor, if any, then the item of the popup menu it opened; false if the menu has no such item. */
    protected static boolean menuItem(View anchor, int itemId) {
        if (anchor != null) {
            anchor.performClick();
            idle();
        }
        // Reads the newest popup window Robolectric recorded, which is the one the click just
        // opened when an anchor was given.
        View v = shadowOf((Application) app()).getLatestPopupWindow().getContentView();
        // Descends through first children until it reaches the ListView of menu entries.
        while (!(v instanceof ListView)) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        ListView list = (ListView) v;
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                // Passes a null view and id 0; the list's item click listener receives this
                // position.
                list.performItemClick(null, i, 0);
                idle();
                return true;
            }
        }
        return false;
    }
}
