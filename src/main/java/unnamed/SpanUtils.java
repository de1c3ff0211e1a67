/*
 * Removes or sets color spans on a TextView: clearSpans strips every span, and colorizeLine strips
 * them and then colors one line chosen by its zero-based index. Both rebuild the text as a
 * SpannableString and set it back on the view.
 */
package unnamed;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SpanUtils {
    public static final SpanUtils INSTANCE = new SpanUtils();

    public final void clearSpans(TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "textView");
        CharSequence text = textView.getText();
        // Plain unstyled text is left untouched; only spanned text is copied and rewritten.
        if (text instanceof Spanned) {
            SpannableString spannable = SpannableString.valueOf(textView.getText());
            Intrinsics.checkNotNull(spannable);
            Object[] objects = spannable.getSpans(0, spannable.length(), Object.class);
            Intrinsics.checkNotNullExpressionValue(objects, "getSpans(start, end, T::class.java)");
            for (Object obj : objects) {
                spannable.removeSpan(obj);
            }
            textView.setText(spannable);
        }
    }

    public final void colorizeLine(TextView textView, Integer position, int color) {
        Intrinsics.checkNotNullParameter(textView, "textView");
        // A null position means no line is highlighted, which comes down to clearing all spans.
        if (position == null) {
            INSTANCE.clearSpans(textView);
            return;
        }
        SpannableString spannable = SpannableString.valueOf(textView.getText());
        Intrinsics.checkNotNull(spannable);
        Object[] objects = spannable.getSpans(0, spannable.length(), Object.class);
        Intrinsics.checkNotNullExpressionValue(objects, "getSpans(start, end, T::class.java)");
        for (Object obj : objects) {
            spannable.removeSpan(obj);
        }
        // Only the first position+1 lines are read; if the text has fewer lines, the last existing
        // line is colored instead.
        List lines = SequencesKt.toList(SequencesKt.take(StringsKt.lineSequence(spannable), position.intValue() + 1));
        // offset of the last line: every preceding line plus its line break
        int startIndex = 0;
        for (Object line : CollectionsKt.dropLast(lines, 1)) {
            startIndex += ((String) line).length() + 1;
        }
        // With text "ab\ncde\nf" and position 1, the lines are "ab" and "cde", startIndex is 3 and
        // the span covers offsets 3 to 6, which is "cde".
        String annouceLine = (String) CollectionsKt.last(lines);
        spannable.setSpan(new ForegroundColorSpan(color), startIndex, startIndex + (annouceLine != null ? annouceLine.length() : 0), 0);
        textView.setText(spannable);
    }
}
