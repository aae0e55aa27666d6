/*
 * Fetches an ad description from a server in the background and shows it as a dialog with either a
 * stored image or a streamed video. CustomAdAsyncTask requests the ad JSON, updates the remove-ads
 * preference, prepares the media and stores a ready fragment in the static adFragment field.
 * Callers poll isLoaded and then take that fragment from getAdFragment. When the dialog is built,
 * video playback falls back to a downloaded still image through FailSafeAdAsyncTask if it fails.
 * onDestroy frees the video, restores sensor rotation and clears the shared fragment.
 */
package com.talrevia.apps.chatsim;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrevia.apps.chatsim.util.ImageUtils;
import com.talrevia.apps.chatsim.util.NetUtil;
import com.talrevia.apps.chatsim.view.TextureVideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class CustomAdFragment extends DialogFragment {
    /**
     * Shared by all instances and by the loader task. It is set when a loaded ad is built, read by
     * getAdFragment and cleared in onDestroy.
     */
    private static CustomAdFragment adFragment;
    /**
     * Becomes true as soon as any instance is created through newInstance, and isReady reports the
     * same value for every instance.
     */
    private static boolean ready = false;

    /**
     * The values travel in the arguments bundle so onCreateDialog can read them again. For images
     * mediaBg is a local file name; for videos it is the media URL.
     */
    public static CustomAdFragment newInstance(String adTitle, String clickUrl, String buttonText, String mediaBg, String failSafeBg, String type) {
        CustomAdFragment frag = new CustomAdFragment();
        Bundle args = new Bundle();
        args.putString("title", adTitle);
        args.putString("clickUrl", clickUrl);
        args.putString("buttonText", buttonText);
        args.putString("mediaBg", mediaBg);
        args.putString("failSafeBg", failSafeBg);
        args.putString("type", type);
        frag.setArguments(args);
        ready = true;
        return frag;
    }

    private ImageView adBg;
    private TextureVideoView videoView;
    private View videoViewPH, videoContPH;
    private Button clickBtn;
    private ImageButton closeBtn;
    private TextView titleText;
    private LinearLayout videoCont;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rotation is locked while the ad is shown; onDestroy switches it back to sensor-driven
        // orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        final String title = getArguments().getString("title");
        final String url = getArguments().getString("clickUrl");
        final String text = getArguments().getString("buttonText");
        final String type = getArguments().getString("type");
        String media = getArguments().getString("mediaBg");
        String failSafeImg = getArguments().getString("failSafeBg");

        final View v = getActivity().getLayoutInflater().inflate(R.layout.custom_ad, null);
        clickBtn = (Button) v.findViewById(R.id.custom_ad_button);
        closeBtn = (ImageButton) v.findViewById(R.id.custom_ad_close);
        titleText = (TextView) v.findViewById(R.id.custom_ad_title);
        adBg = (ImageView) v.findViewById(R.id.custom_ad_image);
        videoViewPH = v.findViewById(R.id.custom_ad_video);
        videoContPH = v.findViewById(R.id.custom_ad_video_cont);
        // The type must be "image" or "video", ignoring case. Any other value leaves both media
        // views as the layout defines them, and only the title, button and close button are set
        // up.
        if (type.equalsIgnoreCase("image")) {

            adBg.setVisibility(View.VISIBLE);
            videoViewPH.setVisibility(View.GONE);
            try { // media is only the name of the stored image file
                // CustomAdAsyncTask saved this bitmap to app-private storage. If reading it fails,
                // the IOException is dropped and the dialog still opens with title and button but
                // no image.
                InputStream in = getActivity().openFileInput(media);
                Bitmap bm = BitmapFactory.decodeStream(in);
                in.close();
                adBg.setImageBitmap(bm);
                adBg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    }
                });
                // Keeps the close button drawn above the media that was just made visible.
                closeBtn.bringToFront();
            } catch (IOException e) {

            }

        } else if (type.equalsIgnoreCase("video")) {
            // prepareVideo also hides the image view and shows the video view.
            prepareVideo(media, url, failSafeImg);
            closeBtn.bringToFront();
        }

        titleText.setText(title);
        clickBtn.setText(text);
        clickBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        // Makes the call-to-action button pulse between 20% and full opacity without end.
        Animation anim = new AlphaAnimation(0.2f, 1.0f);
        anim.setDuration(500); //You can manage the blinking time with this parameter
        anim.setStartOffset(50);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        clickBtn.startAnimation(anim);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops a running video on close; onDestroy then releases the player.
                CustomAdFragment.this.dismiss();
                if (videoView != null && videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
            }
        });

        // The theme wrapper styles the dialog. The window title is removed because the title text
        // is shown inside the layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));

        builder.setView(v);

        Dialog d = builder.create();
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    /**
     * setAlpha needs API level 11 (Honeycomb), hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void prepareVideo(String media, final String url, final String failSafeImg) {
        Log.i("Custom ad", "Preparing video...");
        Uri uri = Uri.parse(media);
        adBg.setVisibility(View.GONE);
        // The placeholders looked up in onCreateDialog are cast to their real types here, so that
        // lookup must have run first.
        videoCont = (LinearLayout) videoContPH;
        videoCont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            }
        });
        videoViewPH.setVisibility(View.VISIBLE);
        // The view stays nearly transparent until the player reports it is prepared. onPrepared
        // then makes it opaque and starts playback.
        videoViewPH.setAlpha(0.01f);
        videoView = (TextureVideoView) videoViewPH;
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i("Custom ad", "Starting video...");
                videoView.setAlpha(1.0f);
                videoView.start();
            }
        });
        // A playback error and a failed setVideoURI both lead to the same fallback: the fail-safe
        // image is downloaded and swapped in for the video.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("Custom ad", "Media Error");
                FailSafeAdAsyncTask fst = new FailSafeAdAsyncTask(url);
                fst.execute(failSafeImg);
                return false;
            }
        });
        try {
            videoView.setVideoURI(getActivity(), uri);
        } catch (IOException e) {
            Log.e("Custom ad", "IO Error");
            FailSafeAdAsyncTask fst = new FailSafeAdAsyncTask(url);
            fst.execute(failSafeImg);
        }
    }

    /**
     * Yields true only when a complete ad was built. An exception, an empty reply, a status other
     * than "ok" or an unknown type all yield false. Being a static nested class, it holds only the
     * activity passed in, not a fragment.
     */
    public static class CustomAdAsyncTask extends AsyncTask<Void, Boolean, Boolean> {
        private static final String TAG = "CustomAds";
        private boolean customAdLoaded = false;
        private Activity activity;

        public CustomAdAsyncTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... ignore) {
            PackageManager manager = activity.getPackageManager();
            // "N/A" is sent when the package info cannot be read.
            String version = "N/A";
            try {
                PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                //should never happen
            }
            // The query carries the SDK level, the device model and the app version name.
            Uri uri = new Uri.Builder().scheme("https").authority("adserver.example").path("/games/ads/getad").
                    appendQueryParameter("android_version", Build.VERSION.SDK_INT + "").
                    appendQueryParameter("device_name", Build.MODEL).
                    appendQueryParameter("app_version", version).build();
            try {
                String jsonString = NetUtil.request(uri.toString());
                // An empty reply counts as no ad.
                if (jsonString.length() == 0) {
                    return false;
                }
                // A missing key makes getString throw JSONException, which the outer catch turns
                // into a false result.
                JSONObject jo = new JSONObject(jsonString);
                String adStatus = jo.getString("status");
                if (adStatus != null && adStatus.equalsIgnoreCase("ok")) {
                    String title = jo.getString("title_text");
                    String clickUrl = jo.getString("click_url");
                    String buttonText = jo.getString("button_text");
                    String mediaUrl = jo.getString("media_url");
                    String failSafeUrl = jo.getString("fail_safe_img");
                    String type = jo.getString("type");

                    //********REMOVE ADS MANAGEMENT********
                    String showRemoveAds = jo.getString("show_remove_ads");
                    // "true" turns the remove-ads offer on, unless ads were already removed or the
                    // offer was hidden for good. "false" turns it off unless ads were removed. Any
                    // other value leaves the stored flag as it is.
                    if (showRemoveAds != null && showRemoveAds.equals("true")) {
                        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("com.talrevia.apps.chatsim", 0);
                        if ((!prefs.getBoolean("ads_removed", false)) && (!prefs.getBoolean("permanent_hide_remove_ads", false))) {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putBoolean("show_remove_ads", true);
                            ed.commit();
                        }
                    } else if (showRemoveAds != null && showRemoveAds.equals("false")) {
                        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("com.talrevia.apps.chatsim", 0);
                        if (!prefs.getBoolean("ads_removed", false)) { // Only if the ads were not already removed
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putBoolean("show_remove_ads", false);
                            ed.commit();
                        }
                    }


                    // Image ads are downloaded and saved now, so the dialog later only reads a
                    // local file. The name returned by ImageUtils, not the URL, goes into the
                    // fragment.
                    if (type != null && type.equalsIgnoreCase("image")) {
                        InputStream in = new URL(mediaUrl).openConnection().getInputStream(); //could throw network exception
                        Bitmap b = BitmapFactory.decodeStream(in);
                        in.close();
                        String adBgName = ImageUtils.createImageFromBitmap(activity, b, "ad_bg"); //could throw file exception
                        if (title != null && clickUrl != null && buttonText != null && adBgName != null) {
                            adFragment = newInstance(title, clickUrl, buttonText, adBgName, failSafeUrl, type);
                            return true;
                        }
                    } else if (type != null && type.equalsIgnoreCase("video")) {
                        // Video ads keep the remote URL; nothing is downloaded until the dialog
                        // plays it.
                        if (title != null && clickUrl != null && buttonText != null && mediaUrl != null) {
                            adFragment = newInstance(title, clickUrl, buttonText, mediaUrl, failSafeUrl, type);
                            return true;
                        }
                    }
                } else if (adStatus != null && adStatus.equalsIgnoreCase("ko")) {
                    // A "ko" status means the server had no ad. Reading its "reason" key can
                    // itself throw, which ends in the catch below.
                    Log.e(TAG, "Server has no ads: " + jo.getString("reason"));
                    return false;
                } else {
                    Log.e(TAG, "Connection error.");
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not fetch the custom data");
                e.printStackTrace();
            }
            // Reached after an exception, or when an "ok" ad had an unknown type or missing
            // fields.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(TAG, "Result from loading custom ad: " + result);
            // onPostExecute runs on the UI thread after doInBackground finishes, so isLoaded
            // returns false until then.
            customAdLoaded = result;
        }

        public boolean isLoaded() {
            return customAdLoaded;
        }

        public CustomAdFragment getAdFragment() {
            // Returns the static field, which may be null before loading finishes or after a shown
            // ad has been destroyed.
            return adFragment;
        }
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Free the video
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            // The player is released whether or not it was playing.
            videoView.release();
        }
        // Re-enable sensor-based orientation
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // After this, getAdFragment returns null until a new load builds another ad.
        adFragment = null;
    }

    /**
     * An inner, non-static task, so onPostExecute can reach this fragment's views. It is started
     * with exactly one URL, the fail-safe image address.
     */
    private class FailSafeAdAsyncTask extends AsyncTask<String, Void, Bitmap> {
        private String clickUrl = null;

        public FailSafeAdAsyncTask(String clickUrl) {
            this.clickUrl = clickUrl;
        }

        @Override
        protected Bitmap doInBackground(String... urlStr) { //failSafeUrl
            // Any other argument count gives null. So does any download failure or a stream that
            // cannot be decoded.
            if (urlStr != null && urlStr.length == 1) {
                try {
                    URL imageUrl = new URL(urlStr[0]);
                    InputStream in = imageUrl.openConnection().getInputStream();
                    Bitmap b = BitmapFactory.decodeStream(in);
                    in.close();
                    return b;
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            // On null the video view stays as it was and nothing changes.
            if (b != null) {
                videoViewPH.setVisibility(View.GONE);
                adBg.setVisibility(View.VISIBLE);
                adBg.setImageBitmap(b);
                adBg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));

                    }
                });
                if (closeBtn != null) closeBtn.bringToFront();
            }
        }
    }

}
