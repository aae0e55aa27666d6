/*
 * Checks the remove-ads code dialog reached from the chat menu. The menu item appears only once an
 * ad server answer has set show_remove_ads. A code that is too short is refused on the field and
 * not counted. With no code server answering, each other code is refused and counted in
 * remove_ads_fail_cnt, until the eleventh refusal sets permanent_hide_remove_ads and the item
 * goes.
 */
package com.talrevia.apps.chatsim;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.talrevia.apps.chatsim.Host.*;
import static org.junit.Assert.*;

public class RemoveAdsTest extends AppTest {

    /** Opens the remove-ads dialog from the chat menu, types the code and sends it; null if the menu lacks the item. */
    private static AlertDialog sendCode(MessageActivity chat, String code) {
        if (!menu(chat, R.id.action_remove_ads)) {
            return null;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.remove_ads_code_et)).setText(code);
        dialog.findViewById(R.id.remove_ads_send_btn).performClick();
        idle();
        return dialog;
    }

    @Test
    public void shortCodeRefusedOnFieldOthersRefusedWithoutServerAndOfferHiddenForGood() throws Exception {
        install();
        MessageActivity chat = openChat();
        // Before any ad answer the menu lacks the item, so no dialog opens.
        assertNull(sendCode(chat, "abcde"));
        serve(AD, "{\"status\":\"ok\",\"title_text\":\"T\",\"click_url\":\"https://a.example/\",\"button_text\":\"B\","
                + "\"media_url\":\"\",\"fail_safe_img\":\"\",\"type\":\"none\",\"show_remove_ads\":\"true\"}");
        // Reopening runs the ad request, whose show_remove_ads of true brings the item into the
        // menu.
        chat = reopen(chat.getIntent());
        // Four letters inside spaces count as too short: refused on the field and not counted as a
        // failure.
        EditText field = (EditText) sendCode(chat, " abcd ").findViewById(R.id.remove_ads_code_et);
        assertEquals(app().getString(R.string.code_must_be_long), field.getError().toString());
        assertEquals(0, settings().getInt("remove_ads_fail_cnt", 0));

        // the code server can't be had: each code is refused and counted; the refusal that finds 10 counted (the 11th) hides the offer
        for (int i = 1; i <= 11; i++) {
            AlertDialog dialog = sendCode(chat, "code" + i);
            TextView result = (TextView) dialog.findViewById(R.id.remove_ads_result);
            assertEquals(View.VISIBLE, result.getVisibility());
            assertEquals(app().getString(R.string.code_ko), result.getText().toString());
            assertEquals(i, settings().getInt("remove_ads_fail_cnt", 0));
            assertEquals(i == 11, settings().getBoolean("permanent_hide_remove_ads", false));
            // Closes the result dialog before the next code is sent from the menu.
            dialog.findViewById(R.id.remove_ads_finish_btn).performClick();
        }
        assertFalse(settings().getBoolean("ads_removed", false));
        // Once hidden for good, the menu no longer offers the item.
        assertNull(sendCode(chat, "code12"));
    }
}
