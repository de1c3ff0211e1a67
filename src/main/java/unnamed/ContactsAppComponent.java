/*
 * Describes the injector shapes of the contacts feature. The top-level component is made from a
 * FrsipApplication by its Factory. Each screen type has a subcomponent whose Factory takes that
 * screen's instance and returns an injector for that instance alone.
 */
package unnamed;

import com.welsanor.contacts.refactor.chooser.ContactChooserActivity;
import com.welsanor.contacts.refactor.edit.ContactEditorActivity;
import com.welsanor.contacts.refactor.list.ContactListFragment;
import com.welsanor.contacts.refactor.main.ContactsFragment;
import com.welsanor.contacts.refactor.view.ContactViewActivity;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import dagger.android.AndroidInjector;

/**
 * The application's injector: injects the application and, through its dispatching injector, the
 * contacts screens. {@link ContactsComponent} implements it and one subcomponent per screen.
 */
public interface ContactsAppComponent extends AndroidInjector<FrsipApplication> {

  /**
   * The application given to create is the component's only input, so the component can be built
   * only after the application object exists.
   */
  interface Factory {
    ContactsAppComponent create(FrsipApplication application);
  }

  /** Injects one {@link ContactListFragment}. */
  interface ContactListFragmentComponent extends AndroidInjector<ContactListFragment> {
    /**
     * Overriding create narrows the return type from AndroidInjector to this subcomponent, so each
     * fragment instance gets a typed injector.
     */
    interface Factory extends AndroidInjector.Factory<ContactListFragment> {
      @Override
      ContactListFragmentComponent create(ContactListFragment instance);
    }
  }

  /** Injects one {@link ContactEditorActivity}. */
  interface ContactEditorActivityComponent extends AndroidInjector<ContactEditorActivity> {
    /**
     * Same shape as the list fragment's factory, for each editor activity instance.
     */
    interface Factory extends AndroidInjector.Factory<ContactEditorActivity> {
      @Override
      ContactEditorActivityComponent create(ContactEditorActivity instance);
    }
  }

  /** Injects one {@link ContactViewActivity}. */
  interface ContactViewActivityComponent extends AndroidInjector<ContactViewActivity> {
    /**
     * Builds the injector for one contact-view activity instance; the other screen factories
     * follow the same pattern.
     */
    interface Factory extends AndroidInjector.Factory<ContactViewActivity> {
      @Override
      ContactViewActivityComponent create(ContactViewActivity instance);
    }
  }

  /** Injects one {@link ContactChooserActivity}. */
  interface ContactChooserActivityComponent extends AndroidInjector<ContactChooserActivity> {
    /**
     * Builds the injector for one chooser activity instance.
     */
    interface Factory extends AndroidInjector.Factory<ContactChooserActivity> {
      @Override
      ContactChooserActivityComponent create(ContactChooserActivity instance);
    }
  }

  /** Injects one {@link ContactsFragment}. */
  interface ContactsFragmentComponent extends AndroidInjector<ContactsFragment> {
    /**
     * Builds the injector for one ContactsFragment instance, the contacts screen that holds the
     * source tabs.
     */
    interface Factory extends AndroidInjector.Factory<ContactsFragment> {
      @Override
      ContactsFragmentComponent create(ContactsFragment instance);
    }
  }
}
