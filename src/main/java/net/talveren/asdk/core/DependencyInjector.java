package net.talveren.asdk.core;

import android.content.Context;

import net.talveren.asdk.core.binding.Injector;
import net.talveren.asdk.core.notifications.NotificationModule;
import net.talveren.asdk.core.session.Preconditions;
import net.talveren.asdk.core.track.TrackModule;

/**
 * Static holder of the injector used to look up shared objects throughout the SDK code.
 */
public final class DependencyInjector {

	private static final String logTag = "Injector";
	private static volatile Injector injector;

	/**
	 * <P>
	 * Obtain an object of a given class type.
	 * </P>
	 * 
	 * @param type the requested type
	 * @return null if the singleton injector was not instantiated
	 */
	public static <T> T get(Class<T> type) {
		// Callers before init get null rather than an exception.
		if (injector == null) {
			return null;
		}
		return injector.getInstance(type);
	}

	/**
	 * <P>
	 * Create the injector with the SDK's core, tracking and notification modules.
	 * </P>
	 * 
	 * @param context must not be null
	 */
	public static synchronized void init(Context context) {
		Preconditions.checkNotNull(context, "Context is null");
			// Each call replaces the whole injector, dropping any objects bound earlier.
			injector = Injector.create(new CoreServiceRegistry(context),
			    new TrackModule(), new NotificationModule());
	}

	/**
	 * <P>
	 * Bind an object to the given type in the injector.
	 * </P>
	 *
	 * @param type
	 * @param object
	 */
	public static void bind(Class<?> type, Object object) {
		// Throws NullPointerException if init has not run yet, unlike get, which returns null.
		injector.setInstance(type, object);
	}
}
