/*
 * Keeps the checked state of a set of checkable widgets in step with an id set, in either multi or
 * single selection mode. Each added widget gets an internal listener that routes its own toggles
 * into checkInternal or uncheckInternal. The methods check, clearCheck and setSingleSelection
 * drive the same two methods from code. Whenever the id set actually changes, the group listener
 * receives a copy of the checked ids.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckableGroup<T extends CheckableWidget<T>> {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(Set<Integer> checkedChildIds);
    }

    /**
     * Keyed by widget id, so a second widget with the same id replaces the first in the map.
     */
    public final Map<Integer, T> children = new HashMap<>();
    /**
     * Ids currently counted as checked; in single selection mode checkInternal keeps this to at
     * most one entry.
     */
    public final Set<Integer> checkedIds = new HashSet<>();

    public OnCheckedChangeListener listener;
    public boolean selectionRequired;
    public boolean singleSelection;

    public void addCheckable(T checkable) {
        children.put(checkable.getId(), checkable);
        // A widget that arrives already checked is recorded without notifying the group listener.
        if (checkable.isChecked()) {
            checkInternal(checkable);
        }
        checkable.setInternalOnCheckedChangeListener(new CheckableWidget.OnCheckedChangeListener<T>() {
            @Override
            public void onCheckedChanged(T widget, boolean isChecked) {
                boolean shouldBeNotified;
                if (isChecked) {
                    shouldBeNotified = checkInternal(widget);
                } else {
                    // Unchecks coming from the widget honour selectionRequired, so unchecking the
                    // last checked widget switches it back on and sends no notification.
                    shouldBeNotified = uncheckInternal(widget, selectionRequired);
                }
                if (shouldBeNotified) {
                    notifyListener();
                }
            }
        });
    }

    public void removeCheckable(T checkable) {
        // Detached first so later toggles of the removed widget no longer reach this group;
        // removing a checked id here sends no notification.
        checkable.setInternalOnCheckedChangeListener(null);
        children.remove(checkable.getId());
        checkedIds.remove(checkable.getId());
    }

    public void check(int id) {
        T child = children.get(id);
        if (child == null) {
            return;
        }
        if (checkInternal(child)) {
            notifyListener();
        }
    }

    public final boolean checkInternal(CheckableWidget<T> child) {
        final int id = child.getId();
        if (checkedIds.contains(id)) {
            return false;
        }
        // getCheckedId is -1 outside single selection, so normally no other child is unchecked
        // then. In single mode the previous choice is dropped with selectionRequired false so the
        // swap cannot be blocked.
        T firstChild = children.get(getCheckedId());
        if (firstChild != null) {
            uncheckInternal(firstChild, false);
        }
        // The id is stored before setChecked, so if that call reports back through the internal
        // listener, the nested checkInternal finds the id and returns false.
        boolean shouldBeAdded = checkedIds.add(id);
        if (!child.isChecked()) {
            child.setChecked(true);
        }
        return shouldBeAdded;
    }

    public void clearCheck() {
        // Taken before the loop, since the loop empties checkedIds; one notification follows even
        // when several children were unchecked.
        final boolean anyChecked = !checkedIds.isEmpty();
        for (T child : children.values()) {
            uncheckInternal(child, false);
        }
        if (anyChecked) {
            notifyListener();
        }
    }

    public Set<Integer> getCheckedIds() {
        return new HashSet<>(checkedIds);
    }

    /**
     * Returns checked ids in the view group's child order, e.g. children A, B, C with C and A
     * checked gives [A, C]; children that are not CheckableWidget instances or not checked are
     * skipped.
     */
    public List<Integer> getCheckedIdsIn(ViewGroup viewGroup) {
        Set<Integer> checkedIds = getCheckedIds();
        List<Integer> checkedIdsIn = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (!(child instanceof CheckableWidget)) {
                continue;
            }
            if (!checkedIds.contains(child.getId())) {
                continue;
            }
            checkedIdsIn.add(child.getId());
        }
        return checkedIdsIn;
    }

    public int getCheckedId() {
        // In single mode the set holds at most one id, which the iterator yields; multi selection
        // always reports -1.
        return (singleSelection && !checkedIds.isEmpty())
                ? checkedIds.iterator().next()
                : -1;
    }

    public boolean isSingleSelection() {
        return singleSelection;
    }

    public final void notifyListener() {
        if (listener != null) {
            listener.onCheckedChanged(getCheckedIds());
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setSelectionRequired(boolean selectionRequired) {
        this.selectionRequired = selectionRequired;
    }

    public void setSingleSelection(boolean singleSelection) {
        if (this.singleSelection != singleSelection) {
            this.singleSelection = singleSelection;
            // Switching modes drops every check, so a multi selection set never carries over into
            // single mode with several ids.
            clearCheck();
        }
    }

    public final boolean uncheckInternal(CheckableWidget<T> child,
                                         boolean selectionRequired) {
        final int id = child.getId();
        if (!checkedIds.contains(id)) {
            return false;
        }
        // Example: with selectionRequired, checkedIds {7} and an uncheck of 7, the set stays {7}
        // and widget 7 is checked again.
        if (selectionRequired && checkedIds.size() == 1 && checkedIds.contains(id)) {
            // cannot uncheck the only checked item, ensure the widget remain checked.
            child.setChecked(true);
            return false;
        }
        // Removed before setChecked(false), so a nested uncheck coming from the widget's listener
        // finds no id and returns false.
        boolean shouldBeRemoved = checkedIds.remove(id);
        if (child.isChecked()) {
            child.setChecked(false);
        }
        return shouldBeRemoved;
    }
}
