/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore, not served
 * here): the fields of one document of the in-memory store (FirebaseFirestore) as read; a missing
 * document has none.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Object get(String field) {
        return fields == null ? null : fields.get(field);
    }
}
