/*
 * Starts the app from its launcher entry and checks the first screen. The screen must show the
 * no-contacts text, the disclaimer and the conversations string, and a first start must leave
 * rmg_msg at 25 and rmg_cnt at 7.
 */
package com.talrevia.apps.chatsim;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

import launcher.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTest {

    @Test
    public void startShowsEmptyListDisclaimerAndVersionCredits() throws Exception {
        Activity a = Launcher.launch();
        String screen = Launcher.screen(a);
        assertTrue(screen, screen.contains(((TextView) a.findViewById(R.id.activity_main_no_contacts_found)).getText()));
        assertTrue(screen, screen.contains(app().getString(R.string.disclaimer)));
        assertTrue(screen, screen.contains(app().getString(R.string.conversations2)));
        assertEquals(25, settings().getInt("rmg_msg", 0));
        assertEquals(7, settings().getInt("rmg_cnt", 0));
    }
}
