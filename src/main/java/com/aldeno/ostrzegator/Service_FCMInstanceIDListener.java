/*
 * Receives each new Firebase messaging token and does nothing with it.
 */
package com.aldeno.ostrzegator;

import com.google.firebase.messaging.FirebaseMessagingService;

public class Service_FCMInstanceIDListener extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
    }
}
