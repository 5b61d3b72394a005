// Stand-in for the Firebase Realtime Database: written values are kept in memory, by path.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    val values = HashMap<String, Any?>()
    val reference get() = DatabaseReference(this, "")

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference(private val database: FirebaseDatabase, private val path: String) {
    fun child(name: String) = DatabaseReference(database, "$path/$name")

    fun setValue(value: Any?) {
        // Stored at once; Firebase's setValue returns a Task completing later.
        database.values[path] = value
    }
}
