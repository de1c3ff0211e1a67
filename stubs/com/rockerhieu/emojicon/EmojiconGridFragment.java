// Stand-in for the emojicon library's com.rockerhieu.emojicon.EmojiconGridFragment (library not served by
// Maven Central): a grid of emoji characters; a tap is reported to the parent fragment or hosting
// activity through OnEmojiconClickedListener.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a grid with one emoji per code point in RANGES and sends a tap to the nearest parent
 * fragment that listens, otherwise to the activity.
 */
public class EmojiconGridFragment extends Fragment {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    /** Code point ranges shown: the Unicode "Emoticons" and "Transport and Map Symbols" blocks. */
    private static final int[][] RANGES = {{0x1F600, 0x1F64F}, {0x1F680, 0x1F6C5}};

    /**
     * Always the same 150 emoji (80 + 70 code points), while the library's grid shows the set of
     * emoji it is given.
     */
    static List<Emojicon> emojicons() {
        List<Emojicon> list = new ArrayList<>();
        for (int[] range : RANGES) {
            for (int cp = range[0]; cp <= range[1]; cp++) {
                list.add(Emojicon.fromCodePoint(cp));
            }
        }
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createGrid(this);
    }

    /** The grid of emoji; a tap goes to the first parent fragment or the activity of owner that listens. */
    static GridView createGrid(final Fragment owner) {
        final List<Emojicon> items = emojicons();
        List<String> texts = new ArrayList<>();
        for (Emojicon e : items) {
            texts.add(e.getEmoji());
        }
        Context context = owner.requireContext();
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                context.getResources().getDisplayMetrics()));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, texts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            OnEmojiconClickedListener listener = findListener(owner);
            if (listener != null) {
                listener.onEmojiconClicked(items.get(position));
            }
        });
        return grid;
    }

    private static OnEmojiconClickedListener findListener(Fragment owner) {
        for (Fragment f = owner.getParentFragment(); f != null; f = f.getParentFragment()) {
            if (f instanceof OnEmojiconClickedListener) {
                return (OnEmojiconClickedListener) f;
            }
        }
        return owner.getActivity() instanceof OnEmojiconClickedListener
                ? (OnEmojiconClickedListener) owner.getActivity() : null;
    }
}
