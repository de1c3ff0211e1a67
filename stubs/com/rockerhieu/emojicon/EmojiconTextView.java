// Stand-in for the emojicon library's com.rockerhieu.emojicon.EmojiconTextView (library not served by
// Maven Central): a TextView whose emoji characters are drawn at the size set by setEmojiconSize
// (the system font draws the emoji themselves).
package com.rockerhieu.emojicon;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EmojiconTextView extends AppCompatTextView {

    /** Emoji size in pixels; 0 leaves emoji at the text size. */
    private int emojiconSize;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (emojiconSize > 0 && text != null && text.length() > 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            for (AbsoluteSizeSpan old : builder.getSpans(0, builder.length(), EmojiSizeSpan.class)) {
                builder.removeSpan(old);
            }
            for (int i = 0; i < builder.length(); ) {
                int cp = Character.codePointAt(builder, i);
                int next = i + Character.charCount(cp);
                if (isEmoji(cp)) {
                    builder.setSpan(new EmojiSizeSpan(emojiconSize), i, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i = next;
            }
            text = builder;
        }
        super.setText(text, type);
    }

    static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF) || (codePoint >= 0x2600 && codePoint <= 0x27BF);
    }

    /** Marks the size spans this view sets, so they are replaced rather than stacked. */
    static final class EmojiSizeSpan extends AbsoluteSizeSpan {
        EmojiSizeSpan(int pixels) {
            super(pixels);
        }
    }
}
