/*
 * Draws bitmap images with rounded corners by painting the bitmap through a clamping shader into a
 * rounded rectangle, using the same padding and image matrix ImageView uses to place its image. A
 * null drawable, a non-bitmap drawable or a corner radius of zero or below falls back to normal
 * ImageView drawing.
 */
package com.talrevia.apps.chatsim.view;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {
	
    private BitmapShader shader;	
    /**
     * Corner radius in pixels, used for both x and y; a value of zero or below selects the plain
     * drawing path in onDraw.
     */
    private float mCornerRadius = 10.0f;
    private RectF rect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    } 
    
    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);        
    }

    @Override
    protected void onDraw(Canvas canvas) {        
        Drawable mDrawable = getDrawable();
        if (mDrawable!=null && (mDrawable instanceof BitmapDrawable) 
        		&& mCornerRadius>0) 
        {
            // Every rounded draw resets the scale type to FIT_CENTER, replacing whatever scale
            // type was set before.
            setScaleType(ImageView.ScaleType.FIT_CENTER);            
            shader = new BitmapShader(((BitmapDrawable) getDrawable()).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP); 
            Rect r = mDrawable.getBounds();
            // This is the drawable's own Paint, so the anti-alias flag and shader stay set on it
            // after this draw.
            Paint paint =((BitmapDrawable) mDrawable).getPaint();
            paint.setAntiAlias(true);            
            paint.setShader(shader);
            // The rectangle spans the drawable's bounds, placed like ImageView places the drawable
            // (padding, then the image matrix); CLAMP repeats edge pixels where those bounds exceed
            // the bitmap.
            rect.set(0, 0, r.right,r.bottom);
            // Restoring to the saved count undoes both the translate and the matrix concat, so any
            // drawing that follows starts on the untransformed canvas.
            int saveCount = canvas.getSaveCount();
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            canvas.concat(getImageMatrix());
            canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, paint);            
            canvas.restoreToCount(saveCount);
            
        } else {
            super.onDraw(canvas);  
        }        
    }
    
    @Override
    public void setImageDrawable(Drawable drawable)
    {
      // Only bitmap drawables can back a shader; others (or null) are drawn normally
      if (drawable instanceof BitmapDrawable) {
        shader = new BitmapShader(((BitmapDrawable) drawable).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP); 
      }
      super.setImageDrawable(drawable);
    }
    
}
