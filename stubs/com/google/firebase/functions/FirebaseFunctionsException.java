/*
 * Stand-in for com.google.firebase.functions.FirebaseFunctionsException (firebase-functions, not
 * served here): the failure of a callable, as HttpsCallableReference.call reports it.
 */
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
    FirebaseFunctionsException(String message) {
        super(message);
    }
}
