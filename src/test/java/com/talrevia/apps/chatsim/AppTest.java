package com.talrevia.apps.chatsim;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.billing.PlayBillingService;
import com.talrevia.apps.chatsim.db.DatabaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import launcher.Launcher;

/** Each test runs on a new device: an empty database, no settings, the Play Store present. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void newDevice() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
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
        return app().getSharedPreferences("com.talrevia.apps.chatsim", 0);
    }

    protected static DatabaseHelper db() {
        return DatabaseHelper.getHelper(app());
    }
}
