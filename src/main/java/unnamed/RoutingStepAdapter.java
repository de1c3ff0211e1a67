/*
 * Lists the steps of one routing. The adapter and its delete handlers work on the same list object
 * the caller passed in. Deleting a step removes it from that list, numbers the remaining steps
 * again from 1, marks the status as unsaved, enables the save button and redraws. describe turns a
 * step into the sentence shown as the row text.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.linphone.StatusManagerNew;

import java.util.List;

import welsanor.com.root.R;

/**
 * The steps of one routing of the status being edited (type "0" normal, "1" busy): each row
 * tells what the step does; its delete button removes the step, renumbers the rest and enables
 * the editor's save button.
 */
public class RoutingStepAdapter extends ArrayAdapter<RoutingStep> {

    public final List<RoutingStep> steps;
    public final String type;
    public final TextView saveButton;

    public RoutingStepAdapter(Context context, List<RoutingStep> steps, String type, TextView saveButton) {
        super(context, R.layout.steps_list_item, steps);
        this.steps = steps;
        this.type = type;
        this.saveButton = saveButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and fully rebound below, including a new delete handler.
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.steps_list_item, parent, false);
        }
        RoutingStep step = getItem(position);
        ((TextView) v.findViewById(R.id.statusname)).setText(
                getContext().getString(R.string.step_num_heading, step.index));
        ((TextView) v.findViewById(R.id.description)).setText(describe(step));
        ImageView delete = v.findViewById(R.id.deleteStep);
        delete.setImageResource(R.drawable.cancel_override);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                steps.remove(position);
                // Keeps the indexes consecutive: deleting step 2 of 1, 2, 3 leaves 1, 2.
                for (int i = 0; i < steps.size(); i++) {
                    steps.get(i).index = "" + (i + 1);
                }
                StatusManagerNew.isSaved = false;
                if (saveButton != null) saveButton.setEnabled(true);
                notifyDataSetChanged();
            }
        });
        return v;
    }

    /** What the step does: ring which phones for how long, or go to voicemail. */
    public static String describe(RoutingStep step) {
        // A voicemail step ignores its dial settings.
        if (step.voicemail.enabled.equalsIgnoreCase("yes")) {
            String greeting = step.voicemail.greeting;
            // Greeting "busy" gives "Go to Voicemail with Busy greeting."; an empty, one-letter or
            // "no" greeting gives "Go to Voicemail without greeting."
            return "Go to Voicemail with" + (greeting.length() > 1 && !greeting.equalsIgnoreCase("no")
                    ? " " + greeting.substring(0, 1).toUpperCase() + greeting.substring(1) + " greeting"
                    : "out greeting") + ".";
        }
        StringBuilder text = new StringBuilder("Ring");
        if (step.dial.deskAndSoft.equalsIgnoreCase("yes")) text.append(" Deskphone");
        // A length above 4 means something already follows "Ring", so a comma goes in first: desk
        // phone and mobile give "Ring Deskphone, Mobile Number".
        if (step.dial.mobile.equalsIgnoreCase("yes"))
            text.append(text.length() > 4 ? "," : "").append(" Mobile Number");
        if (step.dial.otherNumbers.size() > 0) {
            text.append(text.length() > 4 ? "," : "").append(" Other number(s): ");
            for (int i = 0; i < step.dial.otherNumbers.size(); i++) {
                // Numbers a, b and c read "a, b and c"; two numbers read "a and b".
                if (i > 0) text.append(i == step.dial.otherNumbers.size() - 1 ? " and " : ", ");
                text.append(step.dial.otherNumbers.get(i));
            }
        }
        if (step.dial.callScreening.equalsIgnoreCase("yes")) text.append(" with call screening");
        // Without a ring time, the sentence gets no closing period.
        if (step.dial.ringTime.length() > 0) text.append(" for ").append(step.dial.ringTime).append(" seconds.");
        return text.toString();
    }
}
