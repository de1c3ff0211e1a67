/*
 * Builds the dependency graph for the contacts screens in the form of Dagger's Android injection
 * code. The root component wraps the application instance and memoizes two ContactSource providers
 * and a CoroutineDispatcher provider. It maps five screen classes to factories for per-screen
 * subcomponents, and DispatchingAndroidInjector uses that map to pick the subcomponent for each
 * screen it injects. Each subcomponent builds its own repository provider from the root providers
 * and derives four view-model providers from it. It then injects the screen with the root's
 * android injector and a ViewModelFactory over those providers. All provider fields start null, so
 * initialize must finish before any injection.
 */
package unnamed;

import androidx.lifecycle.ViewModel;

import com.welsanor.contacts.refactor.chooser.ContactChooserActivity;
import com.welsanor.contacts.refactor.data.source.ContactSource;
import com.welsanor.contacts.refactor.data.source.ContactsRepository;
import com.welsanor.contacts.refactor.edit.ContactEditorActivity;
import com.welsanor.contacts.refactor.edit.ContactEditorViewModel;
import com.welsanor.contacts.refactor.list.ContactListFragment;
import com.welsanor.contacts.refactor.list.ContactListViewModel;
import com.welsanor.contacts.refactor.main.ContactsFragment;
import com.welsanor.contacts.refactor.main.ContactsViewModel;
import com.welsanor.contacts.refactor.view.ContactViewActivity;
import com.welsanor.contacts.refactor.view.ContactViewViewModel;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;
import dagger.android.support.DaggerFragment_MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Instances come from factory().create(...) or the public constructor, and both routes run
 * initialize before returning.
 */
public final class ContactsComponent implements ContactsAppComponent {

  /**
   * Returns the same FrsipApplication that was passed to initialize on every get().
   */
  public Provider<FrsipApplication> application;
  /**
   * Memoized with DoubleCheck, so the ContactSourceFactory result is built once and shared by
   * every subcomponent of this component.
   */
  public Provider<ContactSource> contactsRepositoryProvider;
  /**
   * Memoized like contactsRepositoryProvider, but built by ModuleContactSourceFactory; the
   * subcomponents pass both sources to the repository.
   */
  public Provider<ContactSource> repositoryProviderFromModule;
  /**
   * Memoized dispatcher, passed to every repository provider the subcomponents build.
   */
  public Provider<CoroutineDispatcher> dispatcherProvider;
  /**
   * This and the four factory providers below return a new subcomponent factory on every get();
   * they are the values of injectorMap.
   */
  public Provider<ContactListFragmentComponent.Factory> listSubcomponentFactoryProvider;
  public Provider<ContactEditorActivityComponent.Factory> editorSubcomponentFactoryProvider;
  public Provider<ContactViewActivityComponent.Factory> viewSubcomponentFactoryProvider;
  public Provider<ContactChooserActivityComponent.Factory> chooserSubcomponentFactoryProvider;
  public Provider<ContactsFragmentComponent.Factory> fragmentSubcomponentFactoryProvider;

  /**
   * Runs initialize at once, so the component can inject as soon as it is constructed.
   */
  public ContactsComponent(FrsipApplication application) {

    initialize(application);
  }

  /**
   * Entry point for callers that build the graph through the Factory interface rather than the
   * constructor.
   */
  public static ContactsAppComponent.Factory factory() {
    return new ContactsComponentFactory();
  }

  public static final class ContactsComponentFactory implements ContactsAppComponent.Factory {
    @Override
    public ContactsAppComponent create(FrsipApplication application) {
      // A null application throws here, so the application provider never hands back null.
      Preconditions.checkNotNull(application);
      return new ContactsComponent(application);
    }
  }

  /**
   * These static accessors return the field's current value. The subcomponents call them from
   * their own initialize, which runs only after the root's initialize has filled the fields.
   */
  public static Provider getApplicationProvider(ContactsComponent instance) {
    return instance.application;
  }

  public static Provider getContactsRepositoryProvider(ContactsComponent instance) {
    return instance.contactsRepositoryProvider;
  }

  public static Provider getRepositoryProvider(ContactsComponent instance) {
    return instance.repositoryProviderFromModule;
  }

  public static Provider getDispatcherProvider(ContactsComponent instance) {
    return instance.dispatcherProvider;
  }

  /**
   * Creates a new DispatchingAndroidInjector on each call from the class-keyed injectorMap and an
   * empty string-keyed map, so only the five classes in injectorMap can be injected through it.
   */
  public final DispatchingAndroidInjector<Object> androidInjector() {
    return DispatchingAndroidInjector_Factory.newInstance(injectorMap(), Collections.emptyMap());
  }

  /**
   * Used by every subcomponent's inject method, so each screen injection gets a freshly built
   * dispatching injector.
   */
  public static DispatchingAndroidInjector getAndroidInjector(ContactsComponent instance) {
    return instance.androidInjector();
  }

  /**
   * Rebuilt on every call; the builder is sized for the five entries, and the raw Provider casts
   * let the typed factory providers fit the wildcard value type. Adding a screen means adding a
   * factory provider field, setting it in initialize, putting it here and raising the size hint.
   */
  public final Map<Class<?>, Provider<AndroidInjector.Factory<?>>> injectorMap() {
    return MapBuilder.<Class<?>, Provider<AndroidInjector.Factory<?>>>newMapBuilder(5)
        .put(ContactListFragment.class, (Provider) listSubcomponentFactoryProvider)
        .put(ContactEditorActivity.class, (Provider) editorSubcomponentFactoryProvider)
        .put(ContactViewActivity.class, (Provider) viewSubcomponentFactoryProvider)
        .put(ContactChooserActivity.class, (Provider) chooserSubcomponentFactoryProvider)
        .put(ContactsFragment.class, (Provider) fragmentSubcomponentFactoryProvider)
        .build();
  }

  /**
   * Factory for ContactListFragment. As a non-static inner class it is bound to this component,
   * and each subcomponent it creates reads this component's providers.
   */
  public final class ContactListSubcomponentFactory implements ContactListFragmentComponent.Factory {
    @Override
    public ContactListFragmentComponent create(ContactListFragment instance) {
      // A null fragment throws before any subcomponent is built.
      Preconditions.checkNotNull(instance);
      return new ContactListSubcomponent(instance);
    }
  }

  /**
   * Same pattern for ContactEditorActivity: it rejects null, then builds a new subcomponent per
   * create call.
   */
  public final class ContactEditorSubcomponentFactory implements ContactEditorActivityComponent.Factory {
    @Override
    public ContactEditorActivityComponent create(ContactEditorActivity instance) {
      Preconditions.checkNotNull(instance);
      return new ContactEditorSubcomponent(instance);
    }
  }

  /**
   * Same pattern for ContactViewActivity.
   */
  public final class ContactViewSubcomponentFactory implements ContactViewActivityComponent.Factory {
    @Override
    public ContactViewActivityComponent create(ContactViewActivity instance) {
      Preconditions.checkNotNull(instance);
      return new ContactViewSubcomponent(instance);
    }
  }

  /**
   * Same pattern for ContactChooserActivity.
   */
  public final class ContactChooserSubcomponentFactory implements ContactChooserActivityComponent.Factory {
    @Override
    public ContactChooserActivityComponent create(ContactChooserActivity instance) {
      Preconditions.checkNotNull(instance);
      return new ContactChooserSubcomponent(instance);
    }
  }

  /**
   * Same pattern for ContactsFragment.
   */
  public final class ContactsFragmentSubcomponentFactory implements ContactsFragmentComponent.Factory {
    @Override
    public ContactsFragmentComponent create(ContactsFragment instance) {
      Preconditions.checkNotNull(instance);
      return new ContactsFragmentSubcomponent(instance);
    }
  }

  /**
   * Graph for one ContactListFragment injection. Each create call makes a new instance, so its
   * providers are not shared with other subcomponents.
   */
  public final class ContactListSubcomponent implements ContactListFragmentComponent {
    /**
     * Built from the root's application, both contact sources and the dispatcher; unlike those
     * root providers, it is not wrapped in DoubleCheck here.
     */
    public Provider<ContactsRepository> repositoryProvider;

    /**
     * This and the three view-model providers below all draw on repositoryProvider.
     */
    public Provider<ContactListViewModel> listViewModelProvider;

    public Provider<ContactEditorViewModel> editorViewModelProvider;

    public Provider<ContactViewViewModel> viewViewModelProvider;

    public Provider<ContactsViewModel> contactsViewModelProvider;

    /**
     * initialize runs here, so the providers exist before inject can be called.
     */
    public ContactListSubcomponent(ContactListFragment instance) {

      initialize(instance);
    }

    /**
     * Builds a new ViewModelFactory on each call over a freshly built viewModelMap.
     */
    private ViewModelFactory viewModelFactory() {
      return new ViewModelFactory(viewModelMap());
    }

    /**
     * Sets the fragment's android injector from the root, then its viewModelFactory field, and
     * returns the same fragment.
     */
    public final ContactListFragment injectContactListFragment(ContactListFragment instance) {
      DaggerFragment_MembersInjector.injectAndroidInjector(instance,
          ContactsComponent.getAndroidInjector(ContactsComponent.this));instance.viewModelFactory = viewModelFactory();
      return instance;
    }

    /**
     * Maps each of the four view-model classes to its provider; the raw casts make the typed
     * providers fit Provider<ViewModel>.
     */
    private Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelMap() {
      return MapBuilder.<Class<? extends ViewModel>, Provider<ViewModel>>newMapBuilder(4)
          .put(ContactListViewModel.class, (Provider)listViewModelProvider)
          .put(ContactEditorViewModel.class, (Provider)editorViewModelProvider)
          .put(ContactViewViewModel.class, (Provider)viewViewModelProvider)
          .put(ContactsViewModel.class, (Provider)contactsViewModelProvider)
          .build();
    }

    /**
     * repositoryProvider is assigned first because the four view-model factories take it as their
     * argument; reversing the order would hand them null.
     */
    public final void initialize(final ContactListFragment instance) {
      this.repositoryProvider =
          ContactsRepositoryFactory.create(ContactsComponent.getApplicationProvider(ContactsComponent.this),
              getContactsRepositoryProvider(ContactsComponent.this),
              getRepositoryProvider(ContactsComponent.this),
              getDispatcherProvider(ContactsComponent.this));
      this.listViewModelProvider = ContactListViewModelFactory.create(repositoryProvider);
      this.editorViewModelProvider = ContactEditorViewModelFactory.create(repositoryProvider);
      this.viewViewModelProvider = ContactViewViewModelFactory.create(repositoryProvider);
      this.contactsViewModelProvider = ContactsViewModelFactory.create(repositoryProvider);

    }

    /**
     * Implements the subcomponent interface by delegating to injectContactListFragment.
     */
    @Override
    public void inject(ContactListFragment arg0) {
      injectContactListFragment(arg0);
    }
  }

  /**
   * Same graph as ContactListSubcomponent, built for ContactEditorActivity; only the members
   * injector differs, since activities use DaggerAppCompatActivity_MembersInjector.
   */
  public final class ContactEditorSubcomponent implements ContactEditorActivityComponent {
    public Provider<ContactsRepository> repositoryProvider;

    public Provider<ContactListViewModel> listViewModelProvider;

    public Provider<ContactEditorViewModel> editorViewModelProvider;

    public Provider<ContactViewViewModel> viewViewModelProvider;

    public Provider<ContactsViewModel> contactsViewModelProvider;

    public ContactEditorSubcomponent(ContactEditorActivity instance) {

      initialize(instance);
    }

    private ViewModelFactory viewModelFactory() {
      return new ViewModelFactory(viewModelMap());
    }

    /**
     * Fills the activity's android injector and viewModelFactory fields and returns the activity.
     */
    public final ContactEditorActivity injectContactEditorActivity(ContactEditorActivity instance) {
     DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance,
          ContactsComponent.getAndroidInjector(ContactsComponent.this));instance.viewModelFactory = viewModelFactory();
      return instance;
    }

    private Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelMap() {
      return MapBuilder.<Class<? extends ViewModel>, Provider<ViewModel>>newMapBuilder(4)
          .put(ContactListViewModel.class, (Provider)listViewModelProvider)
          .put(ContactEditorViewModel.class, (Provider)editorViewModelProvider)
          .put(ContactViewViewModel.class, (Provider)viewViewModelProvider)
          .put(ContactsViewModel.class, (Provider)contactsViewModelProvider)
          .build();
    }

    /**
     * Same order rule as the other subcomponents: the repository provider first, then the
     * view-model providers that take it.
     */
    public final void initialize(final ContactEditorActivity instance) {
      this.repositoryProvider =
          ContactsRepositoryFactory.create(ContactsComponent.getApplicationProvider(ContactsComponent.this),
              getContactsRepositoryProvider(ContactsComponent.this),
              getRepositoryProvider(ContactsComponent.this),
              getDispatcherProvider(ContactsComponent.this));
      this.listViewModelProvider = ContactListViewModelFactory.create(repositoryProvider);
      this.editorViewModelProvider = ContactEditorViewModelFactory.create(repositoryProvider);
      this.viewViewModelProvider = ContactViewViewModelFactory.create(repositoryProvider);
      this.contactsViewModelProvider = ContactsViewModelFactory.create(repositoryProvider);

    }

    @Override
    public void inject(ContactEditorActivity arg0) {
      injectContactEditorActivity(arg0);
    }
  }

  /**
   * Same graph again, built for ContactViewActivity and injected through the activity members
   * injector.
   */
  public final class ContactViewSubcomponent implements ContactViewActivityComponent {
    public Provider<ContactsRepository> repositoryProvider;

    public Provider<ContactListViewModel> listViewModelProvider;

    public Provider<ContactEditorViewModel> editorViewModelProvider;

    public Provider<ContactViewViewModel> viewViewModelProvider;

    public Provider<ContactsViewModel> contactsViewModelProvider;

    public ContactViewSubcomponent(ContactViewActivity instance) {

      initialize(instance);
    }

    private ViewModelFactory viewModelFactory() {
      return new ViewModelFactory(viewModelMap());
    }

    public final ContactViewActivity injectContactViewActivity(ContactViewActivity instance) {
      DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance,
          ContactsComponent.getAndroidInjector(ContactsComponent.this));instance.viewModelFactory = viewModelFactory();
      return instance;
    }

    private Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelMap() {
      return MapBuilder.<Class<? extends ViewModel>, Provider<ViewModel>>newMapBuilder(4)
          .put(ContactListViewModel.class, (Provider)listViewModelProvider)
          .put(ContactEditorViewModel.class, (Provider)editorViewModelProvider)
          .put(ContactViewViewModel.class, (Provider)viewViewModelProvider)
          .put(ContactsViewModel.class, (Provider)contactsViewModelProvider)
          .build();
    }

    public final void initialize(final ContactViewActivity instance) {
      this.repositoryProvider =
          ContactsRepositoryFactory.create(ContactsComponent.getApplicationProvider(ContactsComponent.this),
              getContactsRepositoryProvider(ContactsComponent.this),
              getRepositoryProvider(ContactsComponent.this),
              getDispatcherProvider(ContactsComponent.this));
      this.listViewModelProvider = ContactListViewModelFactory.create(repositoryProvider);
      this.editorViewModelProvider = ContactEditorViewModelFactory.create(repositoryProvider);
      this.viewViewModelProvider = ContactViewViewModelFactory.create(repositoryProvider);
      this.contactsViewModelProvider = ContactsViewModelFactory.create(repositoryProvider);

    }

    @Override
    public void inject(ContactViewActivity arg0) {
      injectContactViewActivity(arg0);
    }
  }

  /**
   * Same graph for ContactChooserActivity; here viewModelFactory and viewModelMap are public
   * rather than private.
   */
  public final class ContactChooserSubcomponent implements ContactChooserActivityComponent {
    public Provider<ContactsRepository> repositoryProvider;

    public Provider<ContactListViewModel> listViewModelProvider;

    public Provider<ContactEditorViewModel> editorViewModelProvider;

    public Provider<ContactViewViewModel> viewViewModelProvider;

    public Provider<ContactsViewModel> contactsViewModelProvider;

    public ContactChooserSubcomponent(ContactChooserActivity instance) {
      initialize(instance);
    }

    public final ViewModelFactory viewModelFactory() {
      return new ViewModelFactory(viewModelMap());
    }

    public final ContactChooserActivity injectContactChooserActivity(ContactChooserActivity instance) {
      DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance,
          ContactsComponent.getAndroidInjector(ContactsComponent.this));instance.viewModelFactory = viewModelFactory();
      return instance;
    }

    public final Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelMap() {
      return MapBuilder.<Class<? extends ViewModel>, Provider<ViewModel>>newMapBuilder(4)
          .put(ContactListViewModel.class, (Provider)listViewModelProvider)
          .put(ContactEditorViewModel.class, (Provider)editorViewModelProvider)
          .put(ContactViewViewModel.class, (Provider)viewViewModelProvider)
          .put(ContactsViewModel.class, (Provider)contactsViewModelProvider)
          .build();
    }

    public final void initialize(final ContactChooserActivity instance) {
      this.repositoryProvider =
          ContactsRepositoryFactory.create(ContactsComponent.getApplicationProvider(ContactsComponent.this),
              getContactsRepositoryProvider(ContactsComponent.this),
              getRepositoryProvider(ContactsComponent.this),
              getDispatcherProvider(ContactsComponent.this));
      this.listViewModelProvider = ContactListViewModelFactory.create(repositoryProvider);
      this.editorViewModelProvider = ContactEditorViewModelFactory.create(repositoryProvider);
      this.viewViewModelProvider = ContactViewViewModelFactory.create(repositoryProvider);
      this.contactsViewModelProvider = ContactsViewModelFactory.create(repositoryProvider);

    }

    @Override
    public void inject(ContactChooserActivity arg0) {
      injectContactChooserActivity(arg0);
    }
  }

  /**
   * Same graph for ContactsFragment, injected through the fragment members injector like
   * ContactListSubcomponent.
   */
  public final class ContactsFragmentSubcomponent implements ContactsFragmentComponent {
    public Provider<ContactsRepository> repositoryProvider;

    public Provider<ContactListViewModel> listViewModelProvider;

    public Provider<ContactEditorViewModel> editorViewModelProvider;

    public Provider<ContactViewViewModel> viewViewModelProvider;

    public Provider<ContactsViewModel> contactsViewModelProvider;

    public ContactsFragmentSubcomponent(ContactsFragment instance) {

      initialize(instance);

    }

    private ViewModelFactory viewModelFactory() {
      return new ViewModelFactory(viewModelMap());
    }

    public final ContactsFragment injectContactsFragment(ContactsFragment instance) {
     DaggerFragment_MembersInjector.injectAndroidInjector(instance,
          ContactsComponent.getAndroidInjector(ContactsComponent.this));instance.viewModelFactory = viewModelFactory();
      return instance;
    }

    private Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelMap() {
      return MapBuilder.<Class<? extends ViewModel>, Provider<ViewModel>>newMapBuilder(4)
          .put(ContactListViewModel.class, (Provider) listViewModelProvider)
          .put(ContactEditorViewModel.class, (Provider) editorViewModelProvider)
          .put(ContactViewViewModel.class, (Provider) viewViewModelProvider)
          .put(ContactsViewModel.class, (Provider) contactsViewModelProvider)
          .build();
    }

    public final void initialize(final ContactsFragment instance) {
      this.repositoryProvider =
          ContactsRepositoryFactory.create(ContactsComponent.getApplicationProvider(ContactsComponent.this),
              getContactsRepositoryProvider(ContactsComponent.this),
              getRepositoryProvider(ContactsComponent.this),
              getDispatcherProvider(ContactsComponent.this));
      this.listViewModelProvider = ContactListViewModelFactory.create(repositoryProvider);
      this.editorViewModelProvider = ContactEditorViewModelFactory.create(repositoryProvider);
      this.viewViewModelProvider = ContactViewViewModelFactory.create(repositoryProvider);
      this.contactsViewModelProvider = ContactsViewModelFactory.create(repositoryProvider);

    }

    @Override
    public void inject(ContactsFragment arg0) {
      injectContactsFragment(arg0);
    }
  }

  /**
   * Gives the application its android injector, which resolves screens through injectorMap.
   */
  public final FrsipApplication injectFrsipApplication(FrsipApplication instance) {
    DaggerApplication_MembersInjector.injectAndroidInjector(instance, androidInjector());
    return instance;
  }

  /**
   * Assigns the five factory providers first, then the application and the providers derived from
   * it. application must be set before the two contact source factories run, because they receive
   * this.application; reading it earlier would hand them null.
   */
  @SuppressWarnings("unchecked")
  public final void initialize(final FrsipApplication application) {
    // The anonymous providers capture only this component, so they can be created before the other
    // fields; each get() returns a new factory.
    this.listSubcomponentFactoryProvider =
        new Provider<ContactListFragmentComponent.Factory>() {
          @Override
          public ContactListFragmentComponent.Factory get() {
            return new ContactListSubcomponentFactory();
          }
        };
    this.editorSubcomponentFactoryProvider =
        new Provider<ContactEditorActivityComponent.Factory>() {
          @Override
          public ContactEditorActivityComponent.Factory get() {
            return new ContactEditorSubcomponentFactory();
          }
        };
    this.viewSubcomponentFactoryProvider =
        new Provider<ContactViewActivityComponent.Factory>() {
          @Override
          public ContactViewActivityComponent.Factory get() {
            return new ContactViewSubcomponentFactory();
          }
        };
    this.chooserSubcomponentFactoryProvider =
        new Provider<ContactChooserActivityComponent.Factory>() {
          @Override
          public ContactChooserActivityComponent.Factory get() {
            return new ContactChooserSubcomponentFactory();
          }
        };
    this.fragmentSubcomponentFactoryProvider =
        new Provider<ContactsFragmentComponent.Factory>() {
          @Override
          public ContactsFragmentComponent.Factory get() {
            return new ContactsFragmentSubcomponentFactory();
          }
        };

    // Wraps the given application so that the factories below can depend on it.
    this.application = InstanceFactory.create(application);
    // With DoubleCheck, the first get() builds the source and later calls return the same one.
    this.contactsRepositoryProvider =
        DoubleCheck.provider(ContactSourceFactory.create(this.application));
    this.repositoryProviderFromModule =
        DoubleCheck.provider(ModuleContactSourceFactory.create(this.application));
    // The dispatcher is memoized the same way, so every repository provider built in the
    // subcomponents gets one instance.
    this.dispatcherProvider =
        DoubleCheck.provider(DispatcherFactory.create());
  }

  /**
   * Injection entry for the application; delegates to injectFrsipApplication.
   */
  @Override
  public void inject(FrsipApplication arg0) {
    injectFrsipApplication(arg0);
  }
}
