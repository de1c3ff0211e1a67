package unnamed;

/** The contact editor of RootRemoteContactEditorActivity; Save closes that screen. */
public class RemoteContactEditorFragment extends ContactEditorFragment {
    @Override
    public void closeEditor() {
        requireActivity().finish();
    }
}
