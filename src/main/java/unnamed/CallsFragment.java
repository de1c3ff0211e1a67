/*
 * Shows the current calls as a vertical RecyclerView list. The presenter is supplied from outside
 * and started on every resume, and showCalls swaps in a whole new adapter built by the subclass.
 * The presenter is also passed to that adapter as the cards' MoreCalls.Listener.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.frsiplibrary.applications.FrsipApplication;

import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.Core;

import welsanor.com.root.R;

/**
 * The calls page of the more-calls screen: one card per call (CallListAdapter). Subclasses make
 * the adapter, which draws the callers' avatars.
 */
public abstract class CallsFragment extends Fragment {

    public CallsPresenter presenter;
    public RecyclerView callList;

    public abstract CallListAdapter createAdapter(FrsipApplication app, List<Call> calls, Core core, Call currentCall,
                                                  MoreCalls.Listener listener);

    public void setPresenter(CallsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_calls_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callList = view.findViewById(R.id.rvMoreCalls);
        callList.setLayoutManager(new LinearLayoutManager(requireContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no presenter set by resume time, nothing is started; setting one later does not
        // start it until the next resume.
        if (presenter != null) {
            presenter.start();
        }
    }

    public boolean isActive() {
        // isAdded alone is not enough: callList stays null until onViewCreated, and showCalls
        // dereferences it, so callers check this first.
        return isAdded() && callList != null;
    }

    /** Shows the calls, current marking the current one. */
    public void showCalls(List<Call> calls, Core core, Call current) {
        // Builds a new adapter each time instead of updating the old one; requireActivity throws
        // if the fragment is not attached.
        callList.setAdapter(createAdapter((FrsipApplication) requireActivity().getApplication(), calls, core, current, presenter));
    }
}
