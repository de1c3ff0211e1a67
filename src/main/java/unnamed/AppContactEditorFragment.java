package unnamed;

/** The main screen's contact editor: the same editor as {@link ContactEditFragment}. */
public class AppContactEditorFragment extends ContactEditFragment {
}
