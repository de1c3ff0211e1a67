package unnamed;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.rockerhieu.emojicon.EmojiconTextView;

/**
 * Small view helpers shared by the messaging, meeting and settings screens.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    /** Sets the elevation in dp. */
    public static void setElevation(View view, int dp) {
        ViewCompat.setElevation(view, dp * view.getResources().getDisplayMetrics().density);
    }

    public static boolean isLaidOut(View view) {
        return ViewCompat.isLaidOut(view);
    }

    /** A display name from a user id such as "1001@host": the part before the "@". */
    public static String nameFromId(String id) {
        if (id == null) {
            return "";
        }
        int at = id.indexOf('@');
        return at >= 0 ? id.substring(0, at) : id;
    }

    /** A phone number with everything but digits and a leading "+" removed. */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && digits.length() == 0)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /** Initials for an avatar: the first letters of the first two words, upper case. */
    public static String getShortName(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder initials = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            }
        }
        return initials.toString();
    }

    /** Emojis in the text are drawn at the text's own size. */
    public static void setEmojiFont(TextView textView, Context context) {
        if (textView instanceof EmojiconTextView) {
            ((EmojiconTextView) textView).setEmojiconSize((int) textView.getTextSize());
        }
    }

    /** The text as a spannable, so an emoji text view can size the emoji in it. */
    public static CharSequence emojify(String text) {
        return new SpannableString(text == null ? "" : text);
    }

    /** An emoji label starts out gone; once it has its text and colour it is shown. */
    public static void applyEmojiBackground(TextView textView) {
        show(textView);
    }
}
