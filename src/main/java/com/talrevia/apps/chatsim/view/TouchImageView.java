/*
 * Displays its drawable through a single image matrix that holds both the fit-to-view scale and
 * the user's pinch zoom and drag. zoom tracks the user factor relative to the fit, from 1 to
 * MAX_ZOOM. Every change ends in fixTranslation, which moves the mapped picture back into bounds
 * and applies the matrix. fitImage rebuilds the matrix from scratch whenever a bitmap is set or
 * the view's size changes, which discards any zoom or pan.
 */
package com.talrevia.apps.chatsim.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its picture fitted to the view, zoomed by pinch (up to MAX_ZOOM times the fit) and moved by
 * drag. A picture smaller than the view stays centred; a larger one keeps its edges at the view's.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;
    private Matrix matrix = new Matrix();
    /**
     * A zoom of 1 means the picture is exactly fitted.
     */
    private float zoom = 1f;
    /**
     * Last position of the dragging finger, used to turn ACTION_MOVE events into deltas.
     */
    private PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new total is clamped, and f is the step actually applied. At zoom 4 with
                // factor 1.5, the total is 6, which is capped to 5, so f = 1.25. At zoom 1.2 with
                // factor 0.5, the total 0.6 is raised to 1, so f = 1/1.2.
                float f = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                zoom *= f;
                // Scaling around the focus point keeps the spot between the fingers still.
                matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // Returns early until the view is laid out and the drawable has a real size; onSizeChanged
        // calls this again after layout.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // The smaller ratio fits the whole picture. A 2000x1000 picture in a 1080x1920 view gives
        // min(0.54, 1.92) = 0.54, so it displays at 1080x540.
        float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        zoom = 1f;
        // setScale replaces the whole matrix, so earlier pan and zoom are dropped.
        matrix.setScale(fit, fit);
        fixTranslation();
    }

    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // The picture's own bounds are mapped through the matrix to get its current on-screen
        // rectangle.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        // If the picture fits along an axis, it is centred: a height of 0 to 540 in 1920 shifts by
        // (1920-540-0)/2 = 690. If it is larger, a gap at either edge is closed: left 100 to 2800
        // in 1080 shifts by -100.
        if (end - start <= size) {
            return (size - end - start) / 2;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so pinches are tracked alongside the drag
        // logic below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, the anchor moves to a remaining pointer so the next
                // single-finger move doesn't jump; if index 0 lifts, pointer 1 is kept.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(keep), event.getY(keep));
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are only panned with a single pointer, so a pinch doesn't drag the picture
                // as well.
                if (event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                    last.set(event.getX(), event.getY());
                }
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
