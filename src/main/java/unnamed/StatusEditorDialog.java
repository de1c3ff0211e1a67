package unnamed;

import android.content.Context;

/**
 * Presenter of the {@link EditorDialogFragment} for one routing step of the status being edited:
 * builds the step from the dialog's fields and hands it to the status editor through
 * {@link Callback}. type is the tab (0 normal calls, 1 busy) and index the step's row, -1 for a
 * new step.
 */
public class StatusEditorDialog implements BasePresenter {

    public interface Callback {
        void appendItem(int type, ScheduleEntry scheduleEntry);

        void replaceItem(int type, int index, ScheduleEntry scheduleEntry);

        void delete(int type, int index);
    }

    public final Context context;
    public final EditorDialogFragment view;
    public final int type;
    public final int index;
    /** The step being edited, or null for a new one. */
    public final ScheduleEntry item;
    public final int order;
    public final Callback callback;
    public final ScheduleRepository repository;

    /**
     * Adds a new step after the size steps already in the tab.
     */
    public StatusEditorDialog(Context context, EditorDialogFragment view, int type, Callback callback, int size,
                              ScheduleRepository repository) {
        this(context, view, type, -1, null, size, callback, repository);
    }

    /**
     * Edits the step at index.
     */
    public StatusEditorDialog(Context context, EditorDialogFragment view, int type, int index, ScheduleEntry item,
                              Callback callback, ScheduleRepository repository) {
        this(context, view, type, index, item, item.getOrder(), callback, repository);
    }

    private StatusEditorDialog(Context context, EditorDialogFragment view, int type, int index, ScheduleEntry item,
                               int order, Callback callback, ScheduleRepository repository) {
        this.context = context;
        this.view = view;
        this.type = type;
        this.index = index;
        this.item = item;
        this.order = order;
        this.callback = callback;
        this.repository = repository;
        view.setPresenter(this);
    }

    @Override
    public void start() {
        if (item != null) view.showEntry(item);
    }

    public void onSave(int kind, String number, boolean self, boolean anonymous, int greetingIndex) {
        ScheduleEntry entry;
        if (kind == EditorDialogFragment.KIND_VOICEMAIL) {
            entry = new GreetingStatus(order, Math.max(greetingIndex, 0));
        } else if (kind == EditorDialogFragment.KIND_DISCONNECT) {
            entry = new DisconnectStatus(order);
        } else {
            // A dial step to the user's own extension carries no number of its own.
            DialStep previous = item instanceof DialStep ? (DialStep) item : null;
            entry = new DialStep(order, self ? "" : number.trim(), anonymous,
                    previous != null && previous.overrideDisplay, self,
                    previous != null && previous.isEncrypted,
                    previous != null ? previous.getDisplay() : "",
                    previous != null && previous.isExternal);
        }
        if (index < 0) {
            callback.appendItem(type, entry);
        } else {
            callback.replaceItem(type, index, entry);
        }
    }

    public void onDelete() {
        if (index >= 0) callback.delete(type, index);
    }
}
