/*
 * Edit screen for one text shortcut held in the activity-scoped ShortcutsViewModel. onCreateView
 * reads the index, and onViewCreated then binds the views, preloads the existing text and wires
 * the listeners in that order. Save trims the text and hands it with the index to saveShortcut.
 * Only a true result closes the screen through a back press. Text at or above 500 characters makes
 * the view model show a length notice.
 */
package unnamed;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welsanor.messaging.R;

import java.util.List;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ShortcutEditFragment extends Fragment {
    public EditText etShortcut;
    public ShortcutsViewModel shortcutsViewModel;
    public Button btSave;
    /**
     * -1 means no existing shortcut is preloaded; onCreateView sets it from the arguments.
     */
    public int shortcutIndex = -1;

    /**
     * Static accessor the anonymous TextWatcher uses to reach the view model.
     */
    public static final ShortcutsViewModel getShortcutsViewModel(ShortcutEditFragment fragment) {
        return fragment.shortcutsViewModel;
    }

    /**
     * Must run first: loadShortcut and setupListeners read etShortcut and btSave.
     */
    private final void bindViews(View view) {
        View findViewById = view.findViewById(R.id.content_shortcut);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.etShortcut = (EditText) findViewById;
        View findViewById2 = view.findViewById(R.id.save_shortcut);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.btSave = (Button) findViewById2;
    }

    /**
     * Click handler; the view model and text field must already be set by onViewCreated.
     */
    public static final void onSaveClicked(ShortcutEditFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ShortcutsViewModel shortcutsViewModel = fragment.shortcutsViewModel;
        if (shortcutsViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("shortcutsViewModel");
            shortcutsViewModel = null;
        }
        FragmentActivity activity = fragment.requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
        EditText editText = fragment.etShortcut;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etShortcut");
            editText = null;
        }
        // Surrounding whitespace is dropped, so "  hi " is saved as "hi"; the screen stays open
        // when saveShortcut returns false.
        if (shortcutsViewModel.saveShortcut(activity, StringsKt.trim((CharSequence) editText.getText().toString()).toString(), fragment.shortcutIndex)) {
            fragment.finishEditing();
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(rootView, "view");
        // Loading before setupListeners means preloaded text is set before the watcher exists, so
        // it never raises the length notice.
        bindViews(rootView);
        loadShortcut();
        setupListeners();
        super.onViewCreated(rootView, savedInstanceState);
    }

    public final void finishEditing() {
        // Leaves the screen through the activity's back handling.
        requireActivity().onBackPressed();
    }

    public final void loadShortcut() {
        // Scoped to the activity, so this fragment shares the model instance with others in the
        // same activity.
        ShortcutsViewModel shortcutsViewModel = new androidx.lifecycle.ViewModelProvider(requireActivity()).get(ShortcutsViewModel.class);
        this.shortcutsViewModel = shortcutsViewModel;
        if (shortcutsViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("shortcutsViewModel");
            shortcutsViewModel = null;
        }
        List<String> shortcuts = shortcutsViewModel.getShortcutList().getValue();
        // An index of -1, a null list or an empty list leaves the field blank for a new shortcut.
        if (shortcuts == null || this.shortcutIndex == -1 || shortcuts.isEmpty()) {
            return;
        }
        TextView textView = this.etShortcut;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etShortcut");
            textView = null;
        }
        // The index is used directly as a list position.
        textView.setText(shortcuts.get(this.shortcutIndex));
    }

    public final void setupListeners() {
        Button button = this.btSave;
        TextView textView = null;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btSave");
            button = null;
        }
        button.setOnClickListener(view -> onSaveClicked(this, view));
        TextView textView2 = this.etShortcut;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("etShortcut");
        } else {
            textView = textView2;
        }

        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Intrinsics.checkNotNull(charSequence);
                // Each change at 500 or more characters sets the notice again; nothing here clears
                // it when the text gets shorter.
                if (charSequence.length() >= 500) {
                    ShortcutsViewModel shortcutsViewModel = getShortcutsViewModel(ShortcutEditFragment.this);
                    if (shortcutsViewModel == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("shortcutsViewModel");
                        shortcutsViewModel = null;
                    }
                    String string = ShortcutEditFragment.this.getResources().getString(R.string.max_length_notice);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    shortcutsViewModel.setErrorMessage(string);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        Bundle arguments = getArguments();
        // A bundle without the key gives 0 from getInt, so the first shortcut is edited; only
        // absent arguments give -1.
        this.shortcutIndex = arguments != null ? arguments.getInt("content_shortcut") : -1;
        return layoutInflater.inflate(R.layout.fragment_message_shortcut_edit, viewGroup, false);
    }
}
