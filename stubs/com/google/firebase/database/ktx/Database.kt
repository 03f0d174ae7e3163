// Stand-in for firebase-database-ktx, which is not served here: Firebase.database on the real
// com.google.firebase.ktx.Firebase of firebase-common.
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase get() = FirebaseDatabase.getInstance()
