package unnamed;

import androidx.fragment.app.Fragment;

/**
 * Common base of the app's own fragments (login, contacts, block list). Its subclasses use only
 * what {@link Fragment} offers.
 */
public abstract class BaseFragment extends Fragment {
}
