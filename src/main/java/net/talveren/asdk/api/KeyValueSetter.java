/*
 * Stores a string value under a string key and returns an int.
 */
package net.talveren.asdk.api;

public interface KeyValueSetter {
    public int put(String key, String value);
}
