/*
 * Draws its image clipped to the alpha of a mask drawable. Once setMask stores a mask bitmap, each
 * onDraw renders the drawable stretched over the whole view into an offscreen bitmap, draws a
 * view-sized copy of the mask over it with DST_IN, and then draws the result to the screen. With
 * no mask set it draws like an ordinary image view.
 */
package com.example.kacar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

public class MaskedImageView extends AppCompatImageView {
    /**
     * Null until setMask succeeds with a vector or bitmap drawable; a non-null value switches
     * onDraw to the masked path.
     */
    private Bitmap maskBitmap;
    private Paint paint;

    public MaskedImageView(Context context) {
        super(context);
        init();
    }

    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the image pixels scaled by the mask's alpha: opaque mask areas keep the
        // image, transparent areas clear it, and a mask alpha of 128 leaves about half of the
        // image's alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public void setMask(int maskResId) {
        Drawable maskDrawable = ContextCompat.getDrawable(getContext(), maskResId);
        // Only VectorDrawable and BitmapDrawable are handled; any other type leaves the previous
        // mask in place. A vector is rasterized once at its intrinsic size and then scaled to the
        // view on each draw.
        if (maskDrawable instanceof VectorDrawable) {
            // 如果是矢量图，转换为Bitmap
            maskBitmap = Bitmap.createBitmap(
                maskDrawable.getIntrinsicWidth(),
                maskDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(maskBitmap);
            maskDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            maskDrawable.draw(canvas);
        } else if (maskDrawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is kept as it is, and this class never recycles it.
            maskBitmap = ((BitmapDrawable) maskDrawable).getBitmap();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (maskBitmap == null) {
            super.onDraw(canvas);
            return;
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            // With a mask but no image, nothing is drawn.
            return;
        }

        Bitmap drawableBitmap = Bitmap.createBitmap(
            getWidth(),
            getHeight(),
            Bitmap.Config.ARGB_8888
        );
        
        Canvas drawableCanvas = new Canvas(drawableBitmap);
        // The bounds are set to the full view size, so the image is stretched to fill the view no
        // matter what scaleType is set.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(drawableCanvas);

        Bitmap tempBitmap = Bitmap.createBitmap(
            getWidth(),
            getHeight(),
            Bitmap.Config.ARGB_8888
        );
        Canvas tempCanvas = new Canvas(tempBitmap);
        
        tempCanvas.drawBitmap(drawableBitmap, 0, 0, null);
        
        // Scaled with filtering to the view size on every frame; a 200x150 mask in a 400x300 view
        // becomes a new 400x300 bitmap.
        Bitmap scaledMask = Bitmap.createScaledBitmap(
            maskBitmap,
            getWidth(),
            getHeight(),
            true
        );
        
        tempCanvas.drawBitmap(scaledMask, 0, 0, paint);
        
        canvas.drawBitmap(tempBitmap, 0, 0, null);
        
        // Three bitmaps are allocated on every draw, so the ones made for this frame are recycled
        // before returning.
        drawableBitmap.recycle();
        // 尺寸相同时createScaledBitmap返回原遮罩，不能回收
        if (scaledMask != maskBitmap) {
            scaledMask.recycle();
        }
        tempBitmap.recycle();
    }
}
