package com.google.android.gms.common.internal;

/**
 * Stand-in for Google Play services' annotation of the same name (not on Maven Central): marks a
 * class hidden from the public API; it has no effect here.
 */
public @interface Hide {
}
