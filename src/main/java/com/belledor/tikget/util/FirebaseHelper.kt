/*
 * Writes a coin count to users/<uid>/coin in Firebase Realtime Database, replacing the stored
 * value.
 */
package com.belledor.tikget.util

import com.google.firebase.database.FirebaseDatabase

object FirebaseHelper {
    fun setCoin(uid: String, coin: Int) {
        FirebaseDatabase.getInstance().reference.child("users").child(uid).child("coin").setValue(coin)
    }
}
