/*
 * Draws the b61 content with a rectangular hole in it. When the cutout bounds are not empty,
 * drawing is clipped to everything outside them. setCutoutBounds stores new bounds and invalidates
 * the drawable only when they change, so repeated identical calls cause no redraw.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

public final class RectCutoutDrawable extends b61 {
   public final RectF bounds;

   public RectCutoutDrawable() {
      this((a52)null);
   }

   public RectCutoutDrawable(a52 model) {
      super(model == null ? new a52() : model);
      Paint paint = new Paint(1);
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      paint.setColor(-1);
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
      this.bounds = new RectF();
   }

   public final void setCutoutBounds(float left, float top, float right, float bottom) {
      RectF current = this.bounds;
      if (left != current.left || top != current.top || right != current.right || bottom != current.bottom) {
         this.bounds.set(left, top, right, bottom);
         this.invalidateSelf();
      }

   }

   @Override
   public final void g(Canvas canvas) {
      // The bounds start as an empty rect, so until setCutoutBounds gives them an area the content
      // is drawn with no cutout.
      if (this.bounds.isEmpty()) {
         super.g(canvas);
      } else {
         // Saving the canvas here and restoring it after drawing keeps the clip from affecting
         // later drawing on the same canvas.
         canvas.save();
         // clipOutRect exists only from API 26. Older versions get the same clip from clipRect
         // with Region.Op.DIFFERENCE.
         if (Build.VERSION.SDK_INT >= 26) {
            canvas.clipOutRect(this.bounds);
         } else {
            canvas.clipRect(this.bounds, Region.Op.DIFFERENCE);
         }

         super.g(canvas);
         canvas.restore();
      }
   }
}
