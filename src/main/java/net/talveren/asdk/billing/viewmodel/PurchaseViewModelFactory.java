/*
 * Supplies PurchaseViewModel instances to ViewModelProvider, built with the Application and
 * PurchaseUseCase that the factory was constructed with. getFactory returns the instance set
 * through setFactory when there is one. Otherwise it builds a new factory on every call, since the
 * static field is never assigned there.
 */
package net.talveren.asdk.billing.viewmodel;

import android.app.Application;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import net.talveren.asdk.billing.repository.PurchaseUseCase;

public class PurchaseViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private PurchaseUseCase useCase;
    private Application app;

    /**
     * Leaves app and useCase null. It lets subclasses, such as a substitute passed to setFactory,
     * be built without real dependencies.
     */
    protected PurchaseViewModelFactory() {
    }

    private PurchaseViewModelFactory(@NonNull Application application, @NonNull PurchaseUseCase useCase) {
        this.useCase = useCase;
        this.app = application;
    }

    private static PurchaseViewModelFactory instance = null;
    public static PurchaseViewModelFactory getFactory(@NonNull Application application, @NonNull PurchaseUseCase useCase) {
        return instance == null? new PurchaseViewModelFactory(application, useCase) : instance;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public static void setFactory(PurchaseViewModelFactory factory) {
        // Passing null restores the default behaviour of getFactory, which is to build a fresh
        // factory.
        instance = factory;
    }

    @NonNull @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not consulted: every call builds a new PurchaseViewModel, and the cast
        // hands it back as T.
        PurchaseViewModel ret = new PurchaseViewModel(app, this.useCase);
        return (T) ret;
    }
}
