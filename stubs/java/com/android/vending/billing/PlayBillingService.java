// Stand-in for the Play Store's side of in-app billing: it answers unpaid. Every product asked for has
// details and a price, nothing is owned and a buy never pays (no buy intent, code 1 "user cancelled").
// Only a test's own call to recordPurchaseForTest makes a purchase: that one then gets its buy intent
// and stays owned until consumed. One Play Store per process, so the state is static.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends Service {

    // purchase token -> {sku, orderId, developerPayload}
    private static final Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();

    /** For tests only: the test's user has paid for sku; the purchase is owned until consumed. */
    public static void recordPurchaseForTest(String sku, String orderId, String token) {
        synchronized (purchases) {
            purchases.put(token, new String[] {sku, orderId, ""});
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":\"0,99 \u20ac\""
                            + ",\"title\":" + JSONObject.quote(sku) + ",\"description\":\"\"}");
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("DETAILS_LIST", details);
                return b;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle b = new Bundle();
                synchronized (purchases) {
                    for (String[] p : purchases.values()) {
                        if (p[0].equals(sku)) {
                            p[2] = developerPayload;
                            b.putInt("RESPONSE_CODE", 0);
                            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0,
                                    new Intent(), PendingIntent.FLAG_IMMUTABLE));
                            return b;
                        }
                    }
                }
                b.putInt("RESPONSE_CODE", 1);
                return b;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> data = new ArrayList<String>();
                synchronized (purchases) {
                    for (Map.Entry<String, String[]> e : purchases.entrySet()) {
                        String[] p = e.getValue();
                        data.add("{\"orderId\":" + JSONObject.quote(p[1]) + ",\"packageName\":" + JSONObject.quote(packageName)
                                + ",\"productId\":" + JSONObject.quote(p[0]) + ",\"purchaseState\":0"
                                + ",\"developerPayload\":" + JSONObject.quote(p[2])
                                + ",\"purchaseToken\":" + JSONObject.quote(e.getKey()) + "}");
                    }
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                return b;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (purchases) {
                    return purchases.remove(purchaseToken) != null ? 0 : 8;
                }
            }
        };
    }
}
