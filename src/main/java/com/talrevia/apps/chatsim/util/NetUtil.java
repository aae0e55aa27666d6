/*
 * Provides an HTTP POST helper and AsyncTask classes that drive in-app billing through
 * IInAppBillingService at API version 3. BillingAsyncTask checks a single product id and fetches
 * its price off the main thread. It then shows a dialog whose purchase button starts
 * PurchaseAsyncTask, which launches the buy flow under PURCHASE_CODE. ConsumeAsyncTask and
 * ConsumePendingAsyncTask consume purchases and credit them in the "com.talrevia.apps.chatsim"
 * preferences under rmg_msg, rmg_cnt, order_<orderId> and ads_removed. BillingAsyncTask reads
 * rmg_msg and rmg_cnt to show the remaining counts.
 */
package com.talrevia.apps.chatsim.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.talrevia.apps.chatsim.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {

	/**
	 * Sends a POST with no body and joins the response lines with no separator, so a body of
	 * "a\nb" returns "ab". A non-200 status or an IOException is only logged, and the result is
	 * then an empty string rather than null.
	 */
	public static String request(String urlString) {
        // The buffer stays empty unless a 200 response is read, which gives the empty-string
        // result on every failure path.
        StringBuffer chain = new StringBuffer("");
        try {
            URL url = new URL(urlString); 
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.connect();
            // Any status other than 200 skips reading the body, so the caller cannot tell an error
            // status from an empty reply.
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = rd.readLine()) != null) {
                    chain.append(line);
                }
                rd.close();
            } else {
        		Log.e(NetUtil.class.getSimpleName(), "Error processing ad request: Response code was " + connection.getResponseCode());
            }
            connection.disconnect();
        } catch (IOException e) {
    		Log.e(NetUtil.class.getSimpleName(), "Error processing ad request: " + e.getMessage());
        }
        return chain.toString();
	}

	/**
	 * Asks the billing service for a buy intent for one SKU in the background, then launches it on
	 * the UI thread.
	 */
	private static class PurchaseAsyncTask extends AsyncTask<String, Boolean, Boolean> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the UI thread.
		 */
		private PendingIntent pIntent;
		private Activity context;
		private IInAppBillingService mService;

		public PurchaseAsyncTask(Activity context, IInAppBillingService mService) {
			this.mService = mService;
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... sku) {
			Boolean success = false;
			// Needs at least one argument; any arguments after the first are ignored.
			String _sku = sku[0];
			try {
				// Asks for an "inapp" item with DPL passed as the developer payload argument.
				Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), _sku, "inapp", BillingAsyncTask.DPL);
				// Success depends only on whether the bundle holds a BUY_INTENT PendingIntent; the
				// bundle's response code is not examined.
				pIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				if (pIntent != null) {
					success = true;
				}
			} catch (RemoteException re) {
				Log.e(PurchaseAsyncTask.class.getSimpleName(), "Error in remote query: " + re.getMessage());
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// Starts the Play purchase screen; its result comes back to this activity's
					// onActivityResult with request code PURCHASE_CODE.
					context.startIntentSenderForResult(pIntent.getIntentSender(),
							BillingAsyncTask.PURCHASE_CODE, new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException sie) {
					Log.e(PurchaseAsyncTask.class.getSimpleName(), "Error sending purchase intent: " + sie.getMessage());
				}
			} else {
				Log.e(PurchaseAsyncTask.class.getSimpleName(), "Didn't process the bundle...");
			}
		}
	}	

	/**
	 * Queries the Google Play Billing service for product details and displays purchase options.
	 */
	public static class BillingAsyncTask extends AsyncTask<String, Boolean, Boolean> {

		/**
		 * Request code used to match the purchase flow's result in the activity.
		 */
		public final static int PURCHASE_CODE = 10594;
		/**
		 * MORE_MESSAGES and MORE_CONTACTS are the only product ids doInBackground accepts; every
		 * other id is rejected before any service call.
		 */
		public final static String MORE_MESSAGES = "chatsim_add_messages_200";
		public final static String MORE_CONTACTS = "contact_pack_20";
		public final static String DPL = "VGliMmRyYWguMTAwLUNoYXRzaW0=";
		private final static String TAG = "BillingTask";	
		private Activity context;
		private BillingMode mode;
		private IInAppBillingService mService;
		/**
		 * Set in doInBackground and read later by onPostExecute and by the purchase button's
		 * listener.
		 */
		private String currentItem = null;
		/**
		 * Stays null when no returned detail matches either product id.
		 */
		private String itemPrice;

		public BillingAsyncTask(Activity context, BillingMode mode, IInAppBillingService mService) {
			this.mode = mode;
			this.mService = mService;
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... code) {
			Boolean success = false;
			Log.i(TAG, "Starting billing request with mode: " + mode);
			// Exactly one product id is required; null, empty or longer argument arrays return
			// false, and onPostExecute then shows the error toast.
			if (code == null || code.length != 1) {
				Log.i(TAG, "[#] Only one product allowed.");
				return false;
			}
			if (!MORE_MESSAGES.equals(code[0]) && !MORE_CONTACTS.equals(code[0])) {
				Log.i(TAG, "[#] Invalid product: " + code[0]);
				return false;
			}
			currentItem = code[0];
			// Only REQUEST mode queries prices. In BUY mode success stays false, so onPostExecute
			// shows the error toast.
			if (mode == BillingMode.REQUEST) {
				// After validation the list always holds exactly currentItem.
				ArrayList<String> skuList = new ArrayList<String>();
				if (currentItem.equals(MORE_MESSAGES)) {
					skuList.add(MORE_MESSAGES);
				} else if (currentItem.equals(MORE_CONTACTS)) {
					skuList.add(MORE_CONTACTS);
				}
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				try {
					Bundle skuDetail = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
					int response = skuDetail.getInt("RESPONSE_CODE");
					// A response code of 0 means the query succeeded; any other code is logged and
					// the result stays false.
					if (response == 0) {
						ArrayList<String> responseList = skuDetail.getStringArrayList("DETAILS_LIST");
						if (responseList == null || responseList.size() == 0) {
							Log.i(TAG, "[#] Response list is empty.");
						} else {
							// Success becomes true after any entry parses, even one matching
							// neither id, and itemPrice keeps the price from the last matching
							// entry. A JSONException aborts the loop, so a malformed first entry
							// leaves the result false.
							for (String thisResponse : responseList) {
								Log.i(TAG, "[#] Sku: " + thisResponse);
								JSONObject object = new JSONObject(thisResponse);
								String sku = object.getString("productId");
								String price = object.getString("price");
								if (sku.equals(MORE_MESSAGES)) {
									this.itemPrice = price;
									Log.i(TAG, "More messages - Price is: " + price);
								} else if (sku.equals(MORE_CONTACTS)) {
									Log.i(TAG, "More contacts - Price is: " + price);
									this.itemPrice = price;
								}
								success = true;
							}
						}
					} else {
						Log.e(TAG, "[#] Billing error: Code=" + response);
					}
				} catch (RemoteException re) {
					Log.e(TAG, "Error in remote query: " + re.getMessage());
				} catch (JSONException je) {
					Log.e(TAG, "Error parsing JSON response: " + je.getMessage());
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread once the price lookup has finished.
			if (result) {
				// Let's display the in-app billing information
				
				View pView = context.getLayoutInflater().inflate(R.layout.purchase, null);
				AlertDialog dialog = new AlertDialog.Builder(context).create();
				// On API 10 and lower, the dialog's background must be inverted to suit the dark
				// layout.
				if (android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
					// has to be said explicitly that the layout is dark:
					dialog.setInverseBackgroundForced(true);
				}
				TextView purchaseTV = (TextView)pView.findViewById(R.id.purchase_tv);
				TextView purchaseName = (TextView)pView.findViewById(R.id.purchase_details_name);
				TextView purchasePrice = (TextView)pView.findViewById(R.id.purchase_details_price);
				ImageView product_pic = (ImageView)pView.findViewById(R.id.product_pic);
				SharedPreferences settings = context.getApplicationContext()
						.getSharedPreferences("com.talrevia.apps.chatsim", 0);
				// Both counts default to 0 when no purchase has been credited yet.
				int rmgMsg = settings.getInt("rmg_msg", 0);
				int rmgCnt = settings.getInt("rmg_cnt", 0);
				if (currentItem.equals(MORE_MESSAGES)) {
					// The getDrawable overload that takes a theme exists only from API 21, so
					// older devices use the deprecated one-argument form.
					if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
						product_pic.setImageDrawable(context.getResources().getDrawable(R.drawable.more_messages, null));
					} else {
						product_pic.setImageDrawable(context.getResources().getDrawable(R.drawable.more_messages));
					}
					purchaseTV.setText(context.getString(R.string.iap_purchase_messages_txt)
							+ "\n\n" 
							+ context.getString(R.string.iap_rmg_msg)
							+ " " 
							+ rmgMsg);
					purchaseName.setText(context.getString(R.string.iap_messagepack));
				} else if (currentItem.equals(MORE_CONTACTS)) {
					if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
						product_pic.setImageDrawable(context.getResources().getDrawable(R.drawable.more_contacts, null));
					} else {
						product_pic.setImageDrawable(context.getResources().getDrawable(R.drawable.more_contacts));
					}
					purchaseTV.setText(context.getString(R.string.iap_purchase_contacts_txt)
							+ "\n\n" 
							+ context.getString(R.string.iap_rmg_cnt)
							+ " " 
							+ rmgCnt);
					purchaseName.setText(context.getString(R.string.iap_contactpack));
				}
				purchasePrice.setText(itemPrice);
				dialog.setTitle(context.getString(R.string.iap_purchase_messages));
				dialog.setView(pView);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.iap_purchase),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// The purchase button reuses this task's activity and service and buys the
						// product whose price was shown.
						final PurchaseAsyncTask t = new PurchaseAsyncTask(context, mService);
						t.execute(BillingAsyncTask.this.currentItem);
						dialogInterface.dismiss();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.iap_nopurchase),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.iap_purchase_alternative),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// The neutral button opens a store listing through a market: URI instead
						// of buying in the app.
						if (context != null) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id=com.example.alternative")
									));
						}
						dialogInterface.dismiss();
					}
				});
				dialog.setIcon(R.drawable.more_messages);
				dialog.show();			
			} else {
				Toast.makeText(context, "INTERNET ERROR", Toast.LENGTH_LONG).show();
			}
		}


		/**
		 * REQUEST fetches the price and shows the purchase dialog; BUY makes doInBackground return
		 * false.
		 */
		public enum BillingMode {
			REQUEST, BUY
		}
	}
	
	/**
	 * Consumes one purchase token in the background. On success it credits the product, records
	 * the order and shows a confirmation dialog.
	 */
	public static class ConsumeAsyncTask extends AsyncTask<String, Boolean, Boolean> {

		private Activity context;
		private IInAppBillingService mService;
		private String currentItem;
		/**
		 * Used only as the suffix of the order_ flag key.
		 */
		private String orderId;
		
		public ConsumeAsyncTask(Activity context, IInAppBillingService mService, String currentItem, String orderId) {
			this.mService = mService;
			this.context = context;
			this.currentItem = currentItem;
			this.orderId = orderId;
		}

		@Override
		protected Boolean doInBackground(String... token) {
			Boolean success = false;
			// Needs the purchase token as its first argument.
			String _token = token[0];
			try {
				// A result of 0 means the purchase was consumed; any other code leaves the result
				// false, and nothing is credited.
				int response = mService.consumePurchase(3, context.getPackageName(), _token);
				if (response == 0) {
					success = true;
				}
			} catch (RemoteException re) {
				Log.e(PurchaseAsyncTask.class.getSimpleName(), "Error in remote query: " + re.getMessage());
			}
				return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				SharedPreferences settings = context.getApplicationContext()
						.getSharedPreferences("com.talrevia.apps.chatsim", 0);
				SharedPreferences.Editor ed = settings.edit();
				// Edits stay in the editor until the single commit below, so the order flag, the
				// credit and ads_removed are written together.
				ed.putBoolean("order_"+orderId, true);
				//let's show the purchase details + add info view			
				View pView = context.getLayoutInflater().inflate(R.layout.purchase, null);
				AlertDialog dialog = new AlertDialog.Builder(context).create();
				if (android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
					// has to be said explicitly that the layout is dark:
					dialog.setInverseBackgroundForced(true);
				}
				TextView purchasedTV = (TextView)pView.findViewById(R.id.purchased_tv);
				ImageView product_pic = (ImageView)pView.findViewById(R.id.product_pic);
				if (currentItem.equals(BillingAsyncTask.MORE_MESSAGES)) {
					if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
						product_pic.setImageDrawable(context.getResources().getDrawable(R.drawable.more_messages, null));
					} else {
						product_pic.setImageDrawable(context.getResources().getDrawable(R.drawable.more_messages));
					}
					// Each message pack adds 200, so 15 remaining messages become 215.
					ed.putInt("rmg_msg", settings.getInt("rmg_msg", 0) + 200);
					purchasedTV.setText(context.getString(R.string.iap_purchased_messages_txt));
				} else if (currentItem.equals(BillingAsyncTask.MORE_CONTACTS)) {
					if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
						product_pic.setImageDrawable(context.getResources().getDrawable(R.drawable.more_contacts, null));
					} else {
						product_pic.setImageDrawable(context.getResources().getDrawable(R.drawable.more_contacts));
					}
					// Each contact pack adds 20 to the stored contact count.
					ed.putInt("rmg_cnt", settings.getInt("rmg_cnt", 0) + 20);
					purchasedTV.setText(context.getString(R.string.iap_purchased_contacts_txt));
				}
				// Any successful consumption sets ads_removed, whichever product it was.
				ed.putBoolean("ads_removed", true);
				// commit writes synchronously, here on the UI thread.
				ed.commit();
				dialog.setTitle(context.getString(R.string.iap_purchase_messages));
				dialog.setView(pView);
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				
				dialog.setIcon(R.drawable.more_messages);
				dialog.show();
			} else {
				// On failure nothing is credited and no dialog is shown.
				Log.e(PurchaseAsyncTask.class.getSimpleName(), "Didn't process the bundle...");
			}
		}
		
	}
	
	/*
	 * Looks for owned purchases that were not consumed yet, credits them and consumes them.
	 */
	public static class ConsumePendingAsyncTask extends AsyncTask<Void, Void, Void> {

		private Activity context;
		private IInAppBillingService mService;
		
		public ConsumePendingAsyncTask(Activity context, IInAppBillingService mService) {
			this.mService = mService;
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... v) {
			// Preferences are read and edited on the background thread here.
			SharedPreferences settings = context.getApplicationContext()
					.getSharedPreferences("com.talrevia.apps.chatsim", 0);
			SharedPreferences.Editor ed = settings.edit();
			try {
				// The continuation token is null, so only the first page of owned items is read.
				Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						if (null != purchaseData) {
							JSONObject jo = new JSONObject(purchaseData);
							String token = jo.getString("purchaseToken");
							String orderId = jo.getString("orderId");
							String sku = jo.getString("productId");
							// Each purchase is credited and committed before consumePurchase is
							// called, and the consume result below is only logged.
							ed.putBoolean("order_"+orderId, true);
							if (BillingAsyncTask.MORE_MESSAGES.equals(sku)) {
								// Because the editor is committed inside the loop, the next read
								// sees the updated count. Two pending message packs starting at 0
								// give 200 and then 400.
								int rmgMsg = settings.getInt("rmg_msg", 0);
								ed.putInt("rmg_msg", rmgMsg + 200);
							} else if (BillingAsyncTask.MORE_CONTACTS.equals(sku)) {
								ed.putInt("rmg_cnt", settings.getInt("rmg_cnt", 0) + 20);
							}
							ed.putBoolean("ads_removed", true);
							ed.commit();
							int responseConsume = mService.consumePurchase(3, context.getPackageName(), token);
							Log.i(ConsumePendingAsyncTask.class.getSimpleName(), "Consume pending token " + token + "; result=" + responseConsume);
						}
					}
				}
			} catch (RemoteException re) {
				Log.e(PurchaseAsyncTask.class.getSimpleName(), "Error in remote query: " + re.getMessage());
			} catch (JSONException je) {
				// A parse error ends the loop, so any later purchases in the list are left
				// unprocessed.
				Log.e(PurchaseAsyncTask.class.getSimpleName(), "Error parsing JSON: " + je.getMessage());
			}
			return null;
		}

		/**
		 * Nothing is done on the UI thread afterwards, since all crediting happens in
		 * doInBackground.
		 */
		@Override
		protected void onPostExecute(Void v) {
		}
	}
}
