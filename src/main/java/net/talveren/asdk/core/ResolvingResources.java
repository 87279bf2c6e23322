/*
 * Resources whose getIdentifier answers from a KeyValueSetter once one is set, returning its
 * put(name, defType) result, and otherwise uses the platform lookup.
 */
package net.talveren.asdk.core;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import net.talveren.asdk.api.KeyValueSetter;

public class ResolvingResources extends Resources {

	private KeyValueSetter idResolver;

	public ResolvingResources(AssetManager assets, DisplayMetrics metrics,
			Configuration config) {
		super(assets, metrics, config);
	}

	public void setIdResolver(KeyValueSetter idResolver) {
		this.idResolver = idResolver;
	}

	@Override
	public int getIdentifier(String name, String defType, String defPackage) {
		// Read once so the null check and the call use the same resolver even if setIdResolver
		// runs meanwhile.
		KeyValueSetter idResolver = this.idResolver;
		if (idResolver != null) {
			// defPackage is not passed on this path.
			return idResolver.put(name, defType);
		}
		return super.getIdentifier(name, defType, defPackage);
	}
}
