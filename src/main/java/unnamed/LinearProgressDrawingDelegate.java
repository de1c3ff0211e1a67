/*
 * Draws a horizontal linear progress track and its filled segments onto a canvas. a moves the
 * origin to the track centre, applies optional flips, clips to the full track thickness, and
 * stores width, height and corner radius. c then builds the rounded track in clipPath and fills
 * it, and b fills each segment clipped to that path. Calls therefore need the order a, then c,
 * then any number of b.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.material.progressindicator.LinearProgressIndicatorSpec;

public final class LinearProgressDrawingDelegate extends pz0<LinearProgressIndicatorSpec> {
    /**
     * Null until c runs; c rebuilds it on every track draw from the current width, height and
     * radius.
     */
    public Path clipPath;
    public float cornerRadius;
    public float height;
    /**
     * Starts at 300 and is replaced with the bounds width on every a call.
     */
    public float width = 300.0f;

    public LinearProgressDrawingDelegate(LinearProgressIndicatorSpec spec) {
        super(spec);
    }

    @Override
    public void a(Canvas canvas, Rect bounds, float trackThicknessFraction) {
        this.width = (float) bounds.width();
        float trackThickness = (float) ((LinearProgressIndicatorSpec) this.a).a;

        // Centres x, and puts the track centre half of the extra height below the bounds centre.
        // For example, with top 0, height 20 and thickness 4 the centre lands at 10 + 8 = 18, so
        // the track spans 16 to 20 and hugs the bottom edge.
        canvas.translate(((float) bounds.left) + (((float) bounds.width()) / 2.0f), ((float) bounds.top) + (((float) bounds.height()) / 2.0f) + Math.max(0.0f, (((float) bounds.height()) - ((float) ((LinearProgressIndicatorSpec) this.a).a)) / 2.0f));

        if (((LinearProgressIndicatorSpec) this.a).i) {
            canvas.scale(-1.0f, 1.0f);
        }
        if ((b.k() && ((LinearProgressIndicatorSpec) this.a).e == 1) || (b.j() && ((LinearProgressIndicatorSpec) this.a).f == 2)) {
            canvas.scale(1.0f, -1.0f);
        }
        if (b.k() || b.j()) {
            // Shifts a shrunken track toward one edge. With fraction 0.5 and thickness 4, the
            // track height is 2 and the shift is -1, so it spans -2 to 0 instead of -1 to 1.
            canvas.translate(0.0f, (trackThicknessFraction - 1.0f) * ((float) ((LinearProgressIndicatorSpec) this.a).a) / 2.0f);
        }

        float f = this.width;
        canvas.clipRect((-f) / 2.0f, (-trackThickness) / 2.0f, f / 2.0f, trackThickness / 2.0f);

        // Height and radius scale by the fraction. For example, fraction 0.5 with thickness 4 and
        // spec.b 2 gives height 2 and radius 1.
        this.height = trackThicknessFraction * ((float) ((LinearProgressIndicatorSpec) this.a).a);
        this.cornerRadius = trackThicknessFraction * ((float) ((LinearProgressIndicatorSpec) this.a).b);
    }

    @Override
    public void b(Canvas canvas, Paint paint, float startFraction, float endFraction, int color) {
        // Equal fractions describe an empty segment, so nothing is drawn.
        if (startFraction == endFraction) {
            return;
        }

        float f = this.width;
        float start = (-f) / 2.0f;
        // The left edge begins two corner radii before the nominal start. With width 300,
        // startFraction 0.5 and radius 1, it is -150 + 150 - 2 = -2.
        float start2 = (start + (startFraction * f)) - (this.cornerRadius * 2.0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.save();
        // The save and restore pair limits this clip to the one segment.
        canvas.clipPath(this.clipPath);

        RectF rect = new RectF(start2, -this.height / 2.0f, start + (this.width * endFraction), this.height / 2.0f);
        float cornerRadius2 = this.cornerRadius;
        canvas.drawRoundRect(rect, cornerRadius2, cornerRadius2, paint);
        canvas.restore();
    }

    @Override
    public void c(Canvas canvas, Paint paint) {
        // The colour is computed by no2.a from spec.d and the alpha of this.b.
        int trackColor = no2.a(((LinearProgressIndicatorSpec) this.a).d, this.b.getAlpha());

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(trackColor);

        this.clipPath = new Path();
        RectF rect = new RectF((-this.width) / 2.0f, (-this.height) / 2.0f, this.width / 2.0f, this.height / 2.0f);
        float cornerRadius2 = this.cornerRadius;
        this.clipPath.addRoundRect(rect, cornerRadius2, cornerRadius2, Path.Direction.CCW);
        canvas.drawPath(this.clipPath, paint);
    }

    @Override
    public int d() {
        return ((LinearProgressIndicatorSpec) this.a).a;
    }

    @Override
    public int e() {
        return -1;
    }
}
