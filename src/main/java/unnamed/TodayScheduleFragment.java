package unnamed;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.today.schedule.ScheduleFragment;
import com.welsanor.settings.today.schedule.SectionScheduleAdapter;

import welsanor.com.root.R;

/**
 * This app's page of today's schedule: the base fragment with the app's colours; the section
 * colours are left at the adapter's defaults (0).
 */
public class TodayScheduleFragment extends ScheduleFragment {

    public static ScheduleFragment newInstance() {
        return new TodayScheduleFragment();
    }

    @Override
    public int getRefreshColorRes() {
        return R.color.colorPrimary;
    }

    @Override
    public SectionScheduleAdapter createTimeSlotAdapter(Context context, RecyclerView.Adapter adapter) {
        return new SectionScheduleAdapter(context, adapter) {
            @Override
            public int getStatusColorRes() {
                return 0;
            }

            @Override
            public int getTimeslotColorRes() {
                return 0;
            }

            @Override
            public int getMoreIconColorRes() {
                return 0;
            }
        };
    }
}
