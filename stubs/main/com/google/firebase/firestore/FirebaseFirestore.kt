/*
 * Working replacement for Cloud Firestore (the service can't be had here): each database keeps its
 * documents in memory by path, with set/update/delete (merges of field maps, server timestamps
 * filled at write time), batches, the queries the app builds (a collection's documents, orderBy,
 * limit), snapshot listeners behind snapshots() flows, and mapping of documents to the app's data
 * classes (@DocumentId, @ServerTimestamp, @IgnoreExtraProperties). Only the members the app calls.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND, INVALID_ARGUMENT, PERMISSION_DENIED }
}

/** Write-time placeholders; serverTimestamp() becomes the time of the write. */
class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

class FirebaseFirestore private constructor() {
    /**
     * Documents live only in this process's memory and vanish when it ends, unlike Firestore,
     * which keeps them on its servers.
     */
    private val documents = sortedMapOf<String, Map<String, Any?>>()
    private val listeners = mutableListOf<() -> Unit>()

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch(this)

    internal fun read(path: String): Map<String, Any?>? = synchronized(documents) { documents[path] }

    /** Documents directly inside the collection at [path]. */
    internal fun children(path: String): List<Pair<String, Map<String, Any?>>> = synchronized(documents) {
        documents.filterKeys { it.startsWith("$path/") && '/' !in it.removePrefix("$path/") }
            .map { it.key to it.value }
    }

    internal fun write(path: String, data: Map<String, Any?>?, merge: Boolean): Task<Void> {
        synchronized(documents) {
            if (data == null) {
                documents.remove(path)
            } else {
                val now = Timestamp.now()
                val resolved = data.mapValues { (_, v) -> if (v is FieldValue) now else v }
                documents[path] = if (merge) (documents[path] ?: emptyMap()) + resolved else resolved
            }
        }
        // Every write wakes every listener, so each snapshots() flow re-emits even when its own
        // document or query is unchanged; Firestore sends a snapshot only when results change.
        synchronized(listeners) { listeners.toList() }.forEach { it() }
        return Tasks.forResult(null)
    }

    internal fun <T> listen(snapshot: () -> T): Flow<T> = callbackFlow {
        val listener = { trySend(snapshot()); Unit }
        synchronized(listeners) { listeners += listener }
        send(snapshot())
        awaitClose { synchronized(listeners) { listeners -= listener } }
    }

    companion object {
        private val databases = mutableMapOf<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(databaseId: String): FirebaseFirestore =
            synchronized(databases) { databases.getOrPut(databaseId) { FirebaseFirestore() } }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance("(default)")
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    private val order: Pair<String, Direction>? = null,
    private val max: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(db, collectionPath, field to direction, max)

    fun limit(limit: Long) = Query(db, collectionPath, order, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    internal fun snapshot(): QuerySnapshot {
        var docs = db.children(collectionPath)
        order?.let { (field, direction) ->
            // Like Firestore, documents without the ordered field are left out.
            docs = docs.filter { it.second[field] != null }
                .sortedWith { a, b -> compareValues(a.second[field], b.second[field]) }
            if (direction == Direction.DESCENDING) docs = docs.reversed()
        }
        max?.let { docs = docs.take(it.toInt()) }
        return QuerySnapshot(docs.map { (path, data) -> DocumentSnapshot(DocumentReference(db, path), data) })
    }

    @Suppress("UNCHECKED_CAST")
    private fun compareValues(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        // Values of different types are compared by their toString text here, whereas Firestore
        // orders mixed types by a fixed type order (null, booleans, numbers, timestamps, strings
        // and so on).
        a is Comparable<*> && a::class == b?.let { it::class } -> (a as Comparable<Any>).compareTo(b)
        else -> a.toString().compareTo(b.toString())
    }
}

fun Query.snapshots(): Flow<QuerySnapshot> = db.listen { snapshot() }

class CollectionReference internal constructor(db: FirebaseFirestore, val path: String) : Query(db, path) {
    fun document(): DocumentReference = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, db.read(path)))

    fun set(data: Map<String, Any?>): Task<Void> = db.write(path, data, merge = false)

    fun update(data: Map<String, Any?>): Task<Void> =
        if (db.read(path) == null) {
            Tasks.forException(
                FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
            )
        } else {
            // Keys merge only at the top level, and a dotted key such as "a.b" is stored as that
            // literal field name, while Firestore's update reads it as a path into a nested map.
            db.write(path, data, merge = true)
        }

    fun delete(): Task<Void> = db.write(path, null, merge = false)

    internal fun snapshotFlow() = db.listen { DocumentSnapshot(this, db.read(path)) }
}

fun DocumentReference.snapshots(): Flow<DocumentSnapshot> = snapshotFlow()

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val deletions = mutableListOf<DocumentReference>()

    fun delete(documentRef: DocumentReference): WriteBatch = apply { deletions += documentRef }

    fun commit(): Task<Void> {
        // Deletes apply one at a time, each notifying listeners, so observers can see a half-done
        // batch; Firestore commits a batch atomically.
        deletions.forEach { db.write(it.path, null, merge = false) }
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    /** Server timestamps are filled at write time here, so every behaviour reads the same value. */
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    fun <T> toObject(valueType: Class<T>, behavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE): T? {
        val values = data ?: return null
        val instance = valueType.getDeclaredConstructor().newInstance()
        generateSequence<Class<*>>(valueType) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .filterNot { java.lang.reflect.Modifier.isStatic(it.modifiers) }
            .forEach { field ->
                val value = if (field.isAnnotationPresent(DocumentId::class.java)) id else values[field.name]
                if (value != null || field.name in values) {
                    field.isAccessible = true
                    field.set(instance, convert(value, field.type))
                }
            }
        return instance
    }

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value !is Number -> value
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> value.toDouble()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> value.toLong()
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> value.toInt()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> value.toFloat()
        else -> value
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size

    fun <T> toObjects(clazz: Class<T>, behavior: DocumentSnapshot.ServerTimestampBehavior = DocumentSnapshot.ServerTimestampBehavior.NONE): List<T> =
        documents.mapNotNull { it.toObject(clazz, behavior) }
}
