package unnamed;

/**
 * Navigation actions for the contacts screens, plus Startable's start.
 */
public interface ContactsNavigator extends Startable {

    public void navigateToEditor();

    public void navigateToChooser();

    public void navigateToMultiChooser();

    public void navigateBack();
}
