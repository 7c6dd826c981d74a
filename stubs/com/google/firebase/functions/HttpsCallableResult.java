/*
 * Stand-in for com.google.firebase.functions.HttpsCallableResult (firebase-functions, not served
 * here): the data a callable returns. No call succeeds here (see HttpsCallableReference), so none
 * is ever made; the type is what the app's success listeners read.
 */
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
