package unnamed;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ParkingGridLayoutManager extends LinearLayoutManager {

    private final DialerFragment dialer;

    public ParkingGridLayoutManager(
            DialerFragment dialerFragment, Context context,
            int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.dialer = dialerFragment;
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Divide the width by 3
        lp.width = getWidth() / 3;
        // Return true to allow RecyclerView to use the modified LayoutParams
        return true;
    }
}
