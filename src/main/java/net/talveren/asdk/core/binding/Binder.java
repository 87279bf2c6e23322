/*
 * Reflection-based dependency container. bind, bindImplementation and bindInstance record which
 * class or ready object answers each key class, and createSingletons then builds one object per
 * key. Construction runs createInstance, then findConstructor, then instantiate; for an @Inject
 * constructor each parameter type is resolved through getInstance, which reuses a cached object or
 * recursively builds the bound implementation. All these paths share the implementations and
 * instances maps, and constructing holds the implementation classes currently being built.
 */
package net.talveren.asdk.core.binding;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.session.Preconditions;

public final class Binder {
    private static final String TAG = "Binder";
    private static final String CONSTRUCTOR_RULE =
            "Classes must have either one (and only one) constructor annotated "
            + "with @Inject or a zero-argument constructor that is not private.";
    /**
     * Maps a key class to the concrete class to construct for it: bind maps a class to itself, and
     * bindImplementation maps it to a subtype, replacing any earlier binding for that key.
     */
    private Map<Class<?>, Class<?>> implementations = new HashMap<>();
    /**
     * Holds the single object for each key class. It is filled by bindInstance, getInstance and
     * createSingletons.
     */
    private Map<Class<?>, Object> instances = new HashMap<>();
    // Classes currently being constructed, used to detect circular dependencies
    private List<Class<?>> constructing = new ArrayList<>();

    private Binder() {
    }

    /**
     * Calls the constructor even when it is not public by lifting the access check; the finally
     * block restores the flag only when this method changed it. All three reflective failures are
     * wrapped in a RuntimeException that names the declaring class.
     */
    private Object instantiate(Constructor<?> constructor, Object... parameters) {
        boolean accessible = constructor.isAccessible();
        try {
            if (!accessible) {
                constructor.setAccessible(true);
            }
            return constructor.newInstance(parameters);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Create new instance of "
                    + constructor.getDeclaringClass().getCanonicalName() + " error", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Create new instance of "
                    + constructor.getDeclaringClass().getCanonicalName() + " error", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Create new instance of "
                    + constructor.getDeclaringClass().getCanonicalName() + " error", e);
        } finally {
            if (!accessible) {
                constructor.setAccessible(false);
            }
        }
    }

    public static Binder create() {
        return new Binder();
    }

    /**
     * Resolves a constructor parameter by its exact declared type. A cached object wins; otherwise
     * the bound implementation is built and cached under the key, so createSingletons later finds
     * it and does not build it again. A parameter typed as a subtype or supertype of a bound key
     * is not matched and throws.
     */
    private Object getInstance(Class<?> cls) {
        Object instance = instances.get(cls);
        if (instance != null) {
            return instance;
        }
        Class<?> implCls = implementations.get(cls);
        if (implCls == null) {
            throw new RuntimeException("Could not find implementation class for "
                    + cls.getCanonicalName());
        }
        Object created = createInstance(implCls);
        instances.put(cls, created);
        return created;
    }

    /**
     * Zero-argument constructors are invoked at once without cycle tracking, because they resolve
     * no dependencies.
     */
    private Object createInstance(Class<?> cls) {
        Logger.debug(TAG, "started creating instance of " + cls);
        Constructor<?> constructor = findConstructor(cls);
        boolean isInject = constructor.isAnnotationPresent(Inject.class);
        if (!isInject) {
            return instantiate(constructor);
        }
        // Example: A's @Inject constructor takes B and B's takes A. Building A adds A, resolving B
        // adds B, and resolving A again finds A here, so the message lists A then B.
        if (constructing.contains(cls)) {
            StringBuilder builder = new StringBuilder();
            for (Class<?> construct : constructing) {
                builder.append(construct.getCanonicalName()).append(" ");
            }
            throw new RuntimeException("Could not create instance of " + cls.getCanonicalName()
                    + ", cause there're circle dependencies: " + builder.toString());
        }
        constructing.add(cls);
        try {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] parameters = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                parameters[i] = getInstance(parameterTypes[i]);
            }
            return instantiate(constructor, parameters);
        } finally {
            // Removed in finally so a failed build does not leave the class marked, which would
            // cause a false cycle report on a later attempt.
            constructing.remove(cls);
        }
    }

    private Constructor<?> findConstructor(Class<?> cls) {
        Constructor<?>[] constructors = cls.getDeclaredConstructors();
        Constructor<?> constructor = null;
        for (Constructor<?> injectCtor : constructors) {
            if (injectCtor.isAnnotationPresent(Inject.class)) {
                if (constructor != null) {
                    throw new RuntimeException("More than one constructor annotated with @Inject in "
                            + cls.getCanonicalName() + ". " + CONSTRUCTOR_RULE);
                }
                constructor = injectCtor;
            }
        }
        if (constructor != null) {
            return constructor;
        }
        try {
            Constructor<?> defCtor = cls.getDeclaredConstructor();
            if (Modifier.isPrivate(defCtor.getModifiers())
                    && !Modifier.isPrivate(cls.getModifiers())) {
                throw new RuntimeException("Could not find a suitable constructor in "
                        + cls.getCanonicalName() + ". " + CONSTRUCTOR_RULE);
            }
            return defCtor;
        } catch (NoSuchMethodException e) {
        }
        throw new RuntimeException("Could not find a suitable constructor in "
                + cls.getCanonicalName() + ". " + CONSTRUCTOR_RULE);
    }

    public void bind(Class<?> cls) {
        Preconditions.checkNotNull(cls, "cls is required");
        if (cls.isInterface()) {
            throw new IllegalArgumentException("Could not directly bind to interface");
        }
        implementations.put(cls, cls);
    }

    public <T> void bindImplementation(Class<T> clz, Class<? extends T> impl) {
        Preconditions.checkNotNull(clz, "clz is required");
        Preconditions.checkNotNull(impl, "impl is required");
        if (!clz.isAssignableFrom(impl)) {
            throw new IllegalArgumentException(clz.getCanonicalName()
                    + " cannot assign from " + impl.getCanonicalName());
        }
        implementations.put(clz, impl);
    }

    public <T> void bindInstance(Class<T> clz, T instance) {
        Preconditions.checkNotNull(clz, "clz is required");
        Preconditions.checkNotNull(instance, "instance is required");
        if (!clz.isAssignableFrom(instance.getClass())) {
            throw new IllegalArgumentException(instance + "is not a instance of "
                    + clz.getCanonicalName());
        }
        // Stored directly, so createSingletons skips this key and never constructs it.
        instances.put(clz, instance);
    }

    /**
     * HashMap order decides which key is built first; keys already built as dependencies are in
     * instances, and the containsKey check stops a second object being made.
     */
    public void createSingletons() {
        for (Map.Entry<Class<?>, Class<?>> impl : implementations.entrySet()) {
            Class<?> key = impl.getKey(), value = impl.getValue();
            if (!instances.containsKey(key)) {
                instances.put(key, createInstance(value));
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so an Injector built from it shares state with this
     * Binder.
     */
    public Map<Class<?>, Object> getInstances() {
        return instances;
    }
}
