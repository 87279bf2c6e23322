package com.google.firebase;

/**
 * Stand-in for Firebase's base exception of the same name (not on Maven Central).
 */
public class FirebaseException extends Exception {

    /**
     * Only the message constructor exists here; Firebase's own class also has one that takes a
     * cause.
     */
    public FirebaseException(String message) {
        super(message);
    }
}
