/*
 * Callback that receives a context and the emojicon that was clicked.
 */
package unnamed;

import android.content.Context;

import com.rockerhieu.emojicon.emoji.Emojicon;

public interface EmojiconClickListener {
    void onEmojiconClicked(Context context, Emojicon emojicon);
}
