/*
 * Presents numbering plans. On start it asks the ScheduleRepository to load them and hands copies
 * to the NumberingPlanView, but only while that view reports itself active. The first start always
 * loads; later starts load only when the repository says a refresh is needed. getPlans reads the
 * plans back from the view, not from the repository.
 */
package unnamed;

import android.content.Context;

import com.welsanor.settings.R;

import java.util.ArrayList;
import java.util.List;

public class NumberingPlanPresenter implements PriorityController {

    public boolean needsLoad = true;
    public final NumberingPlanView repository;
    public Context context;
    public ScheduleRepository manager;

    public NumberingPlanPresenter(Context context, NumberingPlanView repository, ScheduleRepository manager) {
        this.context = context;
        this.repository = repository;
        // The presenter is registered with the view during construction, so the view holds it
        // before start is ever called.
        repository.setPresenter(this);
        this.manager = manager;
    }

    @Override
    public List<TimeSlot2> getPlans() {
        return repository.getNumberingPlans();
    }

    @Override
    public void start() {
        if (needsLoad || manager.needsRefresh()) {
            manager.loadNumberingPlans(new NumberingPlanCallback() {
                @Override
                public void onLoaded(List<TimeSlot2> timeSlots) {
                    // Each plan goes through TimeSlot2.copyOf into a new list, so the view gets a
                    // list separate from the one the repository passed in.
                    List<TimeSlot2> plans = new ArrayList<>();
                    for (TimeSlot2 plan : timeSlots) {
                        plans.add(TimeSlot2.copyOf(plan));
                    }
                    if (repository.isActive()) {
                        repository.showNumberingPlans(plans);
                    }
                }

                @Override
                public void onFailure(boolean noPermission, String error) {
                    // Only failures with noPermission show a message; any other failure is
                    // silent.
                    if (repository.isActive() && noPermission) {
                        repository.showMessage(context.getString(R.string.numbering_plan_no_permission_message));
                    }
                }
            });
            // Cleared as soon as the request is issued, not when it completes, so a failed load is
            // not retried on the next start unless the repository reports that a refresh is
            // needed.
            needsLoad = false;
        }
    }
}
