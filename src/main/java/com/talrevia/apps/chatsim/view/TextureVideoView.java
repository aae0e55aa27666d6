/*
 * Plays a video Uri on this TextureView through a MediaPlayer that the view owns and replaces on
 * each setVideoURI. The player and surface fields are joined from both sides: setVideoURI attaches
 * a surface that already exists, and onSurfaceTextureAvailable attaches a surface that arrives
 * later. Listeners must be set before setVideoURI, because they are copied onto the new player
 * only when it is built. start should wait for the prepared callback, since preparation runs
 * asynchronously.
 */
package com.talrevia.apps.chatsim.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays a video Uri through a MediaPlayer onto this TextureView. The player may be prepared before
 * the view's surface exists; the picture is attached as soon as it does.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private MediaPlayer player;
    private Surface surface;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view listens to its own surface lifecycle; without this, no video would ever be
        // attached.
        setSurfaceTextureListener(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    public void setVideoURI(Context context, Uri uri) throws IOException {
        // Any previous player is freed first, so the view never holds more than one MediaPlayer.
        release();
        player = new MediaPlayer();
        // These copy the listener fields as they are now; setting a listener later does not reach
        // this player.
        player.setOnPreparedListener(preparedListener);
        player.setOnErrorListener(errorListener);
        if (surface != null) {
            player.setSurface(surface);
        }
        player.setDataSource(context, uri);
        // This returns at once, and preparedListener fires when preparation is done; MediaPlayer
        // rejects start before then.
        player.prepareAsync();
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void stopPlayback() {
        if (player != null) {
            // After stop, the MediaPlayer cannot play again without being prepared anew, which
            // here means another call to setVideoURI.
            player.stop();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            // Cleared so that start, isPlaying, stopPlayback and release become no-ops until a new
            // video is set.
            player = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        surface = new Surface(st);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        if (player != null) {
            // The player is detached before the surface is released so that it no longer renders
            // into it.
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true tells TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }
}
