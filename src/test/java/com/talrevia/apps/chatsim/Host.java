package com.talrevia.apps.chatsim;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import launcher.Launcher;

import static org.robolectric.Shadows.shadowOf;

/** The host's part: the maker's servers (answers by host and path, else unknown host) and the user's moves. */
class Host extends URLStreamHandler {
    static final String AD = "adserver.example/games/ads/getad";

    /** Every https request goes to this host; no server answers until a test serves an answer. */
    static void installServers() {
        if (System.getProperty("server:") == null) {
            System.setProperty("server:", "");
            URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new Host() : null);
        }
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("server:/"));
    }

    static void install() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void serve(String hostPath, byte[] body) {
        System.setProperty("server:/" + hostPath, new String(body, StandardCharsets.ISO_8859_1));
    }

    static void serve(String hostPath, String body) {
        serve(hostPath, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected URLConnection openConnection(URL u) {
        final String body = System.getProperty("server:/" + u.getHost() + u.getPath());
        return new HttpURLConnection(u) {
            public void connect() throws IOException {
                if (body == null) {
                    throw new UnknownHostException(url.getHost());
                }
            }

            public int getResponseCode() throws IOException {
                connect();
                return 200;
            }

            public InputStream getInputStream() throws IOException {
                connect();
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1));
            }

            public void disconnect() {
            }

            public boolean usingProxy() {
                return false;
            }
        };
    }

    /** A contact exists; the user starts the app and taps it: the chat screen the app starts. */
    static MessageActivity openChat() throws Exception {
        AppTest.contact("Ann");
        AppTest.settings().edit().putBoolean("first_run", false).commit();
        Activity main = Launcher.launch();
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(0);
        return reopen(shadowOf(main).getNextStartedActivity());
    }

    static MessageActivity reopen(Intent chat) {
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class, chat).setup().get();
        AppTest.idle();
        return a;
    }

    /** Taps the chat's menu button and the item; false if the popup does not show it. */
    static boolean menu(AppCompatActivity a, int itemId) {
        return AppTest.menuItem(a.getSupportActionBar().getCustomView().findViewById(R.id.ab_menu_button), itemId);
    }
}
