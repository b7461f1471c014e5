/*
 * Describes an eight-table SQLite schema for Room and builds it, checks it and hands out access to
 * it: manifests with their assets and items, a per-player active manifest, an asset cache,
 * per-player sync state, and HTML snapshots with their resources. Room calls createOpenDelegate
 * when the database is opened. On a new file, createAllTables builds the schema. On a version
 * mismatch, migrations run between onPreMigrate and onPostMigrate. onValidateSchema then compares
 * the tables on disk with the expected definitions, and onOpen starts invalidation tracking. The
 * same eight table names appear in five places here, so those lists must change together.
 */
package app.welcometv.player.storage.db;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WtvDatabase_Impl extends WtvDatabase {
  // Read without a lock on the fast path of cacheDao; volatile guarantees that a thread seeing a
  // non-null value also sees a fully constructed CacheDao_Impl.
  private volatile CacheDao _cacheDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 2 is what Room compares with the version stored in the file to decide whether
    // migrations run. The first hash must equal the one written into room_master_table below.
    // Changing any table definition without changing the version and both hashes makes opening an
    // existing database fail its identity or schema check.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(2, "668545015a198e9570d57548aab478f8", "d27935e1d4296d3fc95fc935363d53fc") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Keyed only by manifestVersion, so a second insert of the same version conflicts with the
        // first. Every column is NOT NULL, so each field must hold a value when a row is written.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `manifests` (`manifestVersion` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `playerUuid` TEXT NOT NULL, `deviceUuid` TEXT NOT NULL, `slideshowId` INTEGER NOT NULL, `etag` TEXT NOT NULL, `rawJson` TEXT NOT NULL, `fetchedAt` TEXT NOT NULL, `activatedAt` TEXT NOT NULL, PRIMARY KEY(`manifestVersion`))");
        // The composite key (manifestVersion, assetId) lets one asset id appear under several
        // manifests but only once per manifest. No foreign key links this table to manifests, so
        // deleting a manifest leaves its asset rows in place unless they are deleted separately.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `manifest_assets` (`manifestVersion` TEXT NOT NULL, `assetId` TEXT NOT NULL, `sha256` TEXT NOT NULL, `filename` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `url` TEXT NOT NULL, PRIMARY KEY(`manifestVersion`, `assetId`))");
        // Items are keyed by (manifestVersion, position), so position must be unique within a
        // manifest and is the natural ordering key for a slideshow. assetId is plain text with no
        // foreign key, so SQLite does not check that it exists in manifest_assets.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `manifest_items` (`manifestVersion` TEXT NOT NULL, `position` INTEGER NOT NULL, `slideId` INTEGER NOT NULL, `type` TEXT NOT NULL, `assetId` TEXT NOT NULL, `durationMode` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `loop` INTEGER NOT NULL, `useMediaAudio` INTEGER NOT NULL, `htmlKey` TEXT NOT NULL, `validFrom` TEXT NOT NULL, `validUntil` TEXT NOT NULL, PRIMARY KEY(`manifestVersion`, `position`))");
        // Holds at most one row per playerUuid, naming the manifestVersion in use. There is no
        // foreign key, so the named version need not exist in manifests.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `active_manifest` (`playerUuid` TEXT NOT NULL, `manifestVersion` TEXT NOT NULL, `activatedAt` TEXT NOT NULL, PRIMARY KEY(`playerUuid`))");
        // Keyed by sha256 alone, so identical content referenced by several manifests shares one
        // cache row and one localPath.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `asset_cache` (`sha256` TEXT NOT NULL, `filename` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `localPath` TEXT NOT NULL, `verifiedAt` TEXT NOT NULL, `lastUsedAt` TEXT NOT NULL, PRIMARY KEY(`sha256`))");
        // One row per player; the asset counters and lastError are overwritten in place rather
        // than kept as history.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sync_state` (`playerUuid` TEXT NOT NULL, `state` TEXT NOT NULL, `manifestVersion` TEXT NOT NULL, `assetsRequired` INTEGER NOT NULL, `assetsCached` INTEGER NOT NULL, `assetsDownloaded` INTEGER NOT NULL, `assetsMissing` INTEGER NOT NULL, `currentFilename` TEXT NOT NULL, `lastSyncAt` TEXT NOT NULL, `lastError` TEXT NOT NULL, PRIMARY KEY(`playerUuid`))");
        // Snapshots are keyed by snapshotKey alone; manifestVersion, slideId and htmlKey are
        // ordinary columns with no uniqueness enforced on them.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `html_snapshots` (`snapshotKey` TEXT NOT NULL, `manifestVersion` TEXT NOT NULL, `slideId` INTEGER NOT NULL, `htmlKey` TEXT NOT NULL, `label` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `baseUrl` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `html` TEXT NOT NULL, `cacheState` TEXT NOT NULL, `resourceCount` INTEGER NOT NULL, `resourceFailureCount` INTEGER NOT NULL, `storedAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `lastSuccessAt` TEXT NOT NULL, `lastError` TEXT NOT NULL, PRIMARY KEY(`snapshotKey`))");
        // Resources are keyed by (snapshotKey, requestUrl), so the same URL can be cached once for
        // each snapshot.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `html_resources` (`snapshotKey` TEXT NOT NULL, `requestUrl` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `encoding` TEXT NOT NULL, `localPath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `cachedAt` TEXT NOT NULL, `etag` TEXT NOT NULL, `lastModified` TEXT NOT NULL, PRIMARY KEY(`snapshotKey`, `requestUrl`))");
        // Room reads this table on later opens to check that the file was built for the current
        // schema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row, even when createAllTables runs again after
        // dropAllTables. The stored hash is the same string passed as the first hash to the
        // delegate above.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '668545015a198e9570d57548aab478f8')");
      }

      // Room calls this for a destructive rebuild before createAllTables. room_master_table is not
      // dropped here; its row is replaced when the tables are recreated.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `manifests`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `manifest_assets`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `manifest_items`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `active_manifest`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `asset_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sync_state`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `html_snapshots`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `html_resources`");
      }

      // Left empty, so a new database starts with every table empty and no seed rows.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Registers this connection with the tracker built in createInvalidationTracker, so
        // observers of the eight tables are notified of later writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes Room's FTS sync triggers before any migration SQL runs. None of the eight tables
        // here is declared as an FTS table.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Builds an expected TableInfo for each table and compares it with TableInfo.read on the
      // live connection. The first mismatch returns an invalid result naming the table, its entity
      // class, and the expected and found definitions. Later tables are then not checked. The
      // result is valid only when all eight match.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsManifests = new HashMap<String, TableInfo.Column>(9);
        // The Column arguments are the name, the SQL type, NOT NULL, the position in the primary
        // key (0 means not part of the key), and the default value. Here manifestVersion is the
        // only key column, at position 1.
        _columnsManifests.put("manifestVersion", new TableInfo.Column("manifestVersion", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifests.put("schemaVersion", new TableInfo.Column("schemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifests.put("playerUuid", new TableInfo.Column("playerUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifests.put("deviceUuid", new TableInfo.Column("deviceUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifests.put("slideshowId", new TableInfo.Column("slideshowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifests.put("etag", new TableInfo.Column("etag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifests.put("rawJson", new TableInfo.Column("rawJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifests.put("fetchedAt", new TableInfo.Column("fetchedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifests.put("activatedAt", new TableInfo.Column("activatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // An empty set means the live table must declare no foreign keys; one added only in SQL
        // would make equals fail.
        final Set<TableInfo.ForeignKey> _foreignKeysManifests = new HashSet<TableInfo.ForeignKey>(0);
        // The same rule applies to indices: an index created outside these definitions makes the
        // live table differ from this one.
        final Set<TableInfo.Index> _indicesManifests = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoManifests = new TableInfo("manifests", _columnsManifests, _foreignKeysManifests, _indicesManifests);
        final TableInfo _existingManifests = TableInfo.read(connection, "manifests");
        // A column whose type, nullability or key position differs from the CREATE statement above
        // also fails here. For example, declaring manifestVersion nullable in SQL would stop the
        // database from opening.
        if (!_infoManifests.equals(_existingManifests)) {
          return new RoomOpenDelegate.ValidationResult(false, "manifests(app.welcometv.player.storage.db.ManifestEntity).\n"
                  + " Expected:\n" + _infoManifests + "\n"
                  + " Found:\n" + _existingManifests);
        }
        final Map<String, TableInfo.Column> _columnsManifestAssets = new HashMap<String, TableInfo.Column>(8);
        _columnsManifestAssets.put("manifestVersion", new TableInfo.Column("manifestVersion", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // The key positions must follow the PRIMARY KEY order in createAllTables: manifestVersion
        // is 1 and assetId is 2. Swapping them would describe a different key and fail validation.
        _columnsManifestAssets.put("assetId", new TableInfo.Column("assetId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestAssets.put("sha256", new TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestAssets.put("filename", new TableInfo.Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestAssets.put("mediaType", new TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestAssets.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestAssets.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestAssets.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysManifestAssets = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesManifestAssets = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoManifestAssets = new TableInfo("manifest_assets", _columnsManifestAssets, _foreignKeysManifestAssets, _indicesManifestAssets);
        final TableInfo _existingManifestAssets = TableInfo.read(connection, "manifest_assets");
        if (!_infoManifestAssets.equals(_existingManifestAssets)) {
          return new RoomOpenDelegate.ValidationResult(false, "manifest_assets(app.welcometv.player.storage.db.ManifestAssetEntity).\n"
                  + " Expected:\n" + _infoManifestAssets + "\n"
                  + " Found:\n" + _existingManifestAssets);
        }
        final Map<String, TableInfo.Column> _columnsManifestItems = new HashMap<String, TableInfo.Column>(12);
        _columnsManifestItems.put("manifestVersion", new TableInfo.Column("manifestVersion", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // position is the second key column after manifestVersion, matching PRIMARY
        // KEY(manifestVersion, position).
        _columnsManifestItems.put("position", new TableInfo.Column("position", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestItems.put("slideId", new TableInfo.Column("slideId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestItems.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestItems.put("assetId", new TableInfo.Column("assetId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestItems.put("durationMode", new TableInfo.Column("durationMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestItems.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestItems.put("loop", new TableInfo.Column("loop", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestItems.put("useMediaAudio", new TableInfo.Column("useMediaAudio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestItems.put("htmlKey", new TableInfo.Column("htmlKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestItems.put("validFrom", new TableInfo.Column("validFrom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsManifestItems.put("validUntil", new TableInfo.Column("validUntil", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysManifestItems = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesManifestItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoManifestItems = new TableInfo("manifest_items", _columnsManifestItems, _foreignKeysManifestItems, _indicesManifestItems);
        final TableInfo _existingManifestItems = TableInfo.read(connection, "manifest_items");
        if (!_infoManifestItems.equals(_existingManifestItems)) {
          return new RoomOpenDelegate.ValidationResult(false, "manifest_items(app.welcometv.player.storage.db.ManifestItemEntity).\n"
                  + " Expected:\n" + _infoManifestItems + "\n"
                  + " Found:\n" + _existingManifestItems);
        }
        // Only playerUuid is a key column, so each player has exactly one active-manifest row.
        final Map<String, TableInfo.Column> _columnsActiveManifest = new HashMap<String, TableInfo.Column>(3);
        _columnsActiveManifest.put("playerUuid", new TableInfo.Column("playerUuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActiveManifest.put("manifestVersion", new TableInfo.Column("manifestVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActiveManifest.put("activatedAt", new TableInfo.Column("activatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysActiveManifest = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesActiveManifest = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoActiveManifest = new TableInfo("active_manifest", _columnsActiveManifest, _foreignKeysActiveManifest, _indicesActiveManifest);
        final TableInfo _existingActiveManifest = TableInfo.read(connection, "active_manifest");
        if (!_infoActiveManifest.equals(_existingActiveManifest)) {
          return new RoomOpenDelegate.ValidationResult(false, "active_manifest(app.welcometv.player.storage.db.ActiveManifestEntity).\n"
                  + " Expected:\n" + _infoActiveManifest + "\n"
                  + " Found:\n" + _existingActiveManifest);
        }
        // sha256 is the sole key here, unlike manifest_assets, where sha256 is an ordinary column.
        final Map<String, TableInfo.Column> _columnsAssetCache = new HashMap<String, TableInfo.Column>(8);
        _columnsAssetCache.put("sha256", new TableInfo.Column("sha256", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetCache.put("filename", new TableInfo.Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetCache.put("mediaType", new TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetCache.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetCache.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetCache.put("localPath", new TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetCache.put("verifiedAt", new TableInfo.Column("verifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetCache.put("lastUsedAt", new TableInfo.Column("lastUsedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysAssetCache = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAssetCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssetCache = new TableInfo("asset_cache", _columnsAssetCache, _foreignKeysAssetCache, _indicesAssetCache);
        final TableInfo _existingAssetCache = TableInfo.read(connection, "asset_cache");
        if (!_infoAssetCache.equals(_existingAssetCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "asset_cache(app.welcometv.player.storage.db.AssetCacheEntity).\n"
                  + " Expected:\n" + _infoAssetCache + "\n"
                  + " Found:\n" + _existingAssetCache);
        }
        // Ten columns, all NOT NULL, with playerUuid as the only key column.
        final Map<String, TableInfo.Column> _columnsSyncState = new HashMap<String, TableInfo.Column>(10);
        _columnsSyncState.put("playerUuid", new TableInfo.Column("playerUuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("manifestVersion", new TableInfo.Column("manifestVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("assetsRequired", new TableInfo.Column("assetsRequired", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("assetsCached", new TableInfo.Column("assetsCached", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("assetsDownloaded", new TableInfo.Column("assetsDownloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("assetsMissing", new TableInfo.Column("assetsMissing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("currentFilename", new TableInfo.Column("currentFilename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("lastSyncAt", new TableInfo.Column("lastSyncAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("lastError", new TableInfo.Column("lastError", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSyncState = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSyncState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncState = new TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState, _indicesSyncState);
        final TableInfo _existingSyncState = TableInfo.read(connection, "sync_state");
        if (!_infoSyncState.equals(_existingSyncState)) {
          return new RoomOpenDelegate.ValidationResult(false, "sync_state(app.welcometv.player.storage.db.SyncStateEntity).\n"
                  + " Expected:\n" + _infoSyncState + "\n"
                  + " Found:\n" + _existingSyncState);
        }
        // The expected map holds sixteen columns; the live table must have exactly these names,
        // with no extras.
        final Map<String, TableInfo.Column> _columnsHtmlSnapshots = new HashMap<String, TableInfo.Column>(16);
        _columnsHtmlSnapshots.put("snapshotKey", new TableInfo.Column("snapshotKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("manifestVersion", new TableInfo.Column("manifestVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("slideId", new TableInfo.Column("slideId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("htmlKey", new TableInfo.Column("htmlKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("sourceUrl", new TableInfo.Column("sourceUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("baseUrl", new TableInfo.Column("baseUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("html", new TableInfo.Column("html", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("cacheState", new TableInfo.Column("cacheState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("resourceCount", new TableInfo.Column("resourceCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("resourceFailureCount", new TableInfo.Column("resourceFailureCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("storedAt", new TableInfo.Column("storedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("lastSuccessAt", new TableInfo.Column("lastSuccessAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlSnapshots.put("lastError", new TableInfo.Column("lastError", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysHtmlSnapshots = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesHtmlSnapshots = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHtmlSnapshots = new TableInfo("html_snapshots", _columnsHtmlSnapshots, _foreignKeysHtmlSnapshots, _indicesHtmlSnapshots);
        final TableInfo _existingHtmlSnapshots = TableInfo.read(connection, "html_snapshots");
        if (!_infoHtmlSnapshots.equals(_existingHtmlSnapshots)) {
          return new RoomOpenDelegate.ValidationResult(false, "html_snapshots(app.welcometv.player.storage.db.HtmlSnapshotEntity).\n"
                  + " Expected:\n" + _infoHtmlSnapshots + "\n"
                  + " Found:\n" + _existingHtmlSnapshots);
        }
        // Both snapshotKey and requestUrl carry key positions (1 and 2), matching the composite
        // key of html_resources.
        final Map<String, TableInfo.Column> _columnsHtmlResources = new HashMap<String, TableInfo.Column>(9);
        _columnsHtmlResources.put("snapshotKey", new TableInfo.Column("snapshotKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlResources.put("requestUrl", new TableInfo.Column("requestUrl", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlResources.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlResources.put("encoding", new TableInfo.Column("encoding", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlResources.put("localPath", new TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlResources.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlResources.put("cachedAt", new TableInfo.Column("cachedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlResources.put("etag", new TableInfo.Column("etag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtmlResources.put("lastModified", new TableInfo.Column("lastModified", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysHtmlResources = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesHtmlResources = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHtmlResources = new TableInfo("html_resources", _columnsHtmlResources, _foreignKeysHtmlResources, _indicesHtmlResources);
        final TableInfo _existingHtmlResources = TableInfo.read(connection, "html_resources");
        if (!_infoHtmlResources.equals(_existingHtmlResources)) {
          return new RoomOpenDelegate.ValidationResult(false, "html_resources(app.welcometv.player.storage.db.HtmlResourceEntity).\n"
                  + " Expected:\n" + _infoHtmlResources + "\n"
                  + " Found:\n" + _existingHtmlResources);
        }
        // Reached only when all eight tables match; Room then continues opening and calls onOpen.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no table here is FTS-backed and the schema declares no views.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // Only tables named here can be observed for changes, so a new table needs its name added here
    // as well as in the other lists.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "manifests","manifest_assets","manifest_items","active_manifest","asset_cache","sync_state","html_snapshots","html_resources");
  }

  @Override
  public void clearAllTables() {
    // Deletes every row from the eight tables but keeps their definitions. The false argument
    // matches the fact that no table declares foreign keys.
    super.performClear(false, "manifests", "manifest_assets", "manifest_items", "active_manifest", "asset_cache", "sync_state", "html_snapshots", "html_resources");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO class to the converter classes it needs; Room checks that those converters
    // were supplied when the database is built.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The list comes from CacheDao_Impl itself, so it follows whatever converters that DAO
    // declares.
    _typeConvertersMap.put(CacheDao.class, CacheDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so this set is always empty.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations exist. Moving an older file to version 2 therefore needs migrations
    // added to the Room builder or a destructive fallback; otherwise opening fails.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Lazily creates one CacheDao_Impl per database and returns it to every caller. The unlocked
  // check avoids synchronization once the instance exists.
  @Override
  public CacheDao cacheDao() {
    if (_cacheDao != null) {
      return _cacheDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, because two threads can both see null on the fast path;
        // without this second check each would create its own instance.
        if(_cacheDao == null) {
          _cacheDao = new CacheDao_Impl(this);
        }
        return _cacheDao;
      }
    }
  }
}
