/*
 * Supplies the settings' time slot list with an adapter that is DefaultTimeslotAdapter with fixed
 * colours. newInstance returns a factory, and the list calls createTimeslotAdapter on it with the
 * wrapped adapter and listeners, which are passed through unchanged. The status and time slot
 * colour getters return 0, and the icon colour is the primary colour.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;
import com.welsanor.settings.timeslot.DefaultTimeslotAdapter;
import com.welsanor.settings.timeslot.TimeslotAdapterFactory;

/**
 * The time slot list of the settings: each slot's header in the built-in status and time slot
 * colours, its add button in the primary colour.
 */
public class TimeslotListFragment extends TimeslotAdapterFactory {

    /**
     * Each call returns a new factory; no instance is shared.
     */
    public static TimeslotAdapterFactory newInstance() {
        return new TimeslotListFragment();
    }

    @Override
    public DefaultTimeslotAdapter createTimeslotAdapter(Context context, RecyclerView.Adapter wrappedAdapter,
                                                        View.OnClickListener sectionClickListener,
                                                        TimeslotFragmentListener actionListener) {
        // Anonymous subclass that overrides only the three colour getters; everything else behaves
        // as in DefaultTimeslotAdapter.
        return new DefaultTimeslotAdapter(context, wrappedAdapter, sectionClickListener, actionListener) {
            @Override
            public int getStatusColorRes() {
                return 0;
            }

            @Override
            public int getTimeslotColorRes() {
                return 0;
            }

            @Override
            public int getIconColorRes() {
                // A colour resource id, not a colour value.
                return R.color.colorPrimary;
            }
        };
    }
}
