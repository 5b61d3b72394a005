// Stand-in for Firebase Authentication: nobody is signed in unless a test sets currentUser.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    /**
     * Settable here, whereas the real FirebaseAuth only exposes currentUser for reading.
     */
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser(val uid: String)
