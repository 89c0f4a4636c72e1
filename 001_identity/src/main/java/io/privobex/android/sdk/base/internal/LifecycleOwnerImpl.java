/*
 * Gives code outside an activity a LifecycleOwner whose state changes only through explicit
 * markState calls. LiveData observers attached to it start or stop receiving values as the holder
 * moves that state.
 */
package io.privobex.android.sdk.base.internal;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.support.annotation.NonNull;

/**
 * A lifecycle that its holder moves by hand, for observing LiveData outside an activity.
 */
public class LifecycleOwnerImpl implements LifecycleOwner {
    private final LifecycleRegistry registry = new LifecycleRegistry(this);

    public LifecycleOwnerImpl(@NonNull Lifecycle.State state) {
        markState(state);
    }

    public void markState(@NonNull Lifecycle.State state) {
        registry.markState(state);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
