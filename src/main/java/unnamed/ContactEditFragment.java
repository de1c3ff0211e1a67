package unnamed;

/** The contact editor opened over the main screen's contact card; Save goes back to the card. */
public class ContactEditFragment extends ContactEditorFragment {
    @Override
    public void closeEditor() {
        requireActivity().onBackPressed();
    }
}
