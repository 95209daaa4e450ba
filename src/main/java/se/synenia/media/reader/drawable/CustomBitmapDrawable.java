package se.synenia.media.reader.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawable that draws nothing once its bitmap is recycled.
 */
public class CustomBitmapDrawable extends BitmapDrawable {
    private CustomBitmapDrawable(Bitmap bitmap) {
        super(Resources.getSystem(), bitmap);
    }

    /**
     * @return null for a null bitmap
     */
    public static Drawable create(Bitmap bitmap) {
        return bitmap == null ? null : new CustomBitmapDrawable(bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!getBitmap().isRecycled()) {
            super.draw(canvas);
        }
    }

    /**
     * Frees the bitmap; the drawable draws nothing after.
     */
    public void releaseBitmap() {
        getBitmap().recycle();
    }
}
