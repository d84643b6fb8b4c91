package com.jallador.core

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.Update
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** One staged upload. The id is the idempotency key and names the upload's WorkManager job. */
@Entity
data class PendingUpload(
    @PrimaryKey val id: String,
    val userId: String,
    val spaceId: String,
    val filename: String,
    val mime: String,
    val bytes: Long,
    val checksum: String,
    /** JSON array of the target frame ids. */
    val targets: String,
    val albumId: String?,
    val path: String,
    val state: String = "queued",
    val progress: Int = 0,
    val error: String? = null,
    val uploadId: String? = null,
    val tusUrl: String? = null,
    val uploadOffset: Long = 0,
)

/** A server-side cancel still owed for an upload that was retired locally. */
@Entity
data class UploadCancellationIntent(@PrimaryKey val clientUploadId: String, val userId: String)

/** The last reply of a GET, keyed "<owner>:<path>". */
@Entity
data class CachedResponse(@PrimaryKey val cacheKey: String, val json: String)

/** The blocking queries Room implements; the app calls them through [LocalDao]. */
@Dao
interface LocalQueries {
    @Query("SELECT * FROM PendingUpload WHERE id = :id") fun upload(id: String): PendingUpload?
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertUpload(upload: PendingUpload)
    @Update fun updateUpload(upload: PendingUpload)
    @Query("DELETE FROM PendingUpload WHERE id = :id") fun removeUpload(id: String)
    @Query("SELECT * FROM PendingUpload") fun allUploads(): List<PendingUpload>
    @Query("SELECT * FROM PendingUpload WHERE userId = :userId") fun pending(userId: String): List<PendingUpload>
    @Query("SELECT * FROM PendingUpload") fun watchUploads(): Flow<List<PendingUpload>>
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertCancellation(intent: UploadCancellationIntent)
    @Query("SELECT * FROM UploadCancellationIntent WHERE userId = :userId") fun cancellations(userId: String): List<UploadCancellationIntent>
    @Delete fun removeCancellation(intent: UploadCancellationIntent)
    @Query("DELETE FROM UploadCancellationIntent WHERE userId = :userId") fun clearCancellations(userId: String)
    @Query("SELECT * FROM UploadCancellationIntent") fun watchCancellations(): Flow<List<UploadCancellationIntent>>
    @Query("SELECT * FROM CachedResponse WHERE cacheKey = :key") fun cache(key: String): CachedResponse?
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun saveCache(entry: CachedResponse)
    @Query("DELETE FROM CachedResponse") fun clearCache()
    @Query("DELETE FROM CachedResponse WHERE cacheKey NOT LIKE :scope") fun clearOtherUserCache(scope: String)
}

/** The app's local store. Each call runs off the caller's thread, so it may come from the main thread. */
class LocalDao(private val database: LocalDatabase) {
    private val queries = database.queries()
    private suspend fun <T> io(block: LocalQueries.() -> T): T = withContext(Dispatchers.IO) { queries.block() }

    suspend fun upload(id: String) = io { upload(id) }
    suspend fun insertUpload(upload: PendingUpload) = io { insertUpload(upload) }
    suspend fun updateUpload(upload: PendingUpload) = io { updateUpload(upload) }
    suspend fun removeUpload(id: String) = io { removeUpload(id) }
    suspend fun allUploads() = io { allUploads() }
    suspend fun pending(userId: String) = io { pending(userId) }
    fun watchUploads() = queries.watchUploads()

    /** Queues the server-side cancel of a retired upload and marks it; the caller then removes its row. */
    suspend fun retireUpload(upload: PendingUpload) = io {
        database.runInTransaction {
            insertCancellation(UploadCancellationIntent(upload.id, upload.userId))
            updateUpload(upload.copy(state = "cancelling"))
        }
    }
    suspend fun cancellations(userId: String) = io { cancellations(userId) }
    suspend fun removeCancellation(intent: UploadCancellationIntent) = io { removeCancellation(intent) }
    suspend fun clearCancellations(userId: String) = io { clearCancellations(userId) }
    fun watchCancellations() = queries.watchCancellations()
    suspend fun cache(key: String) = io { cache(key) }
    suspend fun saveCache(entry: CachedResponse) = io { saveCache(entry) }
    suspend fun clearCache() = io { clearCache() }
    suspend fun clearOtherUserCache(scope: String) = io { clearOtherUserCache(scope) }
}

@Database(entities = [PendingUpload::class, UploadCancellationIntent::class, CachedResponse::class], version = 1, exportSchema = false)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun queries(): LocalQueries
    fun dao() = LocalDao(this)

    companion object {
        @Volatile private var instance: Pair<Context, LocalDatabase>? = null

        /** One database per application (a test host starts a new application for each test). */
        fun get(context: Context): LocalDatabase = synchronized(this) {
            val application = context.applicationContext
            instance?.takeIf { it.first === application }?.second
                ?: Room.databaseBuilder(application, LocalDatabase::class.java, "local.db").build()
                    .also { instance = application to it }
        }
    }
}
