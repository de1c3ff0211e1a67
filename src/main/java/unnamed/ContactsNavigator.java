package unnamed;

/**
 * Navigation for a settings screen of four preference rows (BaseSettingsFragment), plus
 * Startable's start: each row's click is handed to the navigator.
 */
public interface ContactsNavigator extends Startable {

    public void onFirstPreferenceClick();

    public void onSecondPreferenceClick();

    public void onThirdPreferenceClick();

    public void onFourthPreferenceClick();
}
