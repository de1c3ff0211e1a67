package unnamed;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The image chooser's open screens (gallery picker, camera) that wait for the preview's answer.
 * When the user goes back to the app from a preview, or the pictures are chosen, the whole chooser
 * closes: every screen kept here but the caller is finished.
 */
public final class ActivityStack {

    private static final ActivityStack INSTANCE = new ActivityStack();

    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    /** Keeps activity open as part of the chooser, once. */
    public synchronized void retainActivity(Activity activity) {
        if (indexOf(activity) < 0) {
            activities.add(new WeakReference<>(activity));
        }
    }

    /** Takes activity off the chooser's screens (it is closing by itself). */
    public synchronized void removeActivity(Activity activity) {
        int index = indexOf(activity);
        if (index >= 0) {
            activities.remove(index);
        }
    }

    /** The user left the chooser for the app from activity: the chooser's other screens close. */
    public synchronized void onGoBackToApp(Activity activity) {
        finishAllBut(activity);
    }

    /** The pictures were chosen in activity: the chooser's other screens close. */
    public synchronized void onImagesSelected(Activity activity) {
        finishAllBut(activity);
    }

    private void finishAllBut(Activity activity) {
        for (WeakReference<Activity> reference : activities) {
            Activity open = reference.get();
            if (open != null && open != activity && !open.isFinishing()) {
                open.finish();
            }
        }
        activities.clear();
    }

    // Screens already collected are dropped on the way.
    private int indexOf(Activity activity) {
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
        for (int i = 0; i < activities.size(); i++) {
            if (activities.get(i).get() == activity) {
                return i;
            }
        }
        return -1;
    }
}
