/*
 * Builds a Binder, lets each Module register its bindings, creates all singletons eagerly, then
 * answers lookups from the resulting class-to-object map.
 */
package net.talveren.asdk.core.binding;

import java.util.Map;

public final class Injector {
    private Map<Class<?>, Object> bindings;

    public Injector(Map<Class<?>, Object> bindings) {
        this.bindings = bindings;
    }

    public static Injector create(Module... modules) {
        Binder binder = Binder.create();
        for (Module module : modules) {
            module.install(binder);
        }
        binder.createSingletons();
        Map<Class<?>, Object> bindings = binder.getInstances();
        return new Injector(bindings);
    }

    /**
     * Looks up the exact key only, so an unbound class yields null; the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    public <T> T getInstance(Class<T> cls) {
        return (T) bindings.get(cls);
    }

    public void setInstance(Class<?> cls, Object obj) {
        bindings.put(cls, obj);
    }
}
