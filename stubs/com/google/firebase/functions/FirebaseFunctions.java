/*
 * Stand-in for Cloud Functions for Firebase (com.google.firebase.functions.FirebaseFunctions,
 * firebase-functions, not served here). Every callable this app names is a licence server call
 * (confirmDeviceLicense, activateDevice, activateDeviceByKey, redeemLicense, deactivateDevice,
 * createDeviceCode), and that server cannot be reached from here: each call fails (see
 * HttpsCallableReference), so no licence is ever granted through it.
 */
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
