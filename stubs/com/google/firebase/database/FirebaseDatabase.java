package com.google.firebase.database;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's Realtime Database, whose client is not served here and whose server
 * can't be had: what is written is kept in memory at its path, and each write is logged under
 * the tag "FirebaseDatabase" as "setValue path = value".
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Needs no FirebaseApp here. Firebase's getInstance throws IllegalStateException when no
     * default app is initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void write(String path, Object value) {
        values.put(path, value);
        Log.d("FirebaseDatabase", "setValue " + path + " = " + value);
    }
}
