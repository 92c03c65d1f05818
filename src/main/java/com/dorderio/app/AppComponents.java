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
import com.dorderio.app.fragments.create.CreateFormatsInjector;
import com.dorderio.app.fragments.create.CreateFragmentInjector;
import com.dorderio.app.fragments.create.CreateOptionsInjector;
import com.dorderio.app.fragments.create.CreateSizesInjector;
import com.dorderio.app.fragments.create.FormatsInjector;
import com.dorderio.app.fragments.create.LogoOptionsComponent;
import com.dorderio.app.fragments.create.LogoViewModelModule;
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
import com.dorderio.core.activity.PagerActivityEntryPoint;

import app.dispatch.CoreModule;
import app.dispatch.DependencyModule;
import app.dispatch.FragmentModule;
import app.dispatch.NetworkModule;

/**
 * Holds the component hierarchy; the private constructor keeps it from being created.
 */
public final class AppComponents {
    private AppComponents() {
    }

    /**
     * Activity-level component. Each Hilt_ activity casts z6() to its own injector interface, so
     * that activity's interface must stay in this list or the cast fails at runtime.
     */
    @m7.k_2(modules = {FragmentSubcomponentsModule.class, ReceiverSubcomponentsModule.class, y7.f_2.class, dagger.hilt.android.internal.lifecycle.g_2.class})
    @b8.b_2
    public static abstract class ActivityComponent implements com.dorderio.app.AuthenticationInjector, LandingActivityInjector, com.dorderio.app.activity.AccountSetupActivitySubcomponent, com.dorderio.app.activity.AudioPickerActivitySubcomponent, PhotoPickerActivitySubcomponent, com.dorderio.app.activity.ResizeActivitySubcomponent, com.dorderio.app.activity.TemplateAutomationSubcomponent, com.dorderio.app.activity.VideoPickerInjector, com.dorderio.app.activity.businesscard.CardEditorActivityInjector, DesignEditorInjector, EditProfileActivityInjector, ExportActivityInjector, FormatSelectionActivityInjector, MainActivityInjector, OrderPrintActivityInjector, PageOrderActivityInjector, SchedulePostActivityInjector, SettingsActivityInjector, PagerActivityEntryPoint, q7.a_2, dagger.hilt.android.internal.lifecycle.a_2.a_3, dagger.hilt.android.internal.lifecycle.h_2, w7.g_2.a_2, w7.p.b_2, e8.b_2 {

        // Builder through which a parent component creates this component, via
        // ActivitySubcomponentsModule.
        @m7.k_2.a_2
        public interface ActivityComponentBuilder extends t7.a_2 {
        }
    }

    /**
     * Retained component that holds the EnabledModule half of each view model module. The matching
     * BindsModule goes on ViewModelComponent, so add or remove both halves together.
     */
    @m7.k_2(modules = {CardLoginViewModelModule.CardLoginViewModelEnabledModule.class, CreditPacksViewModelModule.CreditPacksViewModelEnabledModule.class, ActivitySubcomponentsModule.class, ViewModelSubcomponentsModule.class, DigitalCardViewModelModule.DigitalCardViewModelEnabledModule.class, EditorViewModelModule.EditorViewModelEnabledModule.class, w7.j_2.class, w7.k_2.class, LogoViewModelModule.LogoViewModelEnabledModule.class, PullOutAiTextViewModelModule.PullOutAiTextViewModelEnabledModule.class, QrViewModelModule.QrViewModelEnabledModule.class})
    @b8.a_2
    public static abstract class ActivityRetainedComponent implements q7.b_2, w7.a_2.a_3, w7.i_2, e8.b_2 {

        @m7.k_2.a_2
        public interface ActivityRetainedComponentBuilder extends t7.b_2 {
        }
    }

    /**
     * Root component. It implements DorderioInjector so the cast in Hilt_Dorderio.inject succeeds,
     * and the subcomponent modules it installs make ActivityRetainedComponent and ViewComponent
     * its children.
     */
    @hb.f_2
    @m7.d_2(modules = {CoreModule.class, y7.c_2.class, DependencyModule.class, ActivityRetainedSubcomponentsModule.class, ViewSubcomponentsModule.class, r7.b_2.class, NetworkModule.class})
    public static abstract class SingletonComponent implements DorderioInjector, r7.a_2.b_2, w7.h_2, w7.o_2.a_2, d8.a_2, e8.b_2 {
    }

    @m7.k_2
    @b8.d_2
    public static abstract class ViewComponent implements q7.d_2, e8.b_2 {

        @m7.k_2.a_2
        public interface ViewComponentBuilder extends t7.d_2 {
        }
    }

    @m7.k_2
    @b8.f_2
    public static abstract class ServiceComponent implements q7.g_2, e8.b_2 {

        @m7.k_2.a_2
        public interface ServiceComponentBuilder extends t7.g_2 {
        }
    }

    /**
     * Each SubcomponentsModule here binds a builder to one component, which makes that component a
     * child of any component that installs the module.
     */
    @m7.h_2(subcomponents = ViewModelComponent.class)
    @n8.b_2
    public interface ViewModelSubcomponentsModule {
        @m7.a_2
        t7.f_2 createBuilder(ViewModelComponent.ViewModelComponentBuilder viewModelComponentBuilder);
    }

    /**
     * Fragment-level component. Each fragment injector interface listed here must match the cast
     * its fragment uses during injection.
     */
    @m7.k_2(modules = {ServiceSubcomponentsModule.class, FragmentModule.class})
    @b8.c_2
    public static abstract class FragmentComponent implements PlaceholdersInjector, QrCodeInjector, TeamInjector, com.dorderio.app.fragments.FragmentInjector, UserProjectsInjector, CardTypeFragmentComponent, CreateFormatsInjector, CreateFragmentInjector, FormatsInjector, CreateOptionsInjector, LogoOptionsComponent, CreateSizesInjector, PageOrderInjector, PullOutAiTextInjector, BrandKitFieldsInjector, TemplatesInjector, DigitalCardEntryPoint, QrFieldsEntryPoint, UnitFilterPickerInjector, q7.c_2, dagger.hilt.android.internal.lifecycle.a_2.c_2, w7.p.c_2, e8.b_2 {

        @m7.k_2.a_2
        public interface FragmentComponentBuilder extends t7.c_2 {
        }
    }

    /**
     * Holds the BindsModule halves; each one must pair with an EnabledModule on
     * ActivityRetainedComponent.
     */
    @m7.k_2(modules = {CardLoginViewModelModule.CardLoginViewModelBindsModule.class, CreditPacksViewModelModule.CreditPacksViewModelBindsModule.class, DigitalCardViewModelModule.DigitalCardViewModelBindsModule.class, EditorViewModelModule.EditorViewModelBindsModule.class, dagger.hilt.android.internal.lifecycle.i_2.class, LogoViewModelModule.LogoViewModelBindsModule.class, PullOutAiTextViewModelModule.PullOutAiTextViewModelBindsModule.class, QrViewModelModule.QrViewModelBindsModule.class})
    @b8.e_2
    public static abstract class ViewModelComponent implements q7.f_2, dagger.hilt.android.internal.lifecycle.d_2.d_3, e8.b_2 {

        @m7.k_2.a_2
        public interface ViewModelComponentBuilder extends t7.f_2 {
        }
    }

    @m7.k_2
    @b8.f_2
    public static abstract class ReceiverComponent implements q7.e_2, e8.b_2 {

        @m7.k_2.a_2
        public interface ReceiverComponentBuilder extends t7.e_2 {
        }
    }

    @m7.h_2(subcomponents = ServiceComponent.class)
    @n8.b_2
    public interface ServiceSubcomponentsModule {
        @m7.a_2
        t7.g_2 createBuilder(ServiceComponent.ServiceComponentBuilder serviceComponentBuilder);
    }

    @m7.h_2(subcomponents = ActivityComponent.class)
    @n8.b_2
    public interface ActivitySubcomponentsModule {
        @m7.a_2
        t7.a_2 createBuilder(ActivityComponent.ActivityComponentBuilder activityComponentBuilder);
    }

    @m7.h_2(subcomponents = ActivityRetainedComponent.class)
    @n8.b_2
    public interface ActivityRetainedSubcomponentsModule {
        @m7.a_2
        t7.b_2 createBuilder(ActivityRetainedComponent.ActivityRetainedComponentBuilder activityRetainedComponentBuilder);
    }

    @m7.h_2(subcomponents = ViewComponent.class)
    @n8.b_2
    public interface ViewSubcomponentsModule {
        @m7.a_2
        t7.d_2 createBuilder(ViewComponent.ViewComponentBuilder viewComponentBuilder);
    }

    @m7.h_2(subcomponents = FragmentComponent.class)
    @n8.b_2
    public interface FragmentSubcomponentsModule {
        @m7.a_2
        t7.c_2 createBuilder(FragmentComponent.FragmentComponentBuilder fragmentComponentBuilder);
    }

    @m7.h_2(subcomponents = ReceiverComponent.class)
    @n8.b_2
    public interface ReceiverSubcomponentsModule {
        @m7.a_2
        t7.e_2 createBuilder(ReceiverComponent.ReceiverComponentBuilder receiverComponentBuilder);
    }
}
