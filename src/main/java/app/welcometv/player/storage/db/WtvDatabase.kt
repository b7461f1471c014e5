/*
 * Declares the Room database over the eight cache entities, exposes its single DAO and hands out
 * one shared instance that get builds lazily. The instance opens wtv_android_cache_v1.db at schema
 * version 2 and upgrades a version 1 file by adding the two HTML tables.
 */
package app.welcometv.player.storage.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        ManifestEntity::class,
        ManifestAssetEntity::class,
        ManifestItemEntity::class,
        ActiveManifestEntity::class,
        AssetCacheEntity::class,
        SyncStateEntity::class,
        HtmlSnapshotEntity::class,
        HtmlResourceEntity::class,
    ],
    version = 2,
    exportSchema = true,
)
abstract class WtvDatabase : RoomDatabase() {
    abstract fun cacheDao(): CacheDao

    companion object {
        @Volatile private var instance: WtvDatabase? = null

        /**
         * Room checks the migrated schema against the entity definitions, so these columns and
         * types must match HtmlSnapshotEntity and HtmlResourceEntity.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS html_snapshots (
                        snapshotKey TEXT NOT NULL PRIMARY KEY,
                        manifestVersion TEXT NOT NULL,
                        slideId INTEGER NOT NULL,
                        htmlKey TEXT NOT NULL,
                        label TEXT NOT NULL,
                        sourceUrl TEXT NOT NULL,
                        baseUrl TEXT NOT NULL,
                        contentHash TEXT NOT NULL,
                        html TEXT NOT NULL,
                        cacheState TEXT NOT NULL,
                        resourceCount INTEGER NOT NULL,
                        resourceFailureCount INTEGER NOT NULL,
                        storedAt TEXT NOT NULL,
                        updatedAt TEXT NOT NULL,
                        lastSuccessAt TEXT NOT NULL,
                        lastError TEXT NOT NULL
                    )
                    """.trimIndent(),
                )
                // The primary key pairs the snapshot with the request URL, so each URL is stored
                // at most once per snapshot.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS html_resources (
                        snapshotKey TEXT NOT NULL,
                        requestUrl TEXT NOT NULL,
                        mimeType TEXT NOT NULL,
                        encoding TEXT NOT NULL,
                        localPath TEXT NOT NULL,
                        sizeBytes INTEGER NOT NULL,
                        cachedAt TEXT NOT NULL,
                        etag TEXT NOT NULL,
                        lastModified TEXT NOT NULL,
                        PRIMARY KEY(snapshotKey, requestUrl)
                    )
                    """.trimIndent(),
                )
            }
        }

        /**
         * The unlocked read serves the common case, and the second check inside the lock stops two
         * threads that both saw null from building two databases.
         */
        fun get(context: Context): WtvDatabase =
            instance ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity. No
                // destructive fallback is set, so Room throws when it opens a file whose version
                // has no migration path.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    WtvDatabase::class.java,
                    "wtv_android_cache_v1.db",
                ).addMigrations(MIGRATION_1_2).build().also { instance = it }
            }
    }
}
