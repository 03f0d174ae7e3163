// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database), which
// is not served here: one tree in memory per process, with only the members the app calls.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    /** The whole tree stands under the key "", so the root is a child like any other. */
    internal val top = TreeMap<String, Any?>()
    internal val listeners = HashMap<List<String>, MutableList<ChildEventListener>>()
    internal var pushes = 0L

    val reference: DatabaseReference get() = DatabaseReference(this, listOf(""))

    fun getReference(path: String): DatabaseReference = reference.child(path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    val key: String? get() = if (path.size > 1) path.last() else null

    fun child(pathString: String) = DatabaseReference(db, path + pathString.split('/').filter { it.isNotEmpty() })

    /** A new child whose key sorts after every earlier push key. */
    fun push(): DatabaseReference = child("-%019d".format(++db.pushes))

    /**
     * Stores a copy of the value here (null removes it, telling no listener), then each node that
     * gains a child gives its listeners onChildAdded. The task is done once the value is stored.
     */
    fun setValue(value: Any?): Task<Void> {
        val gained = (1 until path.size).filter { value != null && valueAt(path.subList(0, it + 1)) == null }
        var node = db.top
        for (k in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[k] as? TreeMap<String, Any?> ?: TreeMap<String, Any?>().also { node[k] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = copy(value)
        for (i in gained) {
            val parent = path.subList(0, i)
            val snapshot = DataSnapshot(valueAt(path.subList(0, i + 1)))
            @Suppress("UNCHECKED_CAST")
            val previous = (valueAt(parent) as TreeMap<String, *>).lowerKey(path[i])
            db.listeners[parent]?.toList()?.forEach { it.onChildAdded(snapshot, previous) }
        }
        return Tasks.forResult(null)
    }

    /** Gives onChildAdded for each child already here, in key order, then for each child added later. */
    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        db.listeners.getOrPut(path) { ArrayList() } += listener
        var previous: String? = null
        for ((k, v) in (valueAt(path) as? TreeMap<*, *>).orEmpty()) {
            listener.onChildAdded(DataSnapshot(v), previous)
            previous = k as String
        }
        return listener
    }

    fun removeEventListener(listener: ChildEventListener) {
        db.listeners[path]?.remove(listener)
    }

    private fun valueAt(at: List<String>): Any? = at.fold(db.top as Any?) { node, k -> (node as? Map<*, *>)?.get(k) }

    private fun copy(value: Any?): Any? =
        if (value is Map<*, *>) value.entries.associateTo(TreeMap<String, Any?>()) { (k, v) -> k.toString() to copy(v) } else value
}

class DataSnapshot internal constructor(private val value: Any?) {
    fun exists() = value != null

    /** A stored map becomes the class through its no-argument constructor, field by field. */
    fun <T> getValue(valueType: Class<T>): T? {
        if (value !is Map<*, *>) return valueType.cast(value)
        val result = valueType.getDeclaredConstructor().newInstance()
        for (field in valueType.declaredFields) {
            if (!value.containsKey(field.name)) continue
            field.isAccessible = true
            field.set(result, value[field.name])
        }
        return result
    }
}

class DatabaseError

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}
