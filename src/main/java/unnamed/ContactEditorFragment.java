/*
 * Reads the record from the static editingContact field when the view is created, fills six text
 * fields from it, and on Save copies them back. It then asks the record to write its own row and
 * calls the subclass's closeEditor. Without a record the fields stay empty and Save only closes. A
 * failed write keeps the editor open and shows a short toast, so the user can try again.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import welsanor.com.root.R;

/**
 * Edits the signed-in user's own phonebook record, the one the contact card published in
 * {@link FrsipContactDetailFragment#editingContact} before opening the editor. Save writes the fields
 * back to the record's row and closes the editor the way its host needs.
 */
public abstract class ContactEditorFragment extends Fragment {

    public ContactDatabase contact;
    public EditText firstName;
    public EditText lastName;
    public EditText phoneNumber;
    public EditText mobileNumber;
    public EditText email;
    public EditText jobTitle;

    /** Leaves the editor once the record is saved. */
    public abstract void closeEditor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The record is read only here, so the contact card must set editingContact before the
        // editor's view is built. A later change to that field is not seen by an editor already
        // open.
        contact = FrsipContactDetailFragment.editingContact;
        firstName = view.findViewById(R.id.editorFirstName);
        lastName = view.findViewById(R.id.editorLastName);
        phoneNumber = view.findViewById(R.id.editorPhone);
        mobileNumber = view.findViewById(R.id.editorMobile);
        email = view.findViewById(R.id.editorEmail);
        jobTitle = view.findViewById(R.id.editorJobTitle);
        if (contact != null) {
            firstName.setText(contact.firstName);
            lastName.setText(contact.lastName);
            phoneNumber.setText(contact.phoneNumber);
            mobileNumber.setText(contact.mobileNumber);
            email.setText(contact.email);
            jobTitle.setText(contact.jobTitle);
        }
        view.findViewById(R.id.editorSave).setOnClickListener(v -> save());
    }

    public void save() {
        if (contact == null) {
            closeEditor();
            return;
        }
        contact.setFirstName(firstName.getText().toString());
        contact.setLastName(lastName.getText().toString());
        contact.phoneNumber = phoneNumber.getText().toString();
        contact.mobileNumber = mobileNumber.getText().toString();
        contact.email = email.getText().toString();
        contact.jobTitle = jobTitle.getText().toString();
        // Only the boolean from updateSelf decides whether to leave. The in-memory record already
        // holds the edited values either way.
        if (contact.updateSelf()) {
            closeEditor();
        } else {
            Toast.makeText(requireContext(), R.string.contact_editor_save_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
