/*
 * Subclasses the Firebase messaging service without overriding anything, so it adds no behaviour
 * of its own.
 */
package com.example.app_control_riesgo

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {
}
