/*
 * Declares the Dagger component tree behind Hilt injection. SingletonComponent is the root, with
 * ActivityRetainedComponent and ViewComponent as children. ActivityComponent and
 * ViewModelComponent sit under the retained component, FragmentComponent and ReceiverComponent
 * under ActivityComponent, and ServiceComponent under FragmentComponent. A parent reaches a child
 * only through one of the nested *SubcomponentsModule interfaces, each of which names the child
 * and binds its builder to the Hilt builder type that the parent's framework entry points ask for.
 * The injector interfaces a component implements decide which Android classes it can inject, and
 * its module list decides which bindings it and its descendants see.
 */
package com.dorderio.app;

import com.dorderio.app.activity.PhotoPickerActivitySubcomponent;
import com.dorderio.app.activity.main.DesignEditorInjector;
import com.dorderio.app.activity.main.EditProfileActivityInjector;
import com.dorderio.app.activity.main.EditorViewModelModule;
import com.dorderio.app.activity.main.ExportActivityInjector;
import com.dorderio.app.activity.main.FormatSelectionActivityInjector;
import com.dorderio.app.activity.main.MainActivityInjector;
import com.dorderio.app.activity.main.OrderPrintActivityInjector;
import com.dorderio.app.activity.main.PageOrderActivityInjector;
import com.dorderio.app.activity.main.SchedulePostActivityInjector;
import com.dorderio.app.activity.main.SettingsActivityInjector;
import com.dorderio.app.fragments.PlaceholdersInjector;
import com.dorderio.app.fragments.QrCodeInjector;
import com.dorderio.app.fragments.TeamInjector;
import com.dorderio.app.fragments.UserProjectsInjector;
import com.dorderio.app.fragments.businesscard.tour.CardTypeFragmentComponent;
import com.dorderio.app.fragments.create.FormatOrder_GeneratedInjector;
import com.dorderio.app.fragments.create.Create_GeneratedInjector;
import com.dorderio.app.fragments.create.ImageViewer_GeneratedInjector;
import com.dorderio.app.fragments.create.OnlinePhotoPicker_GeneratedInjector;
import com.dorderio.app.fragments.create.FormatsInjector;
import com.dorderio.app.fragments.create.LogoOptionsComponent;
import com.dorderio.app.fragments.create.MediaPickerViewModelModule;
import com.dorderio.app.fragments.editor.PageOrderInjector;
import com.dorderio.app.fragments.editor.PullOutAiTextInjector;
import com.dorderio.app.fragments.editor.PullOutAiTextViewModelModule;
import com.dorderio.app.fragments.library.BrandKitFieldsInjector;
import com.dorderio.app.fragments.template.TemplatesInjector;
import com.dorderio.app.fragments.tour.DigitalCardEntryPoint;
import com.dorderio.app.fragments.tour.QrFieldsEntryPoint;
import com.dorderio.app.viewmodel.businesscard.CardLoginViewModelModule;
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModelModule;
import com.dorderio.app.viewmodel.credits.CreditPacksViewModelModule;
import com.dorderio.app.viewmodel.qrcode.QrViewModelModule;
import com.dorderio.app.widget.UnitFilterPickerInjector;
import com.dorderio.core.activity.ToolbarActivityInjector;

import app.dispatch.CoreModule;
import app.dispatch.DependencyModule;
import app.dispatch.NetworkModule;
import dispatch.UseCaseModule;

/**
 * Only a container: the nested types carry every declaration, and the private constructor keeps
 * the class itself from being instantiated.
 */
public final class AppComponents {
    private AppComponents() {
    }

    /**
     * Activity-level component. Each Hilt_ activity casts generatedComponent() to its own injector interface, so
     * that activity's interface must stay in this list or the cast fails at runtime.
     */
    @dagger.Subcomponent(modules = {FragmentSubcomponentsModule.class, ReceiverSubcomponentsModule.class, dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule.class, dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule.class})
    @dagger.hilt.android.scopes.ActivityScoped
    public static abstract class ActivityComponent implements com.dorderio.app.AuthenticationInjector, LandingActivityInjector, com.dorderio.app.activity.AccountSetupActivitySubcomponent, com.dorderio.app.activity.AudioPickerActivitySubcomponent, PhotoPickerActivitySubcomponent, com.dorderio.app.activity.ResizeActivitySubcomponent, com.dorderio.app.activity.TemplateAutomationSubcomponent, com.dorderio.app.activity.VideoPickerInjector, com.dorderio.app.activity.businesscard.CardEditorActivityInjector, DesignEditorInjector, EditProfileActivityInjector, ExportActivityInjector, FormatSelectionActivityInjector, MainActivityInjector, OrderPrintActivityInjector, PageOrderActivityInjector, SchedulePostActivityInjector, SettingsActivityInjector, ToolbarActivityInjector, dagger.hilt.android.components.ActivityComponent, dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.ActivityEntryPoint, dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, dagger.hilt.android.internal.managers.FragmentComponentManager.FragmentComponentBuilderEntryPoint, dagger.hilt.android.internal.managers.ViewComponentManager.ViewComponentBuilderEntryPoint, dagger.hilt.internal.GeneratedComponent {

        // Extending Hilt's ActivityComponentBuilder is what lets ActivitySubcomponentsModule bind
        // this builder to that Hilt type.
        @dagger.Subcomponent.Builder
        public interface ActivityComponentBuilder extends dagger.hilt.android.internal.builders.ActivityComponentBuilder {
        }
    }

    @dagger.Subcomponent(modules = {CardLoginViewModelModule.CardLoginViewModelEnabledModule.class, CreditPacksViewModelModule.CreditPacksViewModelEnabledModule.class, ActivitySubcomponentsModule.class, ViewModelSubcomponentsModule.class, DigitalCardViewModelModule.DigitalCardViewModelEnabledModule.class, EditorViewModelModule.EditorViewModelEnabledModule.class, dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class, dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule.class, MediaPickerViewModelModule.KeySetModule.class, PullOutAiTextViewModelModule.PullOutAiTextViewModelEnabledModule.class, QrViewModelModule.QrViewModelEnabledModule.class})
    @dagger.hilt.android.scopes.ActivityRetainedScoped
    public static abstract class ActivityRetainedComponent implements dagger.hilt.android.components.ActivityRetainedComponent, dagger.hilt.android.internal.managers.ActivityComponentManager.ActivityComponentBuilderEntryPoint, dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, dagger.hilt.internal.GeneratedComponent {

        // ActivityRetainedSubcomponentsModule binds this builder to Hilt's
        // ActivityRetainedComponentBuilder, which the root hands out through its
        // retained-component entry point.
        @dagger.Subcomponent.Builder
        public interface ActivityRetainedComponentBuilder extends dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
        }
    }

    /**
     * Root component. It implements DorderioInjector so the cast in Hilt_Dorderio.inject succeeds,
     * and the subcomponent modules it installs make ActivityRetainedComponent and ViewComponent
     * its children.
     */
    @javax.inject.Singleton
    @dagger.Component(modules = {CoreModule.class, dagger.hilt.android.internal.modules.ApplicationContextModule.class, DependencyModule.class, ActivityRetainedSubcomponentsModule.class, ViewSubcomponentsModule.class, dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class, NetworkModule.class})
    public static abstract class SingletonComponent implements DorderioInjector, dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint, dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, dagger.hilt.android.internal.managers.ServiceComponentManager.ServiceComponentBuilderEntryPoint, dagger.hilt.components.SingletonComponent, dagger.hilt.internal.GeneratedComponent {
    }

    @dagger.Subcomponent
    @dagger.hilt.android.scopes.ServiceScoped
    public static abstract class ViewComponent implements dagger.hilt.android.components.ServiceComponent, dagger.hilt.internal.GeneratedComponent {

        /**
         * Extends Hilt's ServiceComponentBuilder, the type that ViewSubcomponentsModule binds it
         * to and that the root's ServiceComponentBuilderEntryPoint returns.
         */
        @dagger.Subcomponent.Builder
        public interface ViewComponentBuilder extends dagger.hilt.android.internal.builders.ServiceComponentBuilder {
        }
    }

    @dagger.Subcomponent
    @dagger.hilt.android.scopes.ViewScoped
    public static abstract class ServiceComponent implements dagger.hilt.android.components.ViewWithFragmentComponent, dagger.hilt.internal.GeneratedComponent {

        /**
         * ServiceSubcomponentsModule binds this builder to Hilt's
         * ViewWithFragmentComponentBuilder, which FragmentComponent exposes through
         * ViewWithFragmentComponentBuilderEntryPoint.
         */
        @dagger.Subcomponent.Builder
        public interface ServiceComponentBuilder extends dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder {
        }
    }

    @dagger.Module(subcomponents = ViewModelComponent.class)
    @dagger.hilt.migration.DisableInstallInCheck
    public interface ViewModelSubcomponentsModule {
        /**
         * Requests for Hilt's ViewModelComponentBuilder in the retained component and its children
         * resolve to ViewModelComponent's builder; without it, Dagger reports a missing binding at
         * compile time.
         */
        @dagger.Binds
        dagger.hilt.android.internal.builders.ViewModelComponentBuilder createBuilder(ViewModelComponent.ViewModelComponentBuilder viewModelComponentBuilder);
    }

    /**
     * Fragment-level component, a child of ActivityComponent through FragmentSubcomponentsModule.
     * Like the activity injectors, each fragment injector interface listed here is what gives that
     * fragment its injection path. UseCaseModule is installed at this level, so its bindings reach
     * fragments and ServiceComponent beneath them.
     */
    @dagger.Subcomponent(modules = {ServiceSubcomponentsModule.class, UseCaseModule.class})
    @dagger.hilt.android.scopes.FragmentScoped
    public static abstract class FragmentComponent implements PlaceholdersInjector, QrCodeInjector, TeamInjector, com.dorderio.app.fragments.UpdateWorkspaceInjector, UserProjectsInjector, CardTypeFragmentComponent, FormatOrder_GeneratedInjector, Create_GeneratedInjector, FormatsInjector, ImageViewer_GeneratedInjector, LogoOptionsComponent, OnlinePhotoPicker_GeneratedInjector, PageOrderInjector, PullOutAiTextInjector, BrandKitFieldsInjector, TemplatesInjector, DigitalCardEntryPoint, QrFieldsEntryPoint, UnitFilterPickerInjector, dagger.hilt.android.components.FragmentComponent, dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.FragmentEntryPoint, dagger.hilt.android.internal.managers.ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, dagger.hilt.internal.GeneratedComponent {

        // FragmentSubcomponentsModule binds this builder to Hilt's FragmentComponentBuilder, which
        // ActivityComponent returns through FragmentComponentBuilderEntryPoint.
        @dagger.Subcomponent.Builder
        public interface FragmentComponentBuilder extends dagger.hilt.android.internal.builders.FragmentComponentBuilder {
        }
    }

    @dagger.Subcomponent(modules = {CardLoginViewModelModule.CardLoginViewModelBindingModule.class, CreditPacksViewModelModule.CreditPacksViewModelBindingModule.class, DigitalCardViewModelModule.DigitalCardViewModelBindingModule.class, EditorViewModelModule.EditorViewModelBindsModule.class, dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule.class, MediaPickerViewModelModule.BindsModule.class, PullOutAiTextViewModelModule.PullOutAiTextViewModelBindsModule.class, QrViewModelModule.QrViewModelBindingModule.class})
    @dagger.hilt.android.scopes.ViewModelScoped
    public static abstract class ViewModelComponent implements dagger.hilt.android.components.ViewModelComponent, dagger.hilt.android.internal.lifecycle.HiltViewModelFactory.ViewModelFactoriesEntryPoint, dagger.hilt.internal.GeneratedComponent {

        // Bound to Hilt's ViewModelComponentBuilder by ViewModelSubcomponentsModule.
        @dagger.Subcomponent.Builder
        public interface ViewModelComponentBuilder extends dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
        }
    }

    @dagger.Subcomponent
    @dagger.hilt.android.scopes.ViewScoped
    public static abstract class ReceiverComponent implements dagger.hilt.android.components.ViewComponent, dagger.hilt.internal.GeneratedComponent {

        /**
         * Extends Hilt's ViewComponentBuilder, the type returned by the
         * ViewComponentBuilderEntryPoint that ActivityComponent implements.
         */
        @dagger.Subcomponent.Builder
        public interface ReceiverComponentBuilder extends dagger.hilt.android.internal.builders.ViewComponentBuilder {
        }
    }

    /**
     * Installed in FragmentComponent, making ServiceComponent its child.
     */
    @dagger.Module(subcomponents = ServiceComponent.class)
    @dagger.hilt.migration.DisableInstallInCheck
    public interface ServiceSubcomponentsModule {
        /**
         * Serves requests for Hilt's ViewWithFragmentComponentBuilder with ServiceComponent's
         * builder.
         */
        @dagger.Binds
        dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder createBuilder(ServiceComponent.ServiceComponentBuilder serviceComponentBuilder);
    }

    /**
     * Installed in ActivityRetainedComponent, making ActivityComponent its child.
     */
    @dagger.Module(subcomponents = ActivityComponent.class)
    @dagger.hilt.migration.DisableInstallInCheck
    public interface ActivitySubcomponentsModule {
        /**
         * Backs the ActivityComponentBuilderEntryPoint on the retained component, which Hilt uses
         * to create each activity's component.
         */
        @dagger.Binds
        dagger.hilt.android.internal.builders.ActivityComponentBuilder createBuilder(ActivityComponent.ActivityComponentBuilder activityComponentBuilder);
    }

    /**
     * Installed in SingletonComponent, making ActivityRetainedComponent a child of the root.
     */
    @dagger.Module(subcomponents = ActivityRetainedComponent.class)
    @dagger.hilt.migration.DisableInstallInCheck
    public interface ActivityRetainedSubcomponentsModule {
        /**
         * Backs the root's retained-component builder entry point.
         */
        @dagger.Binds
        dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder createBuilder(ActivityRetainedComponent.ActivityRetainedComponentBuilder activityRetainedComponentBuilder);
    }

    @dagger.Module(subcomponents = ViewComponent.class)
    @dagger.hilt.migration.DisableInstallInCheck
    public interface ViewSubcomponentsModule {
        /**
         * Binds Hilt's ServiceComponentBuilder, the type the root's
         * ServiceComponentBuilderEntryPoint asks for, to ViewComponent's builder.
         */
        @dagger.Binds
        dagger.hilt.android.internal.builders.ServiceComponentBuilder createBuilder(ViewComponent.ViewComponentBuilder viewComponentBuilder);
    }

    /**
     * Installed in ActivityComponent, making FragmentComponent its child.
     */
    @dagger.Module(subcomponents = FragmentComponent.class)
    @dagger.hilt.migration.DisableInstallInCheck
    public interface FragmentSubcomponentsModule {
        /**
         * Lets the FragmentComponentBuilderEntryPoint on ActivityComponent hand out
         * FragmentComponent's builder.
         */
        @dagger.Binds
        dagger.hilt.android.internal.builders.FragmentComponentBuilder createBuilder(FragmentComponent.FragmentComponentBuilder fragmentComponentBuilder);
    }

    /**
     * Installed in ActivityComponent, making ReceiverComponent its child.
     */
    @dagger.Module(subcomponents = ReceiverComponent.class)
    @dagger.hilt.migration.DisableInstallInCheck
    public interface ReceiverSubcomponentsModule {
        /**
         * Lets the ViewComponentBuilderEntryPoint on ActivityComponent hand out
         * ReceiverComponent's builder.
         */
        @dagger.Binds
        dagger.hilt.android.internal.builders.ViewComponentBuilder createBuilder(ReceiverComponent.ReceiverComponentBuilder receiverComponentBuilder);
    }
}
