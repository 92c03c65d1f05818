/*
 * Wires the application's object graph: a root component owns every long-lived repository, cache
 * and coroutine helper, and child components for retained state, activities, fragments, views,
 * view models and services are built from it by small builders that each demand their one Android
 * object before build(). Every child keeps references to its parents, so child code reads shared
 * objects straight from the root's provider fields instead of holding copies. Each component
 * creates objects through a SwitchingProvider whose integer id picks one constructor or module
 * call, and wrapping that provider in DoubleCheck makes it build once per component instance and
 * return the same object afterwards. Objects are created lazily, on the first get(), so a
 * repository is built only when an injection or another binding first asks for it. The builder
 * from builder() must receive an ApplicationContextModule; the other three modules are created
 * with no-argument constructors when not supplied.
 */
package com.dorderio.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import com.dorderio.app.activity.AccountSetupActivity;
import com.dorderio.app.activity.AudioPickerActivity;
import com.dorderio.app.activity.PhotoPickerActivity;
import com.dorderio.app.activity.ResizeActivity;
import com.dorderio.app.activity.TemplateAutomationActivity;
import com.dorderio.app.activity.VideoPickerActivity;
import com.dorderio.app.activity.businesscard.CardEditorActivity;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.EditProfileActivity;
import com.dorderio.app.activity.main.EditorViewModel;
import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.app.activity.main.FormatSelectionActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.activity.main.OrderPrintActivity;
import com.dorderio.app.activity.main.PageOrderActivity;
import com.dorderio.app.activity.main.SchedulePostActivity;
import com.dorderio.app.activity.main.SettingsActivity;
import com.dorderio.app.domain.GetUpdatedLicensesUseCase;
import com.dorderio.app.domain.MediaPagination;
import com.dorderio.app.domain.SearchOptionsUseCase;
import com.dorderio.app.domain.UpdateDataAgeUseCase;
import com.dorderio.app.fragments.Placeholders;
import com.dorderio.app.fragments.QrCode;
import com.dorderio.app.fragments.Team;
import com.dorderio.app.fragments.UpdateWorkspace;
import com.dorderio.app.fragments.UserProjects;
import com.dorderio.app.fragments.businesscard.tour.CardTypeFragment;
import com.dorderio.app.fragments.create.Create;
import com.dorderio.app.fragments.create.FormatOrder;
import com.dorderio.app.fragments.create.Formats;
import com.dorderio.app.fragments.create.ImageViewer;
import com.dorderio.app.fragments.create.LogoOptions;
import com.dorderio.app.fragments.create.MediaPickerViewModel;
import com.dorderio.app.fragments.create.OnlinePhotoPicker;
import com.dorderio.app.fragments.editor.PageOrder;
import com.dorderio.app.fragments.editor.PullOutAiText;
import com.dorderio.app.fragments.editor.PullOutAiTextViewModel;
import com.dorderio.app.fragments.library.BrandKitFields;
import com.dorderio.app.fragments.template.Templates;
import com.dorderio.app.fragments.tour.DigitalCard;
import com.dorderio.app.fragments.tour.QrFields;
import com.dorderio.app.model.Cache;
import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.Media;
import com.dorderio.app.model.SizeRepository;
import com.dorderio.app.model.VersionedEndpointsRepository;
import com.dorderio.app.network.ApiService;
import com.dorderio.app.network.ConfigRepository;
import com.dorderio.app.network.ConfigRepositoryProperties;
import com.dorderio.app.network.DigitalCardRepository;
import com.dorderio.app.network.PaymentRepository;
import com.dorderio.app.network.Repository;
import com.dorderio.app.network.UserRepository;
import com.dorderio.app.network.model.CacheFile;
import com.dorderio.app.ui.GlobalErrorHandler;
import com.dorderio.app.viewmodel.businesscard.CardLoginViewModel;
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel;
import com.dorderio.app.viewmodel.credits.CreditPacksViewModel;
import com.dorderio.app.viewmodel.qrcode.QrStateToCreateQrMapper;
import com.dorderio.app.viewmodel.qrcode.QrViewModel;
import com.dorderio.app.widget.UnitFilterPicker;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.AppHooks;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import app.dispatch.BaseServiceProvider;
import app.dispatch.CacheProvider;
import app.dispatch.CoreModule;
import app.dispatch.CoroutineDispatchers;
import app.dispatch.DependencyModule;
import app.dispatch.IoScopeProvider;
import app.dispatch.NetworkModule;
import dispatch.UseCaseModule;
import kotlinx.coroutines.CoroutineScope;
import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;

import java.util.Map;
import java.util.Set;

/**
 * Works only as a namespace: builder() is the single way in, and every component and builder
 * instance lives in the nested classes below.
 */
@dagger.internal.DaggerGenerated
public final class DaggerAppComponent {
  private DaggerAppComponent() {
  }

  /**
   * Returns a fresh Builder on each call, and builders share nothing, so two calls can produce two
   * independent SingletonCImpl graphs, each with its own copy of every root-scoped object.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the four modules for the root component. The field names do not match the types:
   * dataModule holds a NetworkModule and networkModule holds a CoreModule, and SingletonCImpl
   * keeps the same pairing, so trace a binding by the module's type, not by the field name.
   */
  public static final class Builder {
    public DependencyModule appModule;

    public ApplicationContextModule applicationContextModule;

    public NetworkModule dataModule;

    public CoreModule networkModule;

    private Builder() {
    }

    /**
     * Each setter rejects null at once through checkNotNull, so a null module fails here rather
     * than later inside a provider; calling a setter twice keeps the last value.
     */
    public Builder appModule(DependencyModule appModule) {
      this.appModule = dagger.internal.Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * The one module with no default in build(); the Context and Application handed to
     * repositories and view models are read from it.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = dagger.internal.Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Three modules fall back to their no-argument constructors when unset, but
     * checkBuilderRequirement throws if applicationContextModule was never set, since cases 3, 8,
     * 11 and 12 of the root SwitchingProvider and several view model recipes read the context from
     * it.
     */
    public AppComponents.SingletonComponent build() {
      if (appModule == null) {
        this.appModule = new DependencyModule();
      }
      dagger.internal.Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      if (dataModule == null) {
        this.dataModule = new NetworkModule();
      }
      if (networkModule == null) {
        this.networkModule = new CoreModule();
      }
      // Modules are only stored at this point; constructing SingletonCImpl builds provider
      // objects, but no repository or other binding exists until some provider's get() runs.
      return new SingletonCImpl(appModule, applicationContextModule, dataModule, networkModule);
    }

    public Builder dataModule(NetworkModule dataModule) {
      this.dataModule = dagger.internal.Preconditions.checkNotNull(dataModule);
      return this;
    }

    public Builder networkModule(CoreModule networkModule) {
      this.networkModule = dagger.internal.Preconditions.checkNotNull(networkModule);
      return this;
    }
  }

  /**
   * Sits between the root and each activity component; its only own binding is the retained
   * lifecycle, and every other object its children need comes from singletonCImpl.
   */
  public static final class ActivityRetainedCImpl extends AppComponents.ActivityRetainedComponent {
    public final SingletonCImpl singletonCImpl;

    /**
     * Self reference under the name the nested providers and builders expect, so this component
     * can be passed to them as activityRetainedCImpl.
     */
    public final ActivityRetainedCImpl activityRetainedCImpl = this;

    public dagger.internal.Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    public final void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // DoubleCheck memoizes the id 0 provider, so every getActivityRetainedLifecycle() call on
      // this component returns the same RetainedLifecycleImpl, while a separately built retained
      // component gets its own.
      this.provideActivityRetainedLifecycleProvider = dagger.internal.DoubleCheck.provider(new ActivityRetainedCImpl.SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each call returns a new builder bound to this retained component and the root, so all
      // activity components built from it share this component's lifecycle object.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Maps an integer id to one creation recipe. Only id 0 exists here; any other id throws
     * AssertionError when get() is called, not when the provider is constructed.
     */
    public static final class SwitchingProvider<T> implements dagger.internal.Provider<T> {
      public final SingletonCImpl singletonCImpl;

      public final ActivityRetainedCImpl activityRetainedCImpl;

      public final int id;

      public SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        if (id == 0) {
          return (T) new dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl();
        }
        throw new AssertionError(id);
      }
    }
  }

  /**
   * Per-activity component: its inject methods copy shared objects from the root's providers into
   * an activity's fields, and it hands out builders for fragment, view and view model components
   * that keep a link back to it.
   */
  public static final class ActivityCImpl extends AppComponents.ActivityComponent {
    public final SingletonCImpl singletonCImpl;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    /**
     * Empty body, so AccountSetupActivity receives no fields from this component; the same holds
     * for every other inject override in this class whose body is empty.
     */
    @Override
    public void inject(AccountSetupActivity accountSetupActivity) {
    }

    /**
     * Fills three fields from root providers and returns the same instance. Each provider is
     * memoized, so the activity receives the very objects other activities and fragments see, not
     * fresh ones.
     */
    @CanIgnoreReturnValue
    public final AuthenticationActivity injectAuthenticationActivity2(
        AuthenticationActivity instance) {
      instance.applicationScope = singletonCImpl.applicationScopeProvider.get();
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      instance.userRepository = singletonCImpl.userRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(AudioPickerActivity audioPickerActivity) {
    }

    @Override
    public void inject(AuthenticationActivity authenticationActivity) {
      injectAuthenticationActivity2(authenticationActivity);
    }

    @Override
    public void inject(CardEditorActivity cardEditorActivity) {
    }

    @CanIgnoreReturnValue
    public final DesignEditorActivity injectDesignEditorActivity2(
        DesignEditorActivity instance) {
      // The first injection anywhere that reaches repositoryProvider builds the whole Repository
      // chain described at case 0 of the root SwitchingProvider; every later injection only reads
      // the memoized instance.
      instance.repository = singletonCImpl.repositoryProvider.get();
      instance.configRepository = singletonCImpl.configRepositoryProvider.get();
      instance.userRepository = singletonCImpl.userRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(DesignEditorActivity designEditorActivity) {
      injectDesignEditorActivity2(designEditorActivity);
    }

    @CanIgnoreReturnValue
    public final EditProfileActivity injectEditProfileActivity2(EditProfileActivity instance) {
      instance.userRepository = singletonCImpl.userRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(EditProfileActivity editProfileActivity) {
      injectEditProfileActivity2(editProfileActivity);
    }

    @CanIgnoreReturnValue
    public final ExportActivity injectExportActivity2(ExportActivity instance) {
      // The target field is named formatsRepo here while other targets use formatsRepository; the
      // value is the same shared FormatsRepository either way.
      instance.formatsRepo = singletonCImpl.formatsRepositoryProvider.get();
      instance.repository = singletonCImpl.repositoryProvider.get();
      instance.sizeRepository = singletonCImpl.sizeRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(ExportActivity exportActivity) {
      injectExportActivity2(exportActivity);
    }

    @CanIgnoreReturnValue
    public final FormatSelectionActivity injectFormatSelectionActivity2(
        FormatSelectionActivity instance) {
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      instance.repository = singletonCImpl.repositoryProvider.get();
      instance.sizeRepository = singletonCImpl.sizeRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(FormatSelectionActivity formatSelectionActivity) {
      injectFormatSelectionActivity2(formatSelectionActivity);
    }

    /**
     * Receives the same three objects, in the same order, as injectAuthenticationActivity2.
     */
    @CanIgnoreReturnValue
    public final LandingActivity injectLandingActivity2(LandingActivity instance) {
      instance.applicationScope = singletonCImpl.applicationScopeProvider.get();
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      instance.userRepository = singletonCImpl.userRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(LandingActivity landingActivity) {
      injectLandingActivity2(landingActivity);
    }

    @CanIgnoreReturnValue
    public final MainActivity injectMainActivity2(MainActivity instance) {
      // Reading repositoryProvider first means ConfigRepository, FormatsRepository and, through
      // FormatsRepository, UserRepository are already built as Repository's dependencies, so the
      // next three lines are plain lookups of memoized objects.
      instance.repository = singletonCImpl.repositoryProvider.get();
      instance.configRepository = singletonCImpl.configRepositoryProvider.get();
      instance.userRepository = singletonCImpl.userRepositoryProvider.get();
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    @Override
    public void inject(PageOrderActivity pageOrderActivity) {
    }

    /**
     * Only sizeRepository is set. SizeRepository needs just SharedPreferences and the ApiService,
     * so if this is the first injection in the process it does not construct Repository at all.
     */
    @CanIgnoreReturnValue
    public final OrderPrintActivity injectOrderPrintActivity2(OrderPrintActivity instance) {
      instance.sizeRepository = singletonCImpl.sizeRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(OrderPrintActivity orderPrintActivity) {
      injectOrderPrintActivity2(orderPrintActivity);
    }

    @Override
    public void inject(PhotoPickerActivity photoPickerActivity) {
    }

    @CanIgnoreReturnValue
    public final ResizeActivity injectResizeActivity2(ResizeActivity instance) {
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      instance.sizeRepository = singletonCImpl.sizeRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(ResizeActivity resizeActivity) {
      injectResizeActivity2(resizeActivity);
    }

    @Override
    public void inject(SchedulePostActivity schedulePostActivity) {
    }

    /**
     * Two fields from the root; if injectMainActivity2 or another Repository consumer ran earlier,
     * both lines return existing objects.
     */
    @CanIgnoreReturnValue
    public final SettingsActivity injectSettingsActivity2(SettingsActivity instance) {
      instance.userRepository = singletonCImpl.userRepositoryProvider.get();
      instance.repository = singletonCImpl.repositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(SettingsActivity settingsActivity) {
      injectSettingsActivity2(settingsActivity);
    }

    @Override
    public void inject(ToolbarActivity toolbarActivity) {
    }

    @CanIgnoreReturnValue
    public final TemplateAutomationActivity injectTemplateAutomationActivity2(
        TemplateAutomationActivity instance) {
      // Reading repository before userRepository builds UserRepository as part of Repository's
      // FormatsRepository argument, so the second line only looks it up.
      instance.repository = singletonCImpl.repositoryProvider.get();
      instance.userRepository = singletonCImpl.userRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(TemplateAutomationActivity templateAutomationActivity) {
      injectTemplateAutomationActivity2(templateAutomationActivity);
    }

    @Override
    public void inject(VideoPickerActivity videoPickerActivity) {
    }

    /**
     * New builder on each call; the fragment component it produces keeps this activity component,
     * so fragment injections and the fragment's view model factory reach back to it.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Builds a view component whose parents are this activity and its retained component; that
     * component stores its parents and binds nothing of its own.
     */
    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Pairs the view model key set with a fresh ViewModelCBuilder on every call. The builder is
     * tied to the retained component and the root, not to this activity, so view model components
     * built through it hold no reference to this ActivityCImpl.
     */
    @Override
    public dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      Map<Class<?>, Boolean> keys = getViewModelKeys();
      ViewModelCBuilder viewModelCBuilder = new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
      return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(keys, viewModelCBuilder);
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Lists seven view model class names, each mapped to TRUE. LazyClassKeyMap looks entries up
      // by class name, so each string must equal the class's fully qualified name.
      // ImmutableMap.build() throws on a duplicate key, so listing the same name twice fails the
      // first time this method runs, not at startup.
      return dagger.internal.LazyClassKeyMap.of(ImmutableMap.<String, Boolean>builderWithExpectedSize(7).put(ViewModelKeys.cardLoginViewModel, Boolean.TRUE).put(ViewModelKeys.creditPacksViewModel, Boolean.TRUE).put(ViewModelKeys.digitalCardViewModel, Boolean.TRUE).put(ViewModelKeys.editorViewModel, Boolean.TRUE).put(ViewModelKeys.mediaPickerViewModel, Boolean.TRUE).put(ViewModelKeys.pullOutAiTextViewModel, Boolean.TRUE).put(ViewModelKeys.qrViewModel, Boolean.TRUE).build());
    }

    /**
     * Returns a new builder on each call, of the same kind getHiltInternalFactoryFactory pairs
     * with the key set.
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    // Class names used as lazy map keys; the typed fields keep the classes from being removed.
    @dagger.internal.IdentifierNameString
    public static final class ViewModelKeys {
      /**
       * Each string must equal the fully qualified name of the matching typed field's class below;
       * a mismatch makes the key set above miss that view model even though its provider exists.
       */
      public static String editorViewModel = "com.dorderio.app.activity.main.EditorViewModel";

      public static String pullOutAiTextViewModel = "com.dorderio.app.fragments.editor.PullOutAiTextViewModel";

      public static String qrViewModel = "com.dorderio.app.viewmodel.qrcode.QrViewModel";

      public static String digitalCardViewModel = "com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel";

      public static String mediaPickerViewModel = "com.dorderio.app.fragments.create.MediaPickerViewModel";

      public static String cardLoginViewModel = "com.dorderio.app.viewmodel.businesscard.CardLoginViewModel";

      public static String creditPacksViewModel = "com.dorderio.app.viewmodel.credits.CreditPacksViewModel";

      @dagger.internal.KeepFieldType
      EditorViewModel editorViewModelType;

      @dagger.internal.KeepFieldType
      PullOutAiTextViewModel pullOutAiTextViewModelType;

      @dagger.internal.KeepFieldType
      QrViewModel qrViewModelType;

      @dagger.internal.KeepFieldType
      DigitalCardViewModel digitalCardViewModelType;

      @dagger.internal.KeepFieldType
      MediaPickerViewModel mediaPickerViewModelType;

      @dagger.internal.KeepFieldType
      CardLoginViewModel cardLoginViewModelType;

      @dagger.internal.KeepFieldType
      CreditPacksViewModel creditPacksViewModelType;

      private ViewModelKeys() {
      }
    }
  }

  /**
   * Per-fragment component: it owns a UseCaseModule and four memoized providers for the media
   * search use cases, and otherwise injects fragments with the root's shared repositories.
   */
  public static final class FragmentCImpl extends AppComponents.FragmentComponent {
    public final SingletonCImpl singletonCImpl;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ActivityCImpl activityCImpl;

    /**
     * The instance is created by FragmentCBuilder.build(), one per fragment component; providers 1
     * to 3 call its methods, so the use case objects they return are scoped to this fragment
     * component.
     */
    public final UseCaseModule useCaseModule;

    public final FragmentCImpl fragmentCImpl = this;

    public dagger.internal.Provider<SearchOptionsUseCase<Media>> searchOptionsUseCaseProvider;

    public dagger.internal.Provider<GetUpdatedLicensesUseCase> provideUpdatedLicensesUseCaseProvider;

    public dagger.internal.Provider<MediaPagination> provideMediaPaginationProvider;

    public dagger.internal.Provider<UpdateDataAgeUseCase> provideUpdateDataAgeUseCaseProvider;

    private FragmentCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, UseCaseModule useCaseModuleParam, Fragment fragment) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.useCaseModule = useCaseModuleParam;

      initialize(useCaseModuleParam, fragment);

    }

    @SuppressWarnings("unchecked")
    public final void initialize(final UseCaseModule useCaseModuleParam, final Fragment fragment) {
      // All four providers are memoized per fragment component. The ids do not follow assignment
      // order: each field's id must name the case that builds its type, since the unchecked cast
      // in get() would otherwise hand back an object of the wrong class and fail only where the
      // value is used. Assignment order itself does not matter, because no get() runs until
      // initialize returns.
      this.searchOptionsUseCaseProvider = dagger.internal.DoubleCheck.provider(new FragmentCImpl.SwitchingProvider<SearchOptionsUseCase<Media>>(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, 0));
      this.provideUpdatedLicensesUseCaseProvider = dagger.internal.DoubleCheck.provider(new FragmentCImpl.SwitchingProvider<GetUpdatedLicensesUseCase>(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, 3));
      this.provideMediaPaginationProvider = dagger.internal.DoubleCheck.provider(new FragmentCImpl.SwitchingProvider<MediaPagination>(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, 2));
      this.provideUpdateDataAgeUseCaseProvider = dagger.internal.DoubleCheck.provider(new FragmentCImpl.SwitchingProvider<UpdateDataAgeUseCase>(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, 1));
    }

    @CanIgnoreReturnValue
    public final BrandKitFields injectBrandKitFields(BrandKitFields instance) {
      instance.userRepository = singletonCImpl.userRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(BrandKitFields brandKitFields) {
      injectBrandKitFields(brandKitFields);
    }

    /**
     * Unlike the other overrides this one has its own name, injectCardTypeFragment, and an empty
     * body, so CardTypeFragment receives no fields.
     */
    @Override
    public void injectCardTypeFragment(CardTypeFragment cardTypeFragment) {
    }

    /**
     * Injects five shared objects; appScope is the same CoroutineScope that Repository was
     * constructed with, since both come from applicationScopeProvider.
     */
    @CanIgnoreReturnValue
    public final Create injectCreate2(Create instance) {
      instance.sizeRepository = singletonCImpl.sizeRepositoryProvider.get();
      instance.repository = singletonCImpl.repositoryProvider.get();
      instance.designRepository = singletonCImpl.designRepositoryProvider.get();
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      instance.appScope = singletonCImpl.applicationScopeProvider.get();
      return instance;
    }

    @Override
    public void inject(Create create) {
      injectCreate2(create);
    }

    @Override
    public void inject(DigitalCard digitalCard) {
    }

    /**
     * FormatOrder gets FormatsRepository first, which builds SizeRepository and UserRepository as
     * its arguments, so the two lines after it only return those objects.
     */
    @CanIgnoreReturnValue
    public final FormatOrder injectFormatOrder2(FormatOrder instance) {
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      instance.sizeRepository = singletonCImpl.sizeRepositoryProvider.get();
      instance.userRepository = singletonCImpl.userRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(FormatOrder formatOrder) {
      injectFormatOrder2(formatOrder);
    }

    @CanIgnoreReturnValue
    public final Formats injectFormats2(Formats instance) {
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      instance.designRepository = singletonCImpl.designRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(Formats formats) {
      injectFormats2(formats);
    }

    @CanIgnoreReturnValue
    public final ImageViewer injectImageViewer2(ImageViewer instance) {
      instance.sizeRepository = singletonCImpl.sizeRepositoryProvider.get();
      instance.designRepository = singletonCImpl.designRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(ImageViewer imageViewer) {
      injectImageViewer2(imageViewer);
    }

    @CanIgnoreReturnValue
    public final LogoOptions injectLogoOptions2(LogoOptions instance) {
      instance.sizeRepository = singletonCImpl.sizeRepositoryProvider.get();
      instance.designRepository = singletonCImpl.designRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(LogoOptions logoOptions) {
      injectLogoOptions2(logoOptions);
    }

    /**
     * The only injection in this class that mixes scopes: both repositories are root singletons
     * while the use cases come from this fragment component. Trace on first use:
     * searchOptionsUseCaseProvider.get() runs case 0, which fetches Repository from the root, then
     * case 1 (UpdateDataAgeUseCase, which needs AppHooks) and case 2 (MediaPagination, which needs
     * Cache); the next line runs case 3, which reuses that same Cache.
     */
    @CanIgnoreReturnValue
    public final OnlinePhotoPicker injectOnlinePhotoPicker2(OnlinePhotoPicker instance) {
      instance.sizeRepository = singletonCImpl.sizeRepositoryProvider.get();
      instance.designRepository = singletonCImpl.designRepositoryProvider.get();
      instance.searchOptionsUseCase = searchOptionsUseCaseProvider.get();
      instance.updatedLicensesUseCase = provideUpdatedLicensesUseCaseProvider.get();
      return instance;
    }

    @Override
    public void inject(OnlinePhotoPicker onlinePhotoPicker) {
      injectOnlinePhotoPicker2(onlinePhotoPicker);
    }

    @CanIgnoreReturnValue
    public final PageOrder injectPageOrder2(PageOrder instance) {
      // Four root objects; if nothing has built Repository yet, ConfigRepository and
      // FormatsRepository are built here on their own, without constructing Repository.
      instance.configRepository = singletonCImpl.configRepositoryProvider.get();
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      instance.sizeRepository = singletonCImpl.sizeRepositoryProvider.get();
      instance.designRepository = singletonCImpl.designRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(PageOrder pageOrder) {
      injectPageOrder2(pageOrder);
    }

    @Override
    public void inject(PullOutAiText pullOutAiText) {
    }

    @CanIgnoreReturnValue
    public final Placeholders injectPlaceholders2(Placeholders instance) {
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(Placeholders placeholders) {
      injectPlaceholders2(placeholders);
    }

    @Override
    public void inject(QrCode qrCode) {
    }

    @Override
    public void inject(QrFields qrFields) {
    }

    @CanIgnoreReturnValue
    public final Team injectTeam2(Team instance) {
      instance.userRepository = singletonCImpl.userRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(Team team) {
      injectTeam2(team);
    }

    /**
     * VersionedEndpointsRepository is built with singletonCImpl.dataScope(), which comes from a
     * different provider call than the applicationScope used elsewhere in this class.
     */
    @CanIgnoreReturnValue
    public final Templates injectTemplates2(Templates instance) {
      instance.versionedEndpointsRepository = singletonCImpl.versionedEndpointsRepositoryProvider.get();
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(Templates templates) {
      injectTemplates2(templates);
    }

    @CanIgnoreReturnValue
    public final UnitFilterPicker injectUnitFilterPicker2(UnitFilterPicker instance) {
      instance.userRepository = singletonCImpl.userRepositoryProvider.get();
      return instance;
    }

    /**
     * Injected through the differently named injectUnitFilterPicker rather than an inject
     * overload; only userRepository is set.
     */
    @Override
    public void injectUnitFilterPicker(UnitFilterPicker unitFilterPicker) {
      injectUnitFilterPicker2(unitFilterPicker);
    }

    /**
     * The field named dispatchers is filled from networkConfigProvider, which is the provider that
     * yields the CoroutineDispatchers object.
     */
    @CanIgnoreReturnValue
    public final UpdateWorkspace injectUpdateWorkspace2(UpdateWorkspace instance) {
      instance.repository = singletonCImpl.repositoryProvider.get();
      instance.dispatchers = singletonCImpl.networkConfigProvider.get();
      return instance;
    }

    @Override
    public void inject(UpdateWorkspace updateWorkspace) {
      injectUpdateWorkspace2(updateWorkspace);
    }

    /**
     * The target field is usersRepository, plural, while other targets use userRepository; it
     * holds the same shared UserRepository.
     */
    @CanIgnoreReturnValue
    public final UserProjects injectUserProjects2(UserProjects instance) {
      instance.appScope = singletonCImpl.applicationScopeProvider.get();
      instance.formatsRepository = singletonCImpl.formatsRepositoryProvider.get();
      instance.sizeRepository = singletonCImpl.sizeRepositoryProvider.get();
      instance.usersRepository = singletonCImpl.userRepositoryProvider.get();
      return instance;
    }

    @Override
    public void inject(UserProjects userProjects) {
      injectUserProjects2(userProjects);
    }

    @Override
    public dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Fragments reuse the activity's factory, so a fragment sees exactly the view model set
      // listed in ActivityCImpl.getViewModelKeys().
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * The view component built from this builder keeps links to the fragment, activity, retained
     * and root components but binds nothing itself.
     */
    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }

    @SuppressWarnings("unchecked")
    public static final class SwitchingProvider<T> implements dagger.internal.Provider<T> {
      public final SingletonCImpl singletonCImpl;

      public final ActivityRetainedCImpl activityRetainedCImpl;

      public final ActivityCImpl activityCImpl;

      public final FragmentCImpl fragmentCImpl;

      public final int id;

      public SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ActivityCImpl activityCImpl, FragmentCImpl fragmentCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.activityCImpl = activityCImpl;
        this.fragmentCImpl = fragmentCImpl;
        this.id = id;
      }

      @Override
      public T get() {
        // Fragment-scope recipes. Case 0 depends on cases 1 and 2 through the memoized fields on
        // fragmentCImpl, so SearchOptionsUseCase receives this fragment component's own
        // UpdateDataAgeUseCase and MediaPagination. Cases 2 and 3 both take the root Cache, so the
        // pagination and license use cases of every fragment share one cache object.
        switch (id) {
          case 0: // com.dorderio.app.domain.SearchOptionsUseCase<com.dorderio.app.model.Media>
          return (T) new SearchOptionsUseCase<Media>(singletonCImpl.repositoryProvider.get(), fragmentCImpl.provideUpdateDataAgeUseCaseProvider.get(), fragmentCImpl.provideMediaPaginationProvider.get());

          case 1: // com.dorderio.app.domain.UpdateDataAgeUseCase
          return (T) fragmentCImpl.useCaseModule.provideUpdateDataAgeUseCase(singletonCImpl.appHooksProvider.get());

          case 2: // com.dorderio.app.domain.MediaPagination
          return (T) fragmentCImpl.useCaseModule.provideMediaPagination(singletonCImpl.cacheProvider.get());

          case 3: // com.dorderio.app.domain.GetUpdatedLicensesUseCase
          return (T) fragmentCImpl.useCaseModule.provideUpdatedLicensesUseCase(singletonCImpl.cacheProvider.get());

          // An id with no case fails here with the id as the message, at the first get() rather
          // than during initialize.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Component for a view inside an activity; it only stores its parent components and provides no
   * bindings of its own.
   */
  public static final class ViewCImpl extends AppComponents.ReceiverComponent {
    public final SingletonCImpl singletonCImpl;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ActivityCImpl activityCImpl;

    public final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Component made per view model build; it holds the SavedStateHandle passed to its builder and
   * supplies that handle to the view models whose constructors take one.
   */
  public static final class ViewModelCImpl extends AppComponents.ViewModelComponent {
    /**
     * Set once from the builder and shared by every view model built through this component that
     * takes a handle.
     */
    public final SavedStateHandle savedStateHandle;

    public final SingletonCImpl singletonCImpl;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ViewModelCImpl viewModelCImpl = this;

    public dagger.internal.Provider<CreditPacksViewModel> creditPacksViewModelProvider;

    public dagger.internal.Provider<EditorViewModel> editorViewModelProvider;

    public dagger.internal.Provider<DigitalCardViewModel> digitalCardViewModelProvider;

    public dagger.internal.Provider<CardLoginViewModel> cardLoginViewModelProvider;

    public dagger.internal.Provider<MediaPickerViewModel> mediaPickerViewModelProvider;

    public dagger.internal.Provider<PullOutAiTextViewModel> pullOutAiTextViewModelProvider;

    public dagger.internal.Provider<QrStateToCreateQrMapper> qrStateToCreateQrMapperProvider;

    public dagger.internal.Provider<QrViewModel> qrViewModelProvider;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    @SuppressWarnings("unchecked")
    public final void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // The seven view model providers are plain SwitchingProviders, not DoubleCheck, so each
      // get() constructs a new view model. Only the QR mapper is memoized, which gives every
      // QrViewModel built from this component the same mapper. Worked case: two get() calls on
      // qrViewModelProvider yield two QrViewModel objects that share one QrStateToCreateQrMapper.
      this.creditPacksViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.editorViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.digitalCardViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.cardLoginViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.mediaPickerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.pullOutAiTextViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.qrStateToCreateQrMapperProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<QrStateToCreateQrMapper>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7));
      this.qrViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // The keys and providers here must stay paired with the entries in
      // ActivityCImpl.getViewModelKeys(). A class listed there but missing here would be treated as a
      // Hilt view model with nothing to build it. The raw javax.inject.Provider casts only widen each
      // typed provider to Provider<ViewModel>.
      return dagger.internal.LazyClassKeyMap.of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(7).put(ViewModelKeys.cardLoginViewModel, ((javax.inject.Provider) (cardLoginViewModelProvider))).put(ViewModelKeys.creditPacksViewModel, ((javax.inject.Provider) (creditPacksViewModelProvider))).put(ViewModelKeys.digitalCardViewModel, ((javax.inject.Provider) (digitalCardViewModelProvider))).put(ViewModelKeys.editorViewModel, ((javax.inject.Provider) (editorViewModelProvider))).put(ViewModelKeys.mediaPickerViewModel, ((javax.inject.Provider) (mediaPickerViewModelProvider))).put(ViewModelKeys.pullOutAiTextViewModel, ((javax.inject.Provider) (pullOutAiTextViewModelProvider))).put(ViewModelKeys.qrViewModel, ((javax.inject.Provider) (qrViewModelProvider))).build());
    }

    /**
     * Returns an empty map, so no view model is registered here for assisted creation and
     * getHiltViewModelMap is the only source of their providers.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return ImmutableMap.<Class<?>, Object>of();
    }

    // Class names used as lazy map keys; the typed fields keep the classes from being removed.
    @dagger.internal.IdentifierNameString
    public static final class ViewModelKeys {
      /**
       *
       * @see com.dorderio.app.activity.main.EditorViewModel
       */
      public static String editorViewModel = "com.dorderio.app.activity.main.EditorViewModel";

      /**
       *
       * @see com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
       */
      public static String digitalCardViewModel = "com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel";

      /**
       *
       * @see com.dorderio.app.fragments.editor.PullOutAiTextViewModel
       */
      public static String pullOutAiTextViewModel = "com.dorderio.app.fragments.editor.PullOutAiTextViewModel";

      /**
       *
       * @see com.dorderio.app.viewmodel.qrcode.QrViewModel
       */
      public static String qrViewModel = "com.dorderio.app.viewmodel.qrcode.QrViewModel";

      /**
       *
       * @see com.dorderio.app.viewmodel.credits.CreditPacksViewModel
       */
      public static String creditPacksViewModel = "com.dorderio.app.viewmodel.credits.CreditPacksViewModel";

      /**
       *
       * @see com.dorderio.app.viewmodel.businesscard.CardLoginViewModel
       */
      public static String cardLoginViewModel = "com.dorderio.app.viewmodel.businesscard.CardLoginViewModel";

      /**
       *
       * @see com.dorderio.app.fragments.create.MediaPickerViewModel
       */
      public static String mediaPickerViewModel = "com.dorderio.app.fragments.create.MediaPickerViewModel";

      @dagger.internal.KeepFieldType
      EditorViewModel editorViewModelType;

      @dagger.internal.KeepFieldType
      DigitalCardViewModel digitalCardViewModelType;

      @dagger.internal.KeepFieldType
      PullOutAiTextViewModel pullOutAiTextViewModelType;

      @dagger.internal.KeepFieldType
      QrViewModel qrViewModelType;

      @dagger.internal.KeepFieldType
      CreditPacksViewModel creditPacksViewModelType;

      @dagger.internal.KeepFieldType
      CardLoginViewModel cardLoginViewModelType;

      @dagger.internal.KeepFieldType
      MediaPickerViewModel mediaPickerViewModelType;

      private ViewModelKeys() {
      }
    }

    public static final class SwitchingProvider<T> implements dagger.internal.Provider<T> {
      public final SingletonCImpl singletonCImpl;

      public final ActivityRetainedCImpl activityRetainedCImpl;

      public final ViewModelCImpl viewModelCImpl;

      public final int id;

      public SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Ids 0 to 7 map to the eight providers set in initialize; the cases sit out of numeric
        // order, which is harmless because the switch matches by value. Cases 0, 4, 5 and 6 read
        // viewModelCImpl.savedStateHandle, so they all see the handle given to ViewModelCBuilder,
        // and cases 0, 1, 2 and 6 take the Application from the root's ApplicationContextModule.
        switch (id) {
          case 1: // com.dorderio.app.viewmodel.credits.CreditPacksViewModel
          return (T) new CreditPacksViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule));

          case 3: // com.dorderio.app.activity.main.EditorViewModel
          // EditorViewModel takes only the root Repository, so building it may trigger the full
          // Repository chain if nothing else has yet.
          return (T) new EditorViewModel(singletonCImpl.repositoryProvider.get());

          case 2: // com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
          return (T) new DigitalCardViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.digitalCardRepositoryProvider.get());

          case 0: // com.dorderio.app.viewmodel.businesscard.CardLoginViewModel
          return (T) new CardLoginViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.configRepositoryProvider.get(), singletonCImpl.userRepositoryProvider.get(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule));

          case 4: // com.dorderio.app.fragments.create.MediaPickerViewModel
          // MediaPickerViewModel takes the root's CoroutineDispatchers rather than any repository.
          return (T) new MediaPickerViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.networkConfigProvider.get());

          case 5: // com.dorderio.app.fragments.editor.PullOutAiTextViewModel
          return (T) new PullOutAiTextViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.repositoryProvider.get(), singletonCImpl.configRepositoryProvider.get());

          case 6: // com.dorderio.app.viewmodel.qrcode.QrViewModel
          // Reads the mapper through the memoized field rather than calling case 7 directly, so
          // the shared mapper is reused across QrViewModel builds from this component.
          return (T) new QrViewModel(viewModelCImpl.savedStateHandle, viewModelCImpl.qrStateToCreateQrMapperProvider.get(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule));

          case 7: // com.dorderio.app.viewmodel.qrcode.QrStateToCreateQrMapper
          return (T) new QrStateToCreateQrMapper();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Service-level component holding only the root; it provides nothing beyond what the root
   * already does.
   */
  public static final class ServiceCImpl extends AppComponents.ViewComponent {
    public final SingletonCImpl singletonCImpl;

    public final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service service) {
      this.singletonCImpl = singletonCImpl;


    }
  }

  /**
   * Builder for view components inside an activity; it requires a non-null View, and calling
   * view() twice keeps the last one.
   */
  public static final class ViewCBuilder implements AppComponents.ReceiverComponent.ReceiverComponentBuilder {
    public final SingletonCImpl singletonCImpl;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ActivityCImpl activityCImpl;

    public View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = dagger.internal.Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public AppComponents.ReceiverComponent build() {
      // build() throws if view() was never called, so a view component cannot be created without
      // its View.
      dagger.internal.Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Both the SavedStateHandle and the ViewModelLifecycle must be set before build(); each setter
   * rejects null, and each value left unset makes build() throw.
   */
  public static final class ViewModelCBuilder implements AppComponents.ViewModelComponent.ViewModelComponentBuilder {
    public final SingletonCImpl singletonCImpl;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public SavedStateHandle savedStateHandle;

    public ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = dagger.internal.Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = dagger.internal.Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public AppComponents.ViewModelComponent build() {
      dagger.internal.Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      dagger.internal.Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      // The builder can be reused: each build() returns a new ViewModelCImpl with fresh providers,
      // so a mapper memoized in one component is not shared with the next.
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * The root's builder for retained components; the SavedStateHandleHolder is required and build()
   * throws without it.
   */
  public static final class ActivityRetainedCBuilder implements AppComponents.ActivityRetainedComponent.ActivityRetainedComponentBuilder {
    public final SingletonCImpl singletonCImpl;

    public SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = dagger.internal.Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public AppComponents.ActivityRetainedComponent build() {
      dagger.internal.Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Requires the Activity; build() throws unless activity() was called with a non-null value
   * first.
   */
  public static final class ActivityCBuilder implements AppComponents.ActivityComponent.ActivityComponentBuilder {
    public final SingletonCImpl singletonCImpl;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = dagger.internal.Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public AppComponents.ActivityComponent build() {
      dagger.internal.Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Requires the Fragment; the parent activity, retained and root components come from the
   * activity component that created this builder.
   */
  public static final class FragmentCBuilder implements AppComponents.FragmentComponent.FragmentComponentBuilder {
    public final SingletonCImpl singletonCImpl;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ActivityCImpl activityCImpl;

    public Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = dagger.internal.Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public AppComponents.FragmentComponent build() {
      dagger.internal.Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      // A new UseCaseModule is made on every build(), unlike the root modules that come from the
      // top-level Builder, so fragment components never share a module instance.
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, new UseCaseModule(), fragment);
    }
  }

  /**
   * Builder for a view attached to a fragment; it carries all four ancestor components and
   * requires the View before build().
   */
  public static final class ViewWithFragmentCBuilder implements AppComponents.ServiceComponent.ServiceComponentBuilder {
    public final SingletonCImpl singletonCImpl;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ActivityCImpl activityCImpl;

    public final FragmentCImpl fragmentCImpl;

    public View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = dagger.internal.Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public AppComponents.ServiceComponent build() {
      dagger.internal.Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Returned by the root's serviceComponentBuilder(); it requires the Service and builds a
   * ServiceCImpl that keeps only the root.
   */
  public static final class ViewServiceCBuilder implements AppComponents.ViewComponent.ViewComponentBuilder {
    public final SingletonCImpl singletonCImpl;

    public Service service;

    private ViewServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ViewServiceCBuilder service(Service service) {
      this.service = dagger.internal.Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public AppComponents.ViewComponent build() {
      dagger.internal.Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Holds its four ancestor components and binds nothing of its own.
   */
  public static final class ViewWithFragmentCImpl extends AppComponents.ServiceComponent {
    public final SingletonCImpl singletonCImpl;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ActivityCImpl activityCImpl;

    public final FragmentCImpl fragmentCImpl;

    public final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Root component: owns the four modules and nineteen memoized providers that every child
   * component reads directly, and injects Dorderio.
   */
  public static final class SingletonCImpl extends AppComponents.SingletonComponent {
    /**
     * Same name mismatch as in the Builder: networkModule is a CoreModule and dataModule a
     * NetworkModule. SwitchingProvider calls networkModule for the ApiService, ConfigRepository
     * and SharedPreferences, and dataModule for the error handler, both cache files, the config
     * properties and the data scope.
     */
    public final DependencyModule appModule;

    public final CoreModule networkModule;

    public final NetworkModule dataModule;

    public final ApplicationContextModule applicationContextModule;

    public final SingletonCImpl singletonCImpl = this;

    /**
     * Shared scope handed to Repository and injected into several activities and fragments as
     * applicationScope or appScope.
     */
    public dagger.internal.Provider<CoroutineScope> applicationScopeProvider;

    /**
     * Despite its name this provider yields the CoroutineDispatchers object; many of the other
     * root bindings take it as a constructor or module argument.
     */
    public dagger.internal.Provider<CoroutineDispatchers> networkConfigProvider;

    public dagger.internal.Provider<GlobalErrorHandler> globalErrorHandlerProvider;

    /**
     * One ApiService per root component; every repository built in this component takes it.
     */
    public dagger.internal.Provider<ApiService> apiClientProvider;

    /**
     * Two CacheFile bindings exist: this one (id 6) feeds ConfigRepository, and
     * provideThumbnailCacheFileProvider (id 15) feeds Repository; they come from different
     * dataModule methods.
     */
    public dagger.internal.Provider<CacheFile> cacheFileProvider;

    public dagger.internal.Provider<ConfigRepository> configRepositoryProvider;

    public dagger.internal.Provider<ConfigRepositoryProperties> configRepositoryPropertiesProvider;

    public dagger.internal.Provider<SharedPreferences> provideSharedPreferencesProvider;

    public dagger.internal.Provider<PaymentRepository> paymentRepositoryProvider;

    public dagger.internal.Provider<Cache> cacheProvider;

    public dagger.internal.Provider<FormatsRepository> formatsRepositoryProvider;

    public dagger.internal.Provider<UserRepository> userRepositoryProvider;

    public dagger.internal.Provider<VersionedEndpointsRepository> versionedEndpointsRepositoryProvider;

    public dagger.internal.Provider<SizeRepository> sizeRepositoryProvider;

    public dagger.internal.Provider<CacheFile> provideThumbnailCacheFileProvider;

    public dagger.internal.Provider<Repository> repositoryProvider;

    public dagger.internal.Provider<DesignRepository> designRepositoryProvider;

    public dagger.internal.Provider<AppHooks> appHooksProvider;

    public dagger.internal.Provider<DigitalCardRepository> digitalCardRepositoryProvider;

    private SingletonCImpl(DependencyModule appModuleParam,
        ApplicationContextModule applicationContextModuleParam, NetworkModule dataModuleParam,
        CoreModule networkModuleParam) {
      this.appModule = appModuleParam;
      this.networkModule = networkModuleParam;
      this.applicationContextModule = applicationContextModuleParam;
      this.dataModule = dataModuleParam;


      // initialize only creates provider objects; modules are read later, inside each provider's
      // get(), so no binding is built during construction.
      initialize(appModuleParam, applicationContextModuleParam, dataModuleParam, networkModuleParam);

    }

    /**
     * Not memoized: each call asks dataModule for a scope. Only case 13 calls it, and that case
     * sits behind DoubleCheck, so in this graph it runs at most once per root component.
     */
    public final CoroutineScope dataScope() {
      return dataModule.provideDataScope(networkConfigProvider.get());
    }

    /**
     * If this is the first injection, the first line builds Repository and, through its arguments,
     * the scope, dispatchers, ApiService with its GlobalErrorHandler, ConfigRepository with its
     * cache file, properties and preferences, PaymentRepository, Cache, FormatsRepository with the
     * user, versioned endpoint and size repositories, and the thumbnail cache file. Every later
     * line then returns an existing object except the DesignRepository line, which builds it
     * there. AppHooks and DigitalCardRepository stay unbuilt until a fragment or view model asks.
     */
    @CanIgnoreReturnValue
    public final Dorderio injectDorderio2(Dorderio instance) {
      instance.injectedRepository = repositoryProvider.get();
      instance.injectedConfigRepository = configRepositoryProvider.get();
      instance.injectedUserRepository = userRepositoryProvider.get();
      instance.injectedFormatsCache = formatsRepositoryProvider.get();
      instance.injectedVersionedEndpointsRepository = versionedEndpointsRepositoryProvider.get();
      instance.injectedSizeRepository = sizeRepositoryProvider.get();
      instance.injectedDesignRepository = designRepositoryProvider.get();
      instance.injectedPaymentRepository = paymentRepositoryProvider.get();
      instance.dispatchers = networkConfigProvider.get();
      return instance;
    }

    @Override
    public void injectDorderio(Dorderio dorderio) {
      injectDorderio2(dorderio);
    }

    /**
     * Returns an empty set, so this graph contributes no value for that flag.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return ImmutableSet.<Boolean>of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call returns a new builder; the retained component it builds shares this root's
      // providers.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ViewServiceCBuilder(singletonCImpl);
    }

    @SuppressWarnings("unchecked")
    public final void initialize(final DependencyModule appModuleParam,
        final ApplicationContextModule applicationContextModuleParam,
        final NetworkModule dataModuleParam, final CoreModule networkModuleParam) {
      // All nineteen providers are memoized, so each binding has one instance per SingletonCImpl.
      // Ids are case labels in SwitchingProvider.get(), not an order: Repository is id 0 though it
      // is assigned near the end. Because the SwitchingProviders read sibling fields only inside
      // get(), the fields can be assigned in any order here, provided all are set before the first
      // get().
      this.applicationScopeProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<CoroutineScope>(singletonCImpl, 1));
      this.networkConfigProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<CoroutineDispatchers>(singletonCImpl, 2));
      this.globalErrorHandlerProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<GlobalErrorHandler>(singletonCImpl, 4));
      this.apiClientProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<ApiService>(singletonCImpl, 3));
      this.cacheFileProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<CacheFile>(singletonCImpl, 6));
      this.configRepositoryProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<ConfigRepository>(singletonCImpl, 5));
      this.configRepositoryPropertiesProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<ConfigRepositoryProperties>(singletonCImpl, 7));
      this.provideSharedPreferencesProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(singletonCImpl, 8));
      this.paymentRepositoryProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<PaymentRepository>(singletonCImpl, 9));
      this.cacheProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<Cache>(singletonCImpl, 10));
      this.formatsRepositoryProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<FormatsRepository>(singletonCImpl, 11));
      this.userRepositoryProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<UserRepository>(singletonCImpl, 12));
      this.versionedEndpointsRepositoryProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<VersionedEndpointsRepository>(singletonCImpl, 13));
      this.sizeRepositoryProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<SizeRepository>(singletonCImpl, 14));
      this.provideThumbnailCacheFileProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<CacheFile>(singletonCImpl, 15));
      this.repositoryProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<Repository>(singletonCImpl, 0));
      this.designRepositoryProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<DesignRepository>(singletonCImpl, 16));
      this.appHooksProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<AppHooks>(singletonCImpl, 17));
      this.digitalCardRepositoryProvider = dagger.internal.DoubleCheck.provider(new SwitchingProvider<DigitalCardRepository>(singletonCImpl, 18));
    }

    public static final class SwitchingProvider<T> implements dagger.internal.Provider<T> {
      public final SingletonCImpl singletonCImpl;

      public final int id;

      public SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Each case builds one root binding from other memoized fields, so dependencies are
        // resolved recursively on first use. The graph among these cases must stay acyclic: a case
        // that reached back to a provider still inside its own get() would call that same provider
        // again before it holds a value.
        switch (id) {
          case 0: // com.dorderio.app.network.Repository
          // Eight arguments, each fetched through a memoized field; ConfigRepository and
          // FormatsRepository pull in the deepest chains, namely the cache file, properties and
          // preferences, and the user, versioned endpoint and size repositories.
          return (T) new Repository(singletonCImpl.applicationScopeProvider.get(), singletonCImpl.networkConfigProvider.get(), singletonCImpl.apiClientProvider.get(), singletonCImpl.configRepositoryProvider.get(), singletonCImpl.paymentRepositoryProvider.get(), singletonCImpl.formatsRepositoryProvider.get(), singletonCImpl.cacheProvider.get(), singletonCImpl.provideThumbnailCacheFileProvider.get());

          case 1: // kotlinx.coroutines.CoroutineScope
          // Cases 1, 10 and 17 pass appModule to static helper methods, while case 2 calls a
          // method on appModule directly.
          return (T) IoScopeProvider.provideIoScope(singletonCImpl.appModule);

          case 2: // CoroutineDispatchers
          return (T) singletonCImpl.appModule.provideDispatchers();

          case 3: { // com.dorderio.app.network.ApiService
            // checkNotNullFromProvides throws if the ApplicationContextModule returned a null
            // context, before that context reaches provideApiClient.
            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule);
            dagger.internal.Preconditions.checkNotNullFromProvides(context);
            // Building the ApiService first builds GlobalErrorHandler through case 4, so the error
            // handler exists before the network client it is passed to.
            return (T) singletonCImpl.networkModule.provideApiClient(context, singletonCImpl.networkConfigProvider.get(), singletonCImpl.globalErrorHandlerProvider.get());
          }

          case 4: // com.dorderio.app.ui.GlobalErrorHandler
          return (T) singletonCImpl.dataModule.provideGlobalErrorHandler(singletonCImpl.networkConfigProvider.get());

          case 5: // com.dorderio.app.network.ConfigRepository
          // Needs five inputs; through apiClientProvider it also triggers case 3, so the first
          // ConfigRepository request builds the ApiService if no earlier request has.
          return (T) singletonCImpl.networkModule.provideConfigRepository(singletonCImpl.cacheFileProvider.get(), singletonCImpl.apiClientProvider.get(), singletonCImpl.configRepositoryPropertiesProvider.get(), singletonCImpl.networkConfigProvider.get(), singletonCImpl.provideSharedPreferencesProvider.get());

          case 6: // com.dorderio.app.network.model.CacheFile
          return (T) singletonCImpl.dataModule.provideCacheFile(singletonCImpl.networkConfigProvider.get());

          case 7: // com.dorderio.app.network.ConfigRepositoryProperties
          return (T) singletonCImpl.dataModule.provideConfigRepositoryProperties();

          case 8: { // android.content.SharedPreferences
            // Both the context and the returned SharedPreferences are null-checked, so a null from
            // provideSharedPreferences fails here instead of inside ConfigRepository,
            // FormatsRepository or SizeRepository, the three bindings that take it.
            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule);
            dagger.internal.Preconditions.checkNotNullFromProvides(context);
            SharedPreferences preferences = singletonCImpl.networkModule.provideSharedPreferences(context);
            dagger.internal.Preconditions.checkNotNullFromProvides(preferences);
            return (T) preferences;
          }

          case 9: // com.dorderio.app.network.PaymentRepository
          // PaymentRepository shares the root Cache with Repository and with the fragment use
          // cases built in FragmentCImpl cases 2 and 3.
          return (T) new PaymentRepository(singletonCImpl.apiClientProvider.get(), singletonCImpl.cacheProvider.get(), singletonCImpl.networkConfigProvider.get());

          case 10: // com.dorderio.app.model.Cache
          return (T) CacheProvider.provideCache(singletonCImpl.appModule);

          case 11: { // com.dorderio.app.model.FormatsRepository
            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule);
            dagger.internal.Preconditions.checkNotNullFromProvides(context);
            // Seven arguments; UserRepository, VersionedEndpointsRepository and SizeRepository are
            // built here if not yet present, and all three share this repository's ApiService.
            return (T) new FormatsRepository(context, singletonCImpl.networkConfigProvider.get(), singletonCImpl.userRepositoryProvider.get(), singletonCImpl.versionedEndpointsRepositoryProvider.get(), singletonCImpl.sizeRepositoryProvider.get(), singletonCImpl.apiClientProvider.get(), singletonCImpl.provideSharedPreferencesProvider.get());
          }

          case 12: { // com.dorderio.app.network.UserRepository
            Context context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule);
            dagger.internal.Preconditions.checkNotNullFromProvides(context);
            // Depends only on the context, ApiService and dispatchers, so it can be built before
            // Repository or FormatsRepository exist.
            return (T) new UserRepository(context, singletonCImpl.apiClientProvider.get(), singletonCImpl.networkConfigProvider.get());
          }

          case 13: // com.dorderio.app.model.VersionedEndpointsRepository
          // Uses dataScope() instead of applicationScopeProvider; behind DoubleCheck, this is the
          // only call site of dataScope() and it runs once per root.
          return (T) new VersionedEndpointsRepository(singletonCImpl.dataScope(), singletonCImpl.networkConfigProvider.get(), singletonCImpl.apiClientProvider.get());

          case 14: // com.dorderio.app.model.SizeRepository
          return (T) new SizeRepository(singletonCImpl.provideSharedPreferencesProvider.get(), singletonCImpl.apiClientProvider.get());

          case 15: // com.dorderio.app.network.model.CacheFile for thumbnails
          // Second CacheFile binding, distinct from case 6 because it comes from
          // provideThumbnailCacheFile; only Repository receives it.
          return (T) singletonCImpl.dataModule.provideThumbnailCacheFile(singletonCImpl.networkConfigProvider.get());

          case 16: // com.dorderio.app.model.DesignRepository
          // Needs only the ApiService, so building it does not pull in any other repository.
          return (T) new DesignRepository(singletonCImpl.apiClientProvider.get());

          case 17: // com.dorderio.core.base.AppHooks
          // AppHooks is read only by FragmentCImpl case 1, so it is built when a fragment
          // component first builds an UpdateDataAgeUseCase.
          return (T) BaseServiceProvider.provideBaseService(singletonCImpl.appModule);

          case 18: // com.dorderio.app.network.DigitalCardRepository
          // Read only by the DigitalCardViewModel recipe in ViewModelCImpl; no root or activity
          // injection touches it.
          return (T) new DigitalCardRepository(singletonCImpl.apiClientProvider.get(), singletonCImpl.networkConfigProvider.get());

          // An id without a case throws AssertionError carrying that id.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
