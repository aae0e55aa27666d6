/*
 * Checks the rating prompt and the app's own ad dialog. The prompt state lives in its own
 * preferences file. There a launch_count and date_firstlaunch must reach seven launches and two
 * days, and a dontshowagain flag is set or left by the rating answers. The ad tests serve an ad
 * server answer of type image, video or none. They check what the dialog shows and how
 * show_remove_ads follows the answer's show_remove_ads field.
 */
package com.talrevia.apps.chatsim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevia.apps.chatsim.view.TextureVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;

import static com.talrevia.apps.chatsim.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RatingAndAdTest extends AppTest {

    /**
     * Two days in milliseconds: 2*24*60*60*1000 = 172,800,000.
     */
    private static final long DAYS_2 = 2 * 24 * 60 * 60 * 1000L;

    /**
     * True only when the latest dialog is showing the do-you-like title; it is then dismissed, so
     * a later call cannot count the same prompt twice.
     */
    private static boolean prompted() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        boolean asked = d != null && d.isShowing()
                && app().getString(R.string.rate_do_you_like).equals(shadowOf(d).getTitle().toString());
        if (asked) {
            d.dismiss();
        }
        return asked;
    }

    private static SharedPreferences rating() {
        // Rating state is kept apart from settings(), in this preferences file opened in private
        // mode.
        return app().getSharedPreferences("com.talrevia.apps.chatsim.conversationId", 0);
    }

    @Test
    public void chatAsksToRateFromSeventhLaunchTwoDaysOnAndNoNeverAsksAgain() throws Exception {
        install();
        MessageActivity chat = openChat();
        assertFalse(prompted());
        // Opening the chat stored the first launch time; moving it two days back satisfies the
        // time rule, leaving only the launch count to hold the prompt back.
        long first = rating().getLong("date_firstlaunch", 0);
        rating().edit().putLong("date_firstlaunch", first - DAYS_2).commit(); // two days pass
        // Five more opens are launches 2 to 6, each short of the seven needed.
        for (int launch = 2; launch < 7; launch++) {
            reopen(chat.getIntent());
            assertFalse(prompted());
        }
        // Seventh launch: both thresholds are met, so the prompt shows.
        reopen(chat.getIntent());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Answering no must stop all later prompts, which the next launch checks.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        reopen(chat.getIntent());
        assertFalse(prompted());
    }

    @Test
    public void ratingThresholdsAndAnswers() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Count 5 and first launch exactly two days ago: the next call counts 6 and stays quiet,
        // the one after counts 7 and prompts.
        rating().edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - DAYS_2).commit();
        AppRater.appLaunched(a);
        assertFalse(prompted());
        AppRater.appLaunched(a);
        assertTrue(prompted());
        // First launch one minute short of two days, so even with the count past 7 no prompt
        // shows.
        rating().edit().putLong("date_firstlaunch", System.currentTimeMillis() - DAYS_2 + 60000).commit();
        AppRater.appLaunched(a);
        assertFalse(prompted());

        // A first launch 1 ms after the epoch is long past, so only dontshowagain decides each
        // round.
        rating().edit().putLong("date_firstlaunch", 1).commit();
        int[] answers = {R.id.rate_later_btn, R.id.rate_ok_btn, R.id.rate_no_btn, R.id.rate_ok_btn};
        for (int i = 0; i < answers.length; i++) {
            int answer = answers[i];
            shadowOf((Application) app()).checkActivities(i == 3); // at last no store app to open the link
            // Cleared each round so every answer starts from a shown prompt.
            rating().edit().putBoolean("dontshowagain", false).commit();
            AppRater.appLaunched(a);
            // Yes to the do-you-like question leads to the rating dialog checked next.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app().getString(R.string.rate_app_title), shadowOf(rate).getTitle().toString());
            // Taken before the click, so the later answer can be shown to restart the date at or
            // after this time.
            long now = System.currentTimeMillis();
            rate.findViewById(answer).performClick();
            idle();
            assertFalse(rate.isShowing());
            // Any answer but later ends the prompts for good.
            assertEquals(answer != R.id.rate_later_btn, rating().getBoolean("dontshowagain", false));
            if (answer == R.id.rate_later_btn) {
                assertTrue(rating().getLong("date_firstlaunch", 0) >= now);
                // The restarted date is under two days old, so this launch stays quiet.
                AppRater.appLaunched(a);
                assertFalse(prompted());
            }
        }
        // An ok answer opened the store page for this package through a market link.
        assertEquals("market://details?id=com.talrevia.apps.chatsim",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    private static String ad(String type, String mediaUrl, String showRemoveAds) {
        // Fixed title and button texts, with type, media_url and show_remove_ads chosen by the
        // caller; fail_safe_img stays empty.
        return "{\"status\":\"ok\",\"title_text\":\"Play Quest\",\"click_url\":\"https://adserver.example/go\","
                + "\"button_text\":\"Install\",\"media_url\":\"" + mediaUrl + "\",\"fail_safe_img\":\"\","
                + "\"type\":\"" + type + "\",\"show_remove_ads\":\"" + showRemoveAds + "\"}";
    }

    /** The ad dialog open over the chat, after checking its texts; closed with its close button. */
    private static View closeAd() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Play Quest", ((TextView) d.findViewById(R.id.custom_ad_title)).getText().toString());
        assertEquals("Install", ((TextView) d.findViewById(R.id.custom_ad_button)).getText().toString());
        // The root view is kept so callers can inspect the ad's views after the dialog is gone.
        View content = d.findViewById(R.id.custom_ad_image).getRootView();
        d.findViewById(R.id.custom_ad_close).performClick();
        idle();
        assertFalse(d.isShowing());
        return content;
    }

    @Test
    public void adServerAnswerBecomesImageAdAndNoAnswerNoAd() throws Exception {
        install();
        MessageActivity chat = openChat();
        // Nothing is served for AD yet, so the first open shows no ad dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG is served at the media URL before the ad answer, so the image ad has a
        // picture to load.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        serve("adserver.example/ad.png", png.toByteArray());
        serve(AD, ad("image", "https://adserver.example/ad.png", "x"));
        reopen(chat.getIntent());
        ImageView image = (ImageView) closeAd().findViewById(R.id.custom_ad_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // A drawable means the served PNG was downloaded and decoded into the view.
        assertNotNull(image.getDrawable());
    }

    @Test
    public void videoAdPlays() throws Exception {
        install();
        String video = "https://adserver.example/ad.mp4";
        // Tells the media player shadow that the URL holds 5000 ms of media with no preparation
        // delay, so the video view can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(video)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        serve(AD, ad("video", video, "x"));
        openChat();
        TextureVideoView player = (TextureVideoView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_ad_video);
        assertEquals(View.VISIBLE, player.getVisibility());
        // Fully opaque and playing while the ad shows.
        assertEquals(1.0f, player.getAlpha(), 0);
        assertTrue(player.isPlaying());
        closeAd();
        // Closing the ad stops the video.
        assertFalse(player.isPlaying());
    }

    @Test
    public void removeAdsFlagRules() {
        install();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] steps = { // ads_removed, permanent_hide_remove_ads, show_remove_ads before, answer, after
            {"false", "false", "false", "true", "true"},
            {"false", "false", "true", "maybe", "true"},
            {"false", "false", "true", "false", "false"},
            {"true", "false", "false", "true", "false"},
            {"true", "false", "true", "false", "true"},
            {"false", "true", "false", "true", "false"}};
        // The rows show the rule: with ads_removed or permanent_hide_remove_ads set,
        // show_remove_ads keeps its value; otherwise true or false in the answer sets it, and any
        // other text, such as maybe, leaves it.
        for (String[] s : steps) {
            settings().edit().putBoolean("ads_removed", Boolean.parseBoolean(s[0]))
                    .putBoolean("permanent_hide_remove_ads", Boolean.parseBoolean(s[1]))
                    .putBoolean("show_remove_ads", Boolean.parseBoolean(s[2])).commit();
            // Type none keeps media loading out of the run, leaving only the flag handling.
            serve(AD, ad("none", "", s[3]));
            new CustomAdFragment.CustomAdAsyncTask(a).execute();
            idle();
            // The row joined by commas names the failing step.
            assertEquals(String.join(",", s), Boolean.parseBoolean(s[4]), settings().getBoolean("show_remove_ads", false));
        }
    }
}
