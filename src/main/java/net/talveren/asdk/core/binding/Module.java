/*
 * Base for binding configurations. install stores the Binder and then runs configure, and the bind
 * helpers forward to that stored Binder, so they work only from install onward.
 */
package net.talveren.asdk.core.binding;

public abstract class Module {
    private Binder binder;

    protected abstract void configure();

    protected void bind(Class<?> cls) {
        binder.bind(cls);
    }

    protected <T> void bindImplementation(Class<T> clazz, Class<? extends T> impl) {
        binder.bindImplementation(clazz, impl);
    }

    protected <T> void bindInstance(Class<T> clazz, T instance) {
        binder.bindInstance(clazz, instance);
    }

    public final synchronized void install(Binder binder) {
        this.binder = binder;
        configure();
    }
}
