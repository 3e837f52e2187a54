package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseReference (see FirebaseDatabase): a path in the in-memory
 * database.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path.isEmpty() ? name : path + "/" + name);
    }

    /**
     * Only records the value and logs it, returning nothing. Firebase's setValue returns a
     * Task<Void> and sends the write to the server.
     */
    public void setValue(Object value) {
        database.write(path, value);
    }
}
