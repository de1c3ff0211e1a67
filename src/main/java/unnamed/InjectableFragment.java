/*
 * Fragment base that has its fields injected by Dagger on attach and offers its injected
 * DispatchingAndroidInjector through androidInjector.
 */
package unnamed;

import android.content.Context;

import androidx.fragment.app.Fragment;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Inject;

public abstract class InjectableFragment extends Fragment implements HasAndroidInjector {
    @Inject
    public DispatchingAndroidInjector<Object> injector;

    @Override
    public AndroidInjector<Object> androidInjector() {
        return this.injector;
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, so the injected fields are set before the rest of
        // attach.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }
}
