package com.talrevia.apps.chatsim;

import org.junit.Test;

import launcher.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTest {

    @Test
    public void startShowsEmptyListDisclaimerAndVersionCredits() throws Exception {
        String screen = Launcher.screen(Launcher.launch());
        assertTrue(screen, screen.contains(app().getString(R.string.disclaimer)));
        assertTrue(screen, screen.contains(app().getString(R.string.conversations2)));
        assertEquals(25, settings().getInt("rmg_msg", 0));
        assertEquals(7, settings().getInt("rmg_cnt", 0));
    }
}
