/*
 * Inflates the about layout and fills its title with the app name set into the about_s string and
 * its version line with the version name, both read through AppUtils from the attached context.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import welsanor.com.root.R;

/**
 * The about screen: the app's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        String appName = AppUtils.getAppName(requireContext());
        ((TextView) view.findViewById(R.id.aboutTitle)).setText(getString(R.string.about_s, appName));
        ((TextView) view.findViewById(R.id.aboutVersion)).setText(AppUtils.getVersionName(requireContext()));
        return view;
    }
}
