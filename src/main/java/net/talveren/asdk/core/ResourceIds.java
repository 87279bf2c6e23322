package net.talveren.asdk.core;

import android.content.res.Resources;

/**
 * Looks up resource ids by name and type.
 */
public class ResourceIds {

	private static String packageName;
	private static Resources resources;
	private static Resources defaultResources;

	/**
	 * Returns the id of the named string resource. This call is expensive and have to be cached if
	 * you use it frequently.
	 * 
	 * @param name name of the string resource
	 * @return id of the resource or 0
	 */
	public static final int getStringId(String name) {
		return getResourceId(name, "string");
	}

	/**
	 * Returns the id of the named resource. This call is expensive and have to be cached if
	 * you use it frequently.
	 * 
	 * @param name name of the resource
	 * @param type type of the resource (string, layout, etc.)
	 * @return id of the resource or 0
	 */
	private final static int getResourceId(String name, String type) {
		// A custom set by setResources wins; the fallback is cached on first use and never
		// refreshed.
		Resources resources = ResourceIds.resources;
		if (resources == null) {
			resources = getDefaultResources();
		}
		// Resources.getIdentifier returns 0 when no such resource exists in the package.
		return resources.getIdentifier(name, type, getPackageName());
	}

	private final static Resources getDefaultResources() {
		if (defaultResources == null) {
			// Needs Core to hold a context already; otherwise this throws on first lookup.
			defaultResources = Core.getInstance().getContext().getResources();
		}
		return defaultResources;
	}

	/**
	 * Set the resource object that will be used for resource id look-up. It can be used to provide
	 * a customized resource object as look-up dictionary. If null, the default resource will be
	 * used.
	 * 
	 * @param resources the customized resource object.
	 */
	public static void setResources(Resources resources) {
		// Passing null restores lookup through the context's own resources.
		ResourceIds.resources = resources;
	}

	/**
	 * Returns the id of the named drawable resource. This call is expensive and have to be cached
	 * if you use it frequently.
	 * 
	 * @param name name of the resource
	 * @return id of the resource or 0
	 */
	public final static int getDrawableId(String name) {
		return getResourceId(name, "drawable");
	}

	/**
	 * Get the package name.
	 * 
	 * @return the package name
	 */
	private final static String getPackageName() {
		if (packageName == null) {
			// Cached for the process lifetime after the first call, so later context changes are
			// not seen.
			packageName = Core.getInstance().getContext().getPackageName();
		}
		return packageName;
	}

	/**
	 * Returns the id of the named id resource. This call is expensive and have to be cached if you
	 * use it frequently.
	 * 
	 * @param name name of the resource
	 * @return id of the resource or 0
	 */
	public final static int getIdResId(String name) {
		return getResourceId(name, "id");
	}

	/**
	 * Returns the id of the named attr resource. This call is expensive and have to be cached if
	 * you use it frequently.
	 * 
	 * @param name name of the resource
	 * @return id of the resource or 0
	 */
	public final static int getAttrId(String name) {
		return getResourceId(name, "attr");
	}

	/**
	 * Returns the id of the named layout resource. This call is expensive and have to be cached if
	 * you use it frequently.
	 * 
	 * @param name name of the resource
	 * @return id of the resource or 0
	 */
	public final static int getLayoutId(String name) {
		return getResourceId(name, "layout");
	}

	/**
	 * Returns the id of the named menu resource. This call is expensive and have to be cached if
	 * you use it frequently.
	 * 
	 * @param name name of the resource
	 * @return id of the resource or 0
	 */
	public final static int getMenuId(String name) {
		return getResourceId(name, "menu");
	}

	/**
	 * Returns the id of the named style resource. This call is expensive and have to be cached if
	 * you use it frequently.
	 * 
	 * @param name name of the resource
	 * @return id of the resource or 0
	 */
	public final static int getStyleId(String name) {
		return getResourceId(name, "style");
	}

	/**
	 * Returns the id of the named integer resource. This call is expensive and have to be cached if
	 * you use it frequently.
	 * 
	 * @param name name of the resource
	 * @return id of the resource or 0
	 */
	public static int getIntegerId(String name) {
		return getResourceId(name, "integer");
	}

	/**
	 * Returns the id of the named anim resource. This call is expensive and have to be cached if
	 * you use it frequently.
	 * 
	 * @param name name of the resource
	 * @return id of the resource or 0
	 */
	public static int getAnimId(String name) {
		return getResourceId(name, "anim");
	}

	/**
	 * Returns the id of the named raw resource. This call is expensive and have to be cached if you
	 * use it frequently.
	 * 
	 * @param name name of the resource
	 * @return id of the resource or 0
	 */
	public static int getRawId(String name) {
		return getResourceId(name, "raw");
	}

	/**
	 * Returns the id of the named color resource. This call is expensive and have to be cached if
	 * you use it frequently.
	 * 
	 * @param name name of the resource
	 * @return id of the resource or 0
	 */
	public static int getColorId(String name) {
		return getResourceId(name, "color");
	}

	/**
	 * Returns the id of the named array resource. This call is expensive and have to be cached if
	 * you use it frequently.
	 * 
	 * @param name name of the resource
	 * @return id of the resource or 0
	 */
	public static int getArrayId(String name) {
		return getResourceId(name, "array");
	}
}
