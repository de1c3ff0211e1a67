package unnamed;

import java.util.List;

/**
 * View of an editable list of routing steps. The last item given to {@link #showItems} is the
 * extra row that adds a new step.
 */
public interface ListEditorView {

    void bind(ListPresenter presenter);

    void showItems(List<ScheduleEntry> items, int position);
}
