/*
 * Exercises RoutingStepAdapter on a list of RoutingStep objects. Clicking a row's delete button
 * must remove that step from the shared list and renumber the later steps. The same click must
 * enable the given save view and clear StatusManagerNew.isSaved. describe turns a step's dial or
 * voicemail settings into the sentence its row shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.StatusManagerNew;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welsanor.com.root.R;

/** Editing a status's routing steps: a step's delete button removes it and renumbers the rest. */
@RunWith(RobolectricTestRunner.class)
public class RoutingStepAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static RoutingStep step(String index) {
        RoutingStep step = new RoutingStep();
        step.index = index;
        return step;
    }

    @Test
    public void deletingAStepRenumbersTheRestAndEnablesSave() {
        RoutingStep first = step("1"), second = step("2"), third = step("3");
        // A resizable copy is needed, because the adapter removes from the list it is given and a
        // plain Arrays.asList list cannot shrink.
        List<RoutingStep> steps = new ArrayList<>(Arrays.asList(first, second, third));
        TextView save = new TextView(context);
        save.setEnabled(false);
        // The static flag is set true first, so the test can see the delete turn it false. It is
        // shared by everything that reads it.
        StatusManagerNew.isSaved = true;
        RoutingStepAdapter adapter = new RoutingStepAdapter(context, steps, "0", save);

        // Position 1 is the middle step; the FrameLayout parent gives the inflated row layout
        // params.
        View row = adapter.getView(1, null, new FrameLayout(context));
        row.findViewById(R.id.deleteStep).performClick();

        assertEquals(2, adapter.getCount());
        assertSame(first, steps.get(0));
        assertSame(third, steps.get(1));
        // Indices follow position after the delete: the third step is now second and gets "2".
        assertEquals("1", first.index);
        assertEquals("2", third.index);
        assertTrue(save.isEnabled());
        assertFalse(StatusManagerNew.isSaved);
    }

    /** Each row tells what its step does: which phones ring and for how long, or which voicemail greeting. */
    @Test
    public void rowTellsWhatTheStepDoes() {
        RoutingStep ring = step("1");
        ring.dial.deskAndSoft = "yes";
        // Upper-case "YES" still counts as on, as the expected text shows.
        ring.dial.mobile = "YES";
        // Three numbers are joined as "a, b and c" in the description.
        ring.dial.otherNumbers.addAll(Arrays.asList("5551", "5552", "5553"));
        ring.dial.callScreening = "yes";
        ring.dial.ringTime = "20";
        assertEquals("Ring Deskphone, Mobile Number, Other number(s): 5551, 5552 and 5553"
                + " with call screening for 20 seconds.", RoutingStepAdapter.describe(ring));

        RoutingStep voicemail = step("2");
        voicemail.voicemail.enabled = "yes";
        voicemail.voicemail.greeting = "busy";
        assertEquals("Go to Voicemail with Busy greeting.", RoutingStepAdapter.describe(voicemail));
        // A greeting of "no" gives the without-greeting wording.
        voicemail.voicemail.greeting = "no";
        assertEquals("Go to Voicemail without greeting.", RoutingStepAdapter.describe(voicemail));
    }
}
