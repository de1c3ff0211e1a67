/*
 * Animates a Rect by moving each of its four edges linearly between a start rectangle and an end
 * rectangle.
 */
package unnamed;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public class RectEvaluator implements TypeEvaluator<Rect> {
    public Rect reuseRect;

    public RectEvaluator() {
    }

    // Reuses reuseRect as the result when one was given.
    @Override
    public Rect evaluate(float progress, Rect startRect, Rect endRect) {
        // Each edge moves by the difference times progress, truncated toward zero. For example,
        // left going from 0 to 10 at progress 0.55 gives 0 + (int) 5.5 = 5.
        int newLeft = startRect.left + ((int) ((endRect.left - startRect.left) * progress));
        int newTop = startRect.top + ((int) ((endRect.top - startRect.top) * progress));
        int newRight = startRect.right + ((int) ((endRect.right - startRect.right) * progress));
        int newBottom = startRect.bottom + ((int) ((endRect.bottom - startRect.bottom) * progress));
        Rect rect = this.reuseRect;
        if (rect == null) {
            return new Rect(newLeft, newTop, newRight, newBottom);
        }
        // With a reuse rect, every call returns the same object, so a result a caller keeps is
        // overwritten by the next evaluate.
        rect.set(newLeft, newTop, newRight, newBottom);
        return this.reuseRect;
    }

    public RectEvaluator(Rect reuseRect) {
        this.reuseRect = reuseRect;
    }
}
