/*
 * Holds two fixed integer resource identifiers, one for a layout and one for a string, in holder
 * classes that cannot be instantiated.
 */
package net.talveren.resources;

public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class LayoutIds {
        public static final int ID = 0x7f0b0042;

        private LayoutIds() {
        }
    }

    public static final class StringIds {
        public static final int ID = 0x7f0e00d6;

        private StringIds() {
        }
    }
}
