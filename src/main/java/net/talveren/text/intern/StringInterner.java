/*
 * Caches strings built from character-array ranges, so that repeated character sequences can
 * return an already built String.
 */
package net.talveren.text.intern;

final class StringInterner {
    /**
     * Fixed at 512 slots with one string per slot. A new string whose hash lands on an occupied
     * slot replaces the string stored there.
     */
    private final String[] entries = new String[512];

    /**
     * Hashes c[start..start+len) with the String.hashCode polynomial, then mixes the bits and
     * masks them to a slot in 0..511. For example, "a" gives 97, then 97 ^ 6 = 103, which is slot
     * 103.
     */
    public String intern(char[] c, int start, int len) {
        int hashCode = 0;
        for (int i = start; i < start + len; i++) {
            hashCode = (hashCode * 31) + c[i];
        }

        int hash = hashCode ^ (hashCode >>> 12) ^ (hashCode >>> 20);
        hash = hash ^ (hash >>> 4) ^ (hash >>> 7);
        int index = hash & (entries.length - 1);

        String string = entries[index];
        // A stored string is reused only after its length and every character match. A null slot
        // or any mismatch stores a fresh copy.
        if (string == null || string.length() != len) {
            string = new String(c, start, len);
            entries[index] = string;
        } else {
            for (int j = 0; j < len; j++) {
                if (string.charAt(j) != c[start + j]) {
                    string = new String(c, start, len);
                    entries[index] = string;
                    return string;
                }
            }
        }

        return string;
    }
}
