package unnamed;

import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * Special {@link KeyListener} that supports emoji. You can use this with any {@link KeyListener}. It simply delegates
 * all calls that it doesn't handle itself to the provided {@link #keyListener}.
 */
public final class EmojiKeyListener implements KeyListener {
    public final KeyListener keyListener;
    public final EmojiDelegate emojiDelegate;

    /**
     * Creates a new instance, providing an existing {@link KeyListener} (which handles the keys we don't care about,
     * like system keys).
     */
    public EmojiKeyListener(KeyListener keyListener) {
        this(keyListener, new EmojiDelegate());
    }

    /**
     * Lets a custom delegate replace the default emoji handling.
     */
    public EmojiKeyListener(KeyListener keyListener, EmojiDelegate emojiDelegate) {
        this.keyListener = keyListener;
        this.emojiDelegate = emojiDelegate;
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {
        keyListener.clearMetaKeyState(view, content, states);
    }

    @Override
    public int getInputType() {
        return keyListener.getInputType();
    }

    @Override
    public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
        // The emoji delegate sees key-down first. The wrapped listener runs only when the delegate
        // did not consume the event.
        return emojiDelegate.onEmojiKeyDown(text, keyCode, event)
                || keyListener.onKeyDown(view, text, keyCode, event);
    }

    @Override
    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        // Other events and key-up events are never intercepted; they go straight to the wrapped
        // listener.
        return keyListener.onKeyOther(view, text, event);
    }

    @Override
    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        return keyListener.onKeyUp(view, text, keyCode, event);
    }

    /**
     * Holds the emoji key handling so it can be replaced through the two-argument constructor.
     */
    public static class EmojiDelegate {

        /**
         * Returns true when the key was handled here.
         */
        public boolean onEmojiKeyDown(Editable text, int keyCode, KeyEvent event) {
            return androidx.emoji2.text.c.f(text, keyCode, event);
        }
    }

}
