/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestore,
 * firebase-firestore, not served here): a small document store kept in memory for this process,
 * empty at first. Documents are maps of fields, found by their path ("users/<uid>"); reads and
 * writes go through DocumentReference.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    // Document path -> fields.
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestoreSettings settings;

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    // Kept as given; the store lives in memory only, with or without persistence.
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
