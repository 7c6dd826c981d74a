/*
 * Stand-in for com.google.firebase.functions.HttpsCallableReference (firebase-functions, not
 * served here): one named callable. The licence server behind every callable of this app is not
 * reachable from here, so call() always ends in a failed Task (FirebaseFunctionsException); it
 * never succeeds, whatever the name or the data.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new FirebaseFunctionsException(
                "The licence server refused the call " + name + ": it cannot be reached from this machine"));
    }
}
