package com.aldeno.ostrzegator;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class Service_FCMInstanceIDListener extends FirebaseInstanceIdService {
    /**
     * Does nothing on token refresh; the listener handles only topic messages.
     */
    @Override
    public void onTokenRefresh() {
    }
}
