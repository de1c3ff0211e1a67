/*
 * Shows a meeting's attendee list and sends add, edit and remove requests from it to an
 * AttendeesPresenter. onCreateView inflates the binding, and onViewCreated wires up the
 * RecyclerView, the adapter and the add button, then reapplies any mode set earlier. The presenter
 * pushes lists back through showAttendees. setMode hides the header and slides the add button
 * aside in VIEW mode. Edits go through EditAttendeeFragmentDialog, whose callbacks reach either
 * the presenter captured by setPresenter or the one stored on the fragment.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.virtualmeeting.base.BaseFragment;
import com.welsanor.virtualmeeting.databinding.FragmentAttendeesBinding;
import com.welsanor.virtualmeeting.data.model.Attendee;
import com.welsanor.virtualmeeting.ui.attendeesearch.EditAttendeeFragmentDialog;
import com.welsanor.virtualmeeting.ui.edit.EditContract;
import com.welsanor.virtualmeeting.ui.edit.components.AttendeeRecyclerViewAdapter;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class AttendeesFragment extends BaseFragment implements AttendeesView {
    /**
     * One adapter lasts for the fragment's life: setPresenter installs its listener, and
     * showAttendees replaces its data even while no view exists.
     */
    public final AttendeeRecyclerViewAdapter adapter = new AttendeeRecyclerViewAdapter();
    /**
     * False by default, so the add button does nothing until setAllowEdit(true) is called.
     */
    public boolean allowEdit;
    /**
     * Set only in onCreateView; each read checks it and throws an
     * UninitializedPropertyAccessException naming "binding" while it is still null.
     */
    public FragmentAttendeesBinding binding;
    public AttendeesPresenter presenter;
    /**
     * INVALID means no mode has been set yet; setMode stores any later value so that onViewCreated
     * can apply it once the view exists.
     */
    public EditContract.Mode mode = EditContract.Mode.INVALID;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        FragmentAttendeesBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding = null;
        }

        RecyclerView attendeeList = binding.attendeeList;
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                attendeeList.getContext(), RecyclerView.VERTICAL, false);
        attendeeList.setLayoutManager(layoutManager);
        attendeeList.addItemDecoration(
                new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        attendeeList.setAdapter(adapter);
        // Clicks go through onAddClicked, which is gated by allowEdit.
        binding.addButton.setOnClickListener(this::onAddClicked);

        EditContract.Mode mode = this.mode;
        // setMode may have run before the view existed, when it could only store the mode; calling
        // it again here hides the header and places the add button for the current layout.
        if (mode != EditContract.Mode.INVALID) {
            setMode(mode);
        }
    }

    /**
     * Called when the user requests to add a new attendee.
     * Shows the attendee dialog in create mode and passes a saved attendee to the presenter.
     *
     * @param view The view which was clicked.
     */
    private void onAddClicked(View view) {
        if (!allowEdit) {
            Logger2.debug("mAllowEdit is false, skipping onClick");
            return;
        }
        // CREATE mode with no attendee and index -1 opens an empty form; only saves reach the
        // presenter, and the remove callback does nothing.
        EditAttendeeFragmentDialog.Companion.show(this, EditContract.Mode.CREATE, null, -1,
                new EditAttendeeFragmentDialog.AttendeeListener() {
                    @Override
                    public void onAttendeeSaved(int index, Attendee attendee) {
                        Intrinsics.checkNotNullParameter(attendee, "attendee");
                        // Reads the fragment's presenter field at save time, so it uses whatever
                        // setPresenter stored most recently.
                        AttendeesPresenter presenter = getPresenter(AttendeesFragment.this);
                        if (presenter == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("presenter");
                            presenter = null;
                        }
                        presenter.addAttendee(attendee);
                    }

                    @Override
                    public void onAttendeeRemoved(int index, Attendee attendee) {
                    }
                });
    }

    @Override
    public void showAttendees(List<Attendee> attendees) {
        Intrinsics.checkNotNullParameter(attendees, "attendees");
        // The list is stored even without a view, but the refresh and the empty-view toggle run
        // only while a view exists; the stored list is drawn once onViewCreated attaches this
        // adapter.
        adapter.setAttendees(attendees);
        if (getView() != null) {
            adapter.notifyDataSetChanged();
            FragmentAttendeesBinding binding = this.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                binding = null;
            }
            // An empty list shows emptyView; any other list hides it with GONE so it takes no
            // space.
            binding.emptyView.setVisibility(attendees.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setPresenter(AttendeesPresenter presenter) {
        Intrinsics.checkNotNullParameter(presenter, "presenter");
        // Stored for onAddClicked; the listeners below call the parameter itself.
        this.presenter = presenter;
        adapter.setListener(new AttendeeRecyclerViewAdapter.Listener() {

            @Override
            public void findAttendee(Attendee attendee) {
                // The attendee's position in the adapter, e.g. 2 for the third row; -1 means it is
                // not in the list and fails the check below with IllegalStateException.
                final int position = adapter.indexOf(attendee);
                Intrinsics.checkNotNullParameter(attendee, "old");

                if (position == -1) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                EditAttendeeFragmentDialog.Companion companion =
                        EditAttendeeFragmentDialog.Companion;
                // Editing an existing row is not gated by allowEdit; the dialog gets the
                // fragment's current mode, the attendee and its position.
                companion.show(AttendeesFragment.this,
                        AttendeesFragment.getMode(AttendeesFragment.this), attendee, position,
                        new EditAttendeeFragmentDialog.AttendeeListener() {

                            @Override
                            public void onAttendeeSaved(int index, Attendee attendee) {
                                Intrinsics.checkNotNullParameter(attendee, "attendee");
                                // Updates at the position found when the dialog opened, not at the
                                // index the dialog reports.
                                presenter.updateAttendee(position, attendee);
                            }

                            @Override
                            public void onAttendeeRemoved(int index, Attendee attendee) {
                                Intrinsics.checkNotNullParameter(attendee, "attendee");
                                // Removal passes on the index the dialog reports, together with
                                // the attendee.
                                presenter.removeAttendee(index, attendee);
                            }
                        });
            }
        });
    }

    @Override
    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        FragmentAttendeesBinding binding =
                FragmentAttendeesBinding.inflate(inflater, container, false);
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(...)");
        this.binding = binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding = null;
        }
        return binding.getRoot();
    }

    @Override
    public void setMode(final EditContract.Mode mode) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        this.mode = mode;
        if (getView() != null) {
            // Only VIEW hides the header; other modes leave its visibility as it is.
            if (mode == EditContract.Mode.VIEW) {
                FragmentAttendeesBinding binding = this.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    binding = null;
                }
                binding.headerView.setVisibility(View.GONE);
            }
            FragmentAttendeesBinding binding = this.binding;
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                binding = null;
            }

            // Final copy so that the layout listener below can use it after this method returns.
            final FragmentAttendeesBinding captured = binding;
            View contentLayout = binding.contentLayout;
            Intrinsics.checkNotNullExpressionValue(contentLayout, "contentLayout");
            // In view mode the add button slides out past the right edge of the content.
            if (ViewCompat.isLaidOut(contentLayout)
                    && !contentLayout.isLayoutRequested()) {
                // 0 puts the button back at its laid-out spot; in VIEW mode it moves right by
                // contentLayout's right minus the button's left, e.g. 1080 - 920 = 160 pixels.
                int translationX = 0;
                if (mode == EditContract.Mode.VIEW) {
                    translationX = binding.addButton.getLeft();
                    translationX = contentLayout.getRight() - translationX;
                }
                binding.addButton.animate().translationX(translationX).start();
            } else {
                // Before the first layout, or while a layout is pending, the positions are not
                // final, so the same offset is computed after the next layout pass instead.
                contentLayout.addOnLayoutChangeListener(
                        new View.OnLayoutChangeListener() {

                            @Override
                            public void onLayoutChange(View view, int left, int top, int right,
                                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                Intrinsics.checkParameterIsNotNull(view, "view");
                                // Removed on its first call, so each setMode call animates once
                                // and not on every later layout.
                                view.removeOnLayoutChangeListener(this);
                                int translationX = 0;
                                if (mode == EditContract.Mode.VIEW) {
                                    translationX = captured.addButton.getLeft();
                                    translationX = view.getRight() - translationX;
                                }
                                captured.addButton.animate().translationX(translationX).start();
                            }
                        }
                );
            }
        }
    }

    /**
     * Static accessors that let the anonymous listeners read the current mode and presenter
     * fields.
     */
    public static final EditContract.Mode getMode(AttendeesFragment fragment) {
        return fragment.mode;
    }

    public static final AttendeesPresenter getPresenter(AttendeesFragment fragment) {
        return fragment.presenter;
    }
}
