/*
 * Drives in-app buying against the test billing service bound before each test; a purchase exists
 * there only after recordPurchaseForTest. Each test records a purchase and lets the app buy,
 * restore or consume it. It then checks the credits added to rmg_msg or rmg_cnt, the ads_removed
 * flag, and that the purchase was consumed so owned() comes back empty. The cases cover the offer
 * dialog, crediting when billing connects at launch, and the consume tasks run directly, including
 * a repeated consume.
 */
package com.talrevia.apps.chatsim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayBillingService;
import com.talrevia.apps.chatsim.util.NetUtil.BillingAsyncTask;
import com.talrevia.apps.chatsim.util.NetUtil.ConsumeAsyncTask;
import com.talrevia.apps.chatsim.util.NetUtil.ConsumePendingAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import launcher.Launcher;

import static com.talrevia.apps.chatsim.Host.*;
import static com.talrevia.apps.chatsim.util.NetUtil.BillingAsyncTask.MORE_CONTACTS;
import static com.talrevia.apps.chatsim.util.NetUtil.BillingAsyncTask.MORE_MESSAGES;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTest {

    /**
     * Billing interface for the test's own queries; the service keeps purchases in static state,
     * so this sees the same list the app sees.
     */
    private IInAppBillingService play;

    @Before
    public void playStore() {
        install();
        // Binds the service directly; asInterface gives back the local object, so each call runs
        // on this thread.
        play = IInAppBillingService.Stub.asInterface(Robolectric.setupService(PlayBillingService.class).onBind(null));
    }

    private List<String> owned() throws Exception {
        // API version 3, type inapp and no continuation token: every purchase recorded and not yet
        // consumed, as JSON strings.
        return play.getPurchases(3, app().getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void offerShowsPriceAndBuyingCreditsMessagesAndRemovesAds() throws Exception {
        MessageActivity chat = openChat();
        menu(chat, R.id.action_messages_get);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.iap_messagepack), text(offer, R.id.purchase_details_name));
        // The test billing service quotes 0,99 € for any product, so this checks that the price
        // shown comes from the SKU details.
        assertEquals("0,99 \u20ac", text(offer, R.id.purchase_details_price));

        // Recorded before the click because the service gives a buy intent only for a product with
        // a recorded purchase; otherwise it answers code 1 and no sender is started.
        PlayBillingService.recordPurchaseForTest(MORE_MESSAGES, "order-1", "token-1");
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The app must have launched the buy intent sender under PURCHASE_CODE, the code the
        // result below is delivered with.
        assertEquals(BillingAsyncTask.PURCHASE_CODE, shadowOf(chat).getLastIntentSenderRequest().requestCode);
        // Builds the result Play sends after paying: response code 0 and the JSON of the only
        // owned purchase, token-1.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", owned().get(0));
        shadowOf(chat).callOnActivityResult(BillingAsyncTask.PURCHASE_CODE, Activity.RESULT_OK, paid);
        idle();

        // The first start gives 25 and the message pack adds 200, so 225.
        assertEquals(25 + 200, settings().getInt("rmg_msg", 0));
        assertTrue(settings().getBoolean("ads_removed", false));
        // Consuming token-1 removed it from the service.
        assertTrue(owned().isEmpty());
        assertEquals(app().getString(R.string.iap_purchased_messages_txt),
                text(ShadowAlertDialog.getLatestAlertDialog(), R.id.purchased_tv));
    }

    @Test
    public void unconsumedPurchaseCreditedWhenBillingConnects() throws Exception {
        // Owned and unconsumed before the app starts, so only the check made when billing connects
        // can credit it.
        PlayBillingService.recordPurchaseForTest(MORE_CONTACTS, "order-2", "token-2");
        Launcher.launch();
        // 7 from the first start plus 20 from the contact pack.
        assertEquals(7 + 20, settings().getInt("rmg_cnt", 0));
        assertTrue(settings().getBoolean("ads_removed", false));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void consumeTasksCreditWhatPlayConsumes() throws Exception {
        // A plain activity is enough to run the tasks without the app's screens.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PlayBillingService.recordPurchaseForTest(MORE_CONTACTS, "order-3", "token-3");
        new ConsumeAsyncTask(a, play, MORE_CONTACTS, "order-3").execute("token-3");
        idle();
        // With no first start, rmg_cnt begins at 0 here and the contact pack makes it 20.
        assertEquals(20, settings().getInt("rmg_cnt", 0));
        assertTrue(settings().getBoolean("order_order-3", false));
        assertTrue(settings().getBoolean("ads_removed", false));
        // Same token and order again: the service now answers 8 for the unknown token, and the
        // count must stay 20, so one purchase is credited once.
        new ConsumeAsyncTask(a, play, MORE_CONTACTS, "order-3").execute("token-3");
        idle();
        assertEquals(20, settings().getInt("rmg_cnt", 0));

        PlayBillingService.recordPurchaseForTest(MORE_MESSAGES, "order-4", "token-4");
        PlayBillingService.recordPurchaseForTest(MORE_CONTACTS, "order-5", "token-5");
        // Consumes whatever is still owned: order-4 takes rmg_msg from 0 to 200 and order-5 takes
        // rmg_cnt from 20 to 40.
        new ConsumePendingAsyncTask(a, play).execute();
        idle();
        assertEquals(200, settings().getInt("rmg_msg", 0));
        assertEquals(40, settings().getInt("rmg_cnt", 0));
        assertTrue(settings().getBoolean("order_order-5", false));
        assertTrue(owned().isEmpty());
    }
}
