/*
 * Draws a circular progress indicator onto an Android Canvas as a full-circle track plus one or
 * more coloured arcs with optional rounded ends. prepareDrawing must run first on each frame. It
 * moves the origin to the indicator's centre and rotates it so 0° points up. It also stores the
 * direction, stroke width, cap size and radius that drawTrack, drawIndicator and drawRoundedCap
 * then read. While the drawable is showing or hiding, thicknessFraction shrinks the stroke and
 * shifts the radius so one edge of the ring stays put.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;

public final class CircularDrawingDelegate extends DrawingDelegate<CircularProgressIndicatorSpec> {
    public float capSize;
    public int direction;
    public float radius;
    public float strokeWidth;

    public CircularDrawingDelegate(CircularProgressIndicatorSpec spec) {
        super(spec);
        direction = 1;
    }

    @Override // unnamed.DrawingDelegate
    public final void prepareDrawing(Canvas canvas, float thicknessFraction) {
        // Full drawn size is the indicator plus its inset on both sides, e.g. indicatorSize 40 and
        // inset 4 give 48, so the origin moves to (24, 24) and the clip is -24..24 on each axis.
        int outerSize = this.spec.indicatorSize + (((CircularProgressIndicatorSpec) this.spec).indicatorInset * 2);
        canvas.translate(outerSize / 2.0f, outerSize / 2.0f);
        canvas.rotate(-90.0f);
        float halfSize = outerSize / 2.0f;
        canvas.clipRect(-halfSize, -halfSize, halfSize, halfSize);
        // A direction of -1 negates both start angle and sweep in drawIndicator, mirroring the
        // arcs.
        this.direction = this.spec.indicatorDirection == 0 ? 1 : -1;
        this.strokeWidth = ((CircularProgressIndicatorSpec) this.spec).trackThickness * thicknessFraction;
        this.capSize = ((CircularProgressIndicatorSpec) this.spec).trackCornerRadius * thicknessFraction;
        // The stroke is centred on the radius, so at full thickness the outer edge touches
        // indicatorSize / 2, e.g. size 40 and thickness 4 give radius 18 and a ring spanning
        // 18..20.
        this.radius = (this.spec.indicatorSize - ((CircularProgressIndicatorSpec) this.spec).trackThickness) / 2.0f;
        // Moving the radius outward by half the lost thickness keeps the outer edge at
        // indicatorSize / 2 while the ring thins inward; with size 40, thickness 4 and fraction
        // 0.5 the radius becomes 19 and the 2-wide stroke spans 18..20.
        if ((drawable.isShowing() && ((CircularProgressIndicatorSpec) this.spec).showAnimationBehavior == 2) || (drawable.isHiding() && ((CircularProgressIndicatorSpec) this.spec).hideAnimationBehavior == 1)) {
            this.radius = (((CircularProgressIndicatorSpec) this.spec).trackThickness * (1.0f - thicknessFraction)) / 2.0f + this.radius;
        } else if ((drawable.isShowing() && ((CircularProgressIndicatorSpec) this.spec).showAnimationBehavior == 1) || (drawable.isHiding() && ((CircularProgressIndicatorSpec) this.spec).hideAnimationBehavior == 2)) {
            // Moving the radius inward keeps the inner edge fixed instead; the same numbers give
            // radius 17 and a stroke spanning 16..18.
            this.radius -= (((CircularProgressIndicatorSpec) this.spec).trackThickness * (1.0f - thicknessFraction)) / 2.0f;
        }
    }

    @Override // unnamed.DrawingDelegate
    public final void drawIndicator(Canvas canvas, Paint paint, float startFraction, float endFraction, int color) {
        // Equal fractions mean an empty arc, so nothing is drawn and the paint is left unchanged.
        if (startFraction == endFraction) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(this.strokeWidth);
        float directionFactor = this.direction;
        float startDegrees = startFraction * 360.0f * directionFactor;
        // Fractions are in revolutions, and an end below the start wraps through zero, e.g. start
        // 0.9 and end 0.1 give a 72° sweep starting at 324°.
        float sweepDegrees = (endFraction >= startFraction ? endFraction - startFraction : (endFraction + 1.0f) - startFraction) * 360.0f * directionFactor;
        float r = this.radius;
        canvas.drawArc(new RectF(-r, -r, r, r), startDegrees, sweepDegrees, false, paint);
        // Butt caps square off the arc, so when a corner radius is set, filled rounded blocks are
        // drawn over both ends; a full 360° sweep has no ends and gets none.
        if (this.capSize > 0.0f && Math.abs(sweepDegrees) < 360.0f) {
            // This leaves the paint in FILL style, which is why drawTrack and drawIndicator set
            // STROKE again before drawing.
            paint.setStyle(Paint.Style.FILL);
            drawRoundedCap(canvas, paint, this.strokeWidth, this.capSize, startDegrees);
            drawRoundedCap(canvas, paint, this.strokeWidth, this.capSize, startDegrees + sweepDegrees);
        }
    }

    @Override // unnamed.DrawingDelegate
    public final void drawTrack(Canvas canvas, Paint paint) {
        // The track colour's alpha is combined with the drawable's overall alpha so the track
        // fades together with the indicator.
        int color = ColorUtil.compositeWithAlpha(((CircularProgressIndicatorSpec) this.spec).trackColor, drawable.totalAlpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(this.strokeWidth);
        float r = this.radius;
        canvas.drawArc(new RectF(-r, -r, r, r), 0.0f, 360.0f, false, paint);
    }

    /**
     * Rotates the canvas to the arc end and draws a rounded rectangle whose width equals the
     * stroke and whose height is twice cornerRadius, centred on the ring at that angle; save and
     * restore undo the rotation for later draws.
     */
    public final void drawRoundedCap(Canvas canvas, Paint paint, float width, float cornerRadius, float angle) {
        canvas.save();
        canvas.rotate(angle);
        canvas.drawRoundRect(new RectF(this.radius - (width / 2.0f), cornerRadius, this.radius + (width / 2.0f), -cornerRadius), cornerRadius, cornerRadius, paint);
        canvas.restore();
    }

    @Override // unnamed.DrawingDelegate
    public final int getPreferredHeight() {
        // Matches the outer size used for translation and clipping in prepareDrawing.
        return this.spec.indicatorSize + (((CircularProgressIndicatorSpec) this.spec).indicatorInset * 2);
    }

    @Override // unnamed.DrawingDelegate
    public final int getPreferredWidth() {
        return this.spec.indicatorSize + (((CircularProgressIndicatorSpec) this.spec).indicatorInset * 2);
    }
}
