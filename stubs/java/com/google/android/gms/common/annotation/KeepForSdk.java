package com.google.android.gms.common.annotation;

/**
 * Stand-in for Google Play services' annotation of the same name (not on Maven Central): marks a
 * class that the SDK keeps; it has no effect here.
 */
public @interface KeepForSdk {
}
