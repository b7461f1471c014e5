/*
 * Implements CacheDao on a Room database. It stores manifests with their assets and items, a
 * per-player active-manifest pointer, the local asset cache, per-player sync progress, and HTML
 * snapshots with their fetched resources. Each write method passes an entity or list to one of
 * eight insert adapters built once in the constructor. Each adapter pairs an INSERT OR REPLACE
 * statement with a positional bind routine, so every write is an upsert. Read methods prepare a
 * SELECT, bind their keys, resolve result columns by name and rebuild each row through the
 * entity's all-fields constructor. Every DAO method runs synchronously through
 * DBUtil.performBlocking, reads on read-only connections and writes inside a transaction, and the
 * only shared state is the database handle and the adapters.
 */
package app.welcometv.player.storage.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The suppressions silence unchecked, deprecation and removal warnings for the whole class and
 * have no effect on runtime behavior.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class CacheDao_Impl implements CacheDao {
  // Database handle shared by every query and upsert. Each method passes it to
  // DBUtil.performBlocking, which supplies the connection the lambda runs on, so no prepared
  // statement here outlives a single call.
  private final RoomDatabase __db;

  // Upsert adapter for the manifests table. It is created once and reused by upsertManifest, and
  // it writes all nine columns from the entity each time.
  private final EntityInsertAdapter<ManifestEntity> __insertAdapterOfManifestEntity;

  // Upsert adapter for manifest_assets. upsertManifestAssets feeds it a whole list, which it
  // writes row by row with the same statement.
  private final EntityInsertAdapter<ManifestAssetEntity> __insertAdapterOfManifestAssetEntity;

  // Upsert adapter for manifest_items, twelve columns wide. It includes two boolean fields that it
  // turns into integers before binding.
  private final EntityInsertAdapter<ManifestItemEntity> __insertAdapterOfManifestItemEntity;

  // Upsert adapter for the three-column active_manifest table, used only by upsertActiveManifest.
  private final EntityInsertAdapter<ActiveManifestEntity> __insertAdapterOfActiveManifestEntity;

  // Upsert adapter for asset_cache, eight columns, used by upsertAssetCache one entity at a time.
  private final EntityInsertAdapter<AssetCacheEntity> __insertAdapterOfAssetCacheEntity;

  // Upsert adapter for sync_state, ten columns, holding the per-player progress counters and last
  // error text.
  private final EntityInsertAdapter<SyncStateEntity> __insertAdapterOfSyncStateEntity;

  // Upsert adapter for html_snapshots, the widest table here at sixteen columns, including the
  // full html text.
  private final EntityInsertAdapter<HtmlSnapshotEntity> __insertAdapterOfHtmlSnapshotEntity;

  // Upsert adapter for html_resources, nine columns, written one resource per call by
  // upsertHtmlResource.
  private final EntityInsertAdapter<HtmlResourceEntity> __insertAdapterOfHtmlResourceEntity;

  // Builds all eight adapters eagerly. Each adapter only pairs SQL text with a bind routine, so
  // the constructor runs no statement against the database.
  public CacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfManifestEntity = new EntityInsertAdapter<ManifestEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE makes this an upsert. A new row that clashes with an existing one on
        // the table's primary key or a unique constraint causes the old row to be deleted before
        // the insert. The whole row is therefore overwritten, including fetchedAt and activatedAt,
        // and no column of the old row is merged in.
        return "INSERT OR REPLACE INTO `manifests` (`manifestVersion`,`schemaVersion`,`playerUuid`,`deviceUuid`,`slideshowId`,`etag`,`rawJson`,`fetchedAt`,`activatedAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Placeholders are numbered from 1 and must follow the column list in createQuery exactly.
      // Adding, removing or reordering a column means changing both the SQL and these bind calls
      // together, or values land in the wrong columns.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ManifestEntity entity) {
        // A null String is bound as SQL NULL, not as an empty string, so a null manifestVersion is
        // stored as NULL. The same null-or-text choice repeats for every String column in every
        // adapter below.
        if (entity.getManifestVersion() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getManifestVersion());
        }
        // schemaVersion is a primitive bound with bindLong, so this column can never be written as
        // NULL from this adapter.
        statement.bindLong(2, entity.getSchemaVersion());
        if (entity.getPlayerUuid() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPlayerUuid());
        }
        if (entity.getDeviceUuid() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDeviceUuid());
        }
        // slideshowId goes straight into a 64-bit SQLite integer. Reading it back with getLong
        // returns the full long range unchanged.
        statement.bindLong(5, entity.getSlideshowId());
        if (entity.getEtag() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getEtag());
        }
        if (entity.getRawJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getRawJson());
        }
        // Timestamps such as fetchedAt are bound as text. latestManifest's ORDER BY fetchedAt
        // therefore compares these strings character by character rather than as parsed times.
        if (entity.getFetchedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getFetchedAt());
        }
        // activatedAt may be stored as NULL here. activatedManifests filters with activatedAt !=
        // '', which drops both NULL and empty-string rows from its result.
        if (entity.getActivatedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getActivatedAt());
        }
      }
    };
    this.__insertAdapterOfManifestAssetEntity = new EntityInsertAdapter<ManifestAssetEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Eight columns per asset row. As with every adapter in this class, a conflicting row is
        // replaced whole rather than updated column by column.
        return "INSERT OR REPLACE INTO `manifest_assets` (`manifestVersion`,`assetId`,`sha256`,`filename`,`mediaType`,`mimeType`,`sizeBytes`,`url`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ManifestAssetEntity entity) {
        if (entity.getManifestVersion() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getManifestVersion());
        }
        if (entity.getAssetId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getAssetId());
        }
        if (entity.getSha256() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSha256());
        }
        if (entity.getFilename() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getFilename());
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMediaType());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getMimeType());
        }
        // sizeBytes is bound as a long and is never NULL. manifestAssets reads it back with
        // getLong, so the full byte count round-trips.
        statement.bindLong(7, entity.getSizeBytes());
        if (entity.getUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getUrl());
        }
      }
    };
    this.__insertAdapterOfManifestItemEntity = new EntityInsertAdapter<ManifestItemEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Twelve columns per item. position and slideId come straight from primitives, while the
        // remaining text fields accept NULL.
        return "INSERT OR REPLACE INTO `manifest_items` (`manifestVersion`,`position`,`slideId`,`type`,`assetId`,`durationMode`,`durationMs`,`loop`,`useMediaAudio`,`htmlKey`,`validFrom`,`validUntil`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ManifestItemEntity entity) {
        if (entity.getManifestVersion() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getManifestVersion());
        }
        // position and slideId are bound as integers with no NULL branch, so every stored item row
        // carries both values.
        statement.bindLong(2, entity.getPosition());
        statement.bindLong(3, entity.getSlideId());
        if (entity.getType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getType());
        }
        if (entity.getAssetId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAssetId());
        }
        if (entity.getDurationMode() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getDurationMode());
        }
        statement.bindLong(7, entity.getDurationMs());
        // SQLite has no boolean type, so loop is stored as an integer: true writes 1 and false
        // writes 0.
        final int _tmp = entity.getLoop() ? 1 : 0;
        statement.bindLong(8, _tmp);
        // useMediaAudio uses the same 1-or-0 encoding as loop, computed into a local before
        // binding. For example, an item with loop false and useMediaAudio true stores 0 and 1 in
        // columns 8 and 9.
        final int _tmp_1 = entity.getUseMediaAudio() ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        if (entity.getHtmlKey() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getHtmlKey());
        }
        // validFrom and validUntil are stored as text and may be NULL. Nothing in this class reads
        // or compares them.
        if (entity.getValidFrom() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getValidFrom());
        }
        if (entity.getValidUntil() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getValidUntil());
        }
      }
    };
    this.__insertAdapterOfActiveManifestEntity = new EntityInsertAdapter<ActiveManifestEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Three columns. activePointer reads this table back by playerUuid, and activeManifest
        // joins it to manifests on manifestVersion.
        return "INSERT OR REPLACE INTO `active_manifest` (`playerUuid`,`manifestVersion`,`activatedAt`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ActiveManifestEntity entity) {
        if (entity.getPlayerUuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getPlayerUuid());
        }
        if (entity.getManifestVersion() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getManifestVersion());
        }
        if (entity.getActivatedAt() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getActivatedAt());
        }
      }
    };
    this.__insertAdapterOfAssetCacheEntity = new EntityInsertAdapter<AssetCacheEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // lastUsedAt, the last column here, is the value allCachedAssets sorts on, highest text
        // value first.
        return "INSERT OR REPLACE INTO `asset_cache` (`sha256`,`filename`,`mediaType`,`mimeType`,`sizeBytes`,`localPath`,`verifiedAt`,`lastUsedAt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final AssetCacheEntity entity) {
        if (entity.getSha256() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getSha256());
        }
        if (entity.getFilename() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getFilename());
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getMediaType());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getMimeType());
        }
        // sizeBytes is the only numeric column of asset_cache. It is bound as a long and cannot be
        // NULL.
        statement.bindLong(5, entity.getSizeBytes());
        if (entity.getLocalPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getLocalPath());
        }
        // verifiedAt and lastUsedAt are text timestamps and may each be stored as NULL when the
        // entity holds null.
        if (entity.getVerifiedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getVerifiedAt());
        }
        if (entity.getLastUsedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getLastUsedAt());
        }
      }
    };
    this.__insertAdapterOfSyncStateEntity = new EntityInsertAdapter<SyncStateEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Ten columns describing one sync pass. Replacing the row overwrites every counter and
        // text field, so a caller that changes one counter must pass the others with their current
        // values.
        return "INSERT OR REPLACE INTO `sync_state` (`playerUuid`,`state`,`manifestVersion`,`assetsRequired`,`assetsCached`,`assetsDownloaded`,`assetsMissing`,`currentFilename`,`lastSyncAt`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SyncStateEntity entity) {
        if (entity.getPlayerUuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getPlayerUuid());
        }
        if (entity.getState() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getState());
        }
        if (entity.getManifestVersion() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getManifestVersion());
        }
        // The four asset counters are bound as integers and are never NULL. syncState narrows them
        // back to int when reading.
        statement.bindLong(4, entity.getAssetsRequired());
        statement.bindLong(5, entity.getAssetsCached());
        statement.bindLong(6, entity.getAssetsDownloaded());
        statement.bindLong(7, entity.getAssetsMissing());
        // currentFilename, lastSyncAt and lastError are optional text and stored as NULL when
        // absent.
        if (entity.getCurrentFilename() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getCurrentFilename());
        }
        if (entity.getLastSyncAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getLastSyncAt());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getLastError());
        }
      }
    };
    this.__insertAdapterOfHtmlSnapshotEntity = new EntityInsertAdapter<HtmlSnapshotEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Sixteen columns. The html column holds the complete document text inside the row, so
        // each snapshot upsert rewrites that text in full.
        return "INSERT OR REPLACE INTO `html_snapshots` (`snapshotKey`,`manifestVersion`,`slideId`,`htmlKey`,`label`,`sourceUrl`,`baseUrl`,`contentHash`,`html`,`cacheState`,`resourceCount`,`resourceFailureCount`,`storedAt`,`updatedAt`,`lastSuccessAt`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final HtmlSnapshotEntity entity) {
        if (entity.getSnapshotKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getSnapshotKey());
        }
        if (entity.getManifestVersion() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getManifestVersion());
        }
        // slideId is a long bound without a NULL branch, and it is read back with getLong in
        // htmlSnapshot and allHtmlSnapshots.
        statement.bindLong(3, entity.getSlideId());
        if (entity.getHtmlKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getHtmlKey());
        }
        if (entity.getLabel() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getLabel());
        }
        if (entity.getSourceUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getSourceUrl());
        }
        if (entity.getBaseUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getBaseUrl());
        }
        if (entity.getContentHash() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getContentHash());
        }
        if (entity.getHtml() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getHtml());
        }
        if (entity.getCacheState() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getCacheState());
        }
        // resourceCount and resourceFailureCount are integers. They are narrowed to int again when
        // a snapshot is read.
        statement.bindLong(11, entity.getResourceCount());
        statement.bindLong(12, entity.getResourceFailureCount());
        if (entity.getStoredAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getStoredAt());
        }
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getUpdatedAt());
        }
        if (entity.getLastSuccessAt() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getLastSuccessAt());
        }
        if (entity.getLastError() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getLastError());
        }
      }
    };
    this.__insertAdapterOfHtmlResourceEntity = new EntityInsertAdapter<HtmlResourceEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Nine columns per fetched resource. htmlResource looks a row up by snapshotKey together
        // with requestUrl, and htmlResources lists a snapshot's rows.
        return "INSERT OR REPLACE INTO `html_resources` (`snapshotKey`,`requestUrl`,`mimeType`,`encoding`,`localPath`,`sizeBytes`,`cachedAt`,`etag`,`lastModified`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final HtmlResourceEntity entity) {
        if (entity.getSnapshotKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getSnapshotKey());
        }
        if (entity.getRequestUrl() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getRequestUrl());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getMimeType());
        }
        if (entity.getEncoding() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getEncoding());
        }
        if (entity.getLocalPath() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getLocalPath());
        }
        // sizeBytes is bound as a long, matching the getLong used when reading resources back.
        statement.bindLong(6, entity.getSizeBytes());
        if (entity.getCachedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getCachedAt());
        }
        if (entity.getEtag() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getEtag());
        }
        if (entity.getLastModified() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getLastModified());
        }
      }
    };
  }

  // Writes one manifest row through the shared adapter. The lambda returns null only because
  // performBlocking always expects a result value, even for writes.
  @Override
  public void upsertManifest(@NonNull final ManifestEntity entity) {
    // The arguments false, true request a writable connection inside a transaction. If the insert
    // throws, the transaction is not committed and the exception reaches the caller.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfManifestEntity.insert(_connection, entity);
      return null;
    });
  }

  // Inserts the whole list in one transaction: either every asset row is written or, if any bind
  // or insert throws, none are kept. An empty list commits without touching the table.
  @Override
  public void upsertManifestAssets(@NonNull final List<ManifestAssetEntity> entities) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The list overload rebinds one prepared statement per element. Entities in the same list
      // that collide on a key resolve to whichever comes last, because each later insert replaces
      // the earlier row.
      __insertAdapterOfManifestAssetEntity.insert(_connection, entities);
      return null;
    });
  }

  // Writes all items of the list in a single transaction, with the same all-or-nothing behavior as
  // upsertManifestAssets.
  @Override
  public void upsertManifestItems(@NonNull final List<ManifestItemEntity> entities) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Only rows present in the list are written. Rows already stored under the same
      // manifestVersion but absent from the list stay in place until deleteManifestItems removes
      // them.
      __insertAdapterOfManifestItemEntity.insert(_connection, entities);
      return null;
    });
  }

  // Writes the active pointer row in its own transaction. Calling this with a row that collides
  // with an existing pointer replaces it whole.
  @Override
  public void upsertActiveManifest(@NonNull final ActiveManifestEntity entity) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfActiveManifestEntity.insert(_connection, entity);
      return null;
    });
  }

  // Records or refreshes one cache row. Each call rewrites all eight columns, including
  // lastUsedAt, from the given entity.
  @Override
  public void upsertAssetCache(@NonNull final AssetCacheEntity entity) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfAssetCacheEntity.insert(_connection, entity);
      return null;
    });
  }

  // Stores the sync progress row for a player. There is no partial update path for this table in
  // the class, so every change goes through this full-row write.
  @Override
  public void upsertSyncState(@NonNull final SyncStateEntity entity) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfSyncStateEntity.insert(_connection, entity);
      return null;
    });
  }

  // Writes one snapshot row, including its html text, inside a transaction. The snapshot's
  // resource rows are written separately through upsertHtmlResource.
  @Override
  public void upsertHtmlSnapshot(@NonNull final HtmlSnapshotEntity entity) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfHtmlSnapshotEntity.insert(_connection, entity);
      return null;
    });
  }

  // Writes a single resource row. Each resource is a separate transaction, so a set of resources
  // written in a loop is not all-or-nothing.
  @Override
  public void upsertHtmlResource(@NonNull final HtmlResourceEntity entity) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfHtmlResourceEntity.insert(_connection, entity);
      return null;
    });
  }

  // Looks up one manifest by version and returns null when no row matches. If several rows share
  // the version, LIMIT 1 with a single step() reads only the first row SQLite produces.
  @Override
  @Nullable
  public ManifestEntity manifest(@NonNull final String manifestVersion) {
    final String _sql = "SELECT * FROM manifests WHERE manifestVersion = ? LIMIT 1";
    // The arguments true, false open a read-only connection without a transaction. The statement
    // is closed in the finally block whether mapping succeeds or throws.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The parameter is declared @NonNull but is still checked. Binding NULL makes the equality
        // test unknown for every row, so a null version yields null rather than an exception.
        if (manifestVersion == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, manifestVersion);
        }
        // SELECT * returns columns in table order, so each index is resolved by name once before
        // stepping. getColumnIndexOrThrow fails immediately if a column has been renamed or
        // dropped, instead of reading the wrong slot.
        final int _columnIndexOfManifestVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "manifestVersion");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfPlayerUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playerUuid");
        final int _columnIndexOfDeviceUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceUuid");
        final int _columnIndexOfSlideshowId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "slideshowId");
        final int _columnIndexOfEtag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "etag");
        final int _columnIndexOfRawJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawJson");
        final int _columnIndexOfFetchedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fetchedAt");
        final int _columnIndexOfActivatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activatedAt");
        final ManifestEntity _result;
        // step() moves to the first result row and returns false when there is none, which takes
        // the null branch below.
        if (_stmt.step()) {
          final String _tmpManifestVersion;
          if (_stmt.isNull(_columnIndexOfManifestVersion)) {
            _tmpManifestVersion = null;
          } else {
            _tmpManifestVersion = _stmt.getText(_columnIndexOfManifestVersion);
          }
          final int _tmpSchemaVersion;
          // schemaVersion is read as a 64-bit value and narrowed to int. A stored value above
          // Integer.MAX_VALUE wraps: for example, 2147483648 reads back as -2147483648.
          _tmpSchemaVersion = (int) (_stmt.getLong(_columnIndexOfSchemaVersion));
          final String _tmpPlayerUuid;
          if (_stmt.isNull(_columnIndexOfPlayerUuid)) {
            _tmpPlayerUuid = null;
          } else {
            _tmpPlayerUuid = _stmt.getText(_columnIndexOfPlayerUuid);
          }
          final String _tmpDeviceUuid;
          if (_stmt.isNull(_columnIndexOfDeviceUuid)) {
            _tmpDeviceUuid = null;
          } else {
            _tmpDeviceUuid = _stmt.getText(_columnIndexOfDeviceUuid);
          }
          final long _tmpSlideshowId;
          // Numeric columns are read without an isNull check. Under SQLite's conversion rules, a
          // stored NULL would come back as 0.
          _tmpSlideshowId = _stmt.getLong(_columnIndexOfSlideshowId);
          final String _tmpEtag;
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null;
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag);
          }
          final String _tmpRawJson;
          if (_stmt.isNull(_columnIndexOfRawJson)) {
            _tmpRawJson = null;
          } else {
            _tmpRawJson = _stmt.getText(_columnIndexOfRawJson);
          }
          final String _tmpFetchedAt;
          if (_stmt.isNull(_columnIndexOfFetchedAt)) {
            _tmpFetchedAt = null;
          } else {
            _tmpFetchedAt = _stmt.getText(_columnIndexOfFetchedAt);
          }
          final String _tmpActivatedAt;
          if (_stmt.isNull(_columnIndexOfActivatedAt)) {
            _tmpActivatedAt = null;
          } else {
            _tmpActivatedAt = _stmt.getText(_columnIndexOfActivatedAt);
          }
          // The constructor receives the nine values in table column order, the same order the
          // adapter binds. Every manifest-returning query below builds its entity this way.
          _result = new ManifestEntity(_tmpManifestVersion,_tmpSchemaVersion,_tmpPlayerUuid,_tmpDeviceUuid,_tmpSlideshowId,_tmpEtag,_tmpRawJson,_tmpFetchedAt,_tmpActivatedAt);
        } else {
          // No matching row yields null. The method is declared @Nullable, so callers must handle
          // this case.
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement on every path, including when
        // getColumnIndexOrThrow or getText throws.
        _stmt.close();
      }
    });
  }

  // Picks the newest manifest for one player and device pair by fetchedAt and returns null if the
  // pair has no rows.
  @Override
  @Nullable
  public ManifestEntity latestManifest(@NonNull final String playerUuid,
      @NonNull final String deviceUuid) {
    // fetchedAt compares as text, so values rank character by character: '9' ranks above '10' in
    // this descending order. Rows with NULL fetchedAt sort last under DESC, so they are returned
    // only when no row has a value.
    final String _sql = "SELECT * FROM manifests WHERE playerUuid = ? AND deviceUuid = ? ORDER BY fetchedAt DESC LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (playerUuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, playerUuid);
        }
        // The second placeholder binds deviceUuid. Both must match, so a manifest stored under the
        // right player but a different device is never returned.
        _argIndex = 2;
        if (deviceUuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceUuid);
        }
        final int _columnIndexOfManifestVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "manifestVersion");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfPlayerUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playerUuid");
        final int _columnIndexOfDeviceUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceUuid");
        final int _columnIndexOfSlideshowId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "slideshowId");
        final int _columnIndexOfEtag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "etag");
        final int _columnIndexOfRawJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawJson");
        final int _columnIndexOfFetchedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fetchedAt");
        final int _columnIndexOfActivatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activatedAt");
        final ManifestEntity _result;
        // Only the first row of the descending sort is read. Because of LIMIT 1 the loop-free
        // single step is enough.
        if (_stmt.step()) {
          final String _tmpManifestVersion;
          if (_stmt.isNull(_columnIndexOfManifestVersion)) {
            _tmpManifestVersion = null;
          } else {
            _tmpManifestVersion = _stmt.getText(_columnIndexOfManifestVersion);
          }
          final int _tmpSchemaVersion;
          _tmpSchemaVersion = (int) (_stmt.getLong(_columnIndexOfSchemaVersion));
          final String _tmpPlayerUuid;
          if (_stmt.isNull(_columnIndexOfPlayerUuid)) {
            _tmpPlayerUuid = null;
          } else {
            _tmpPlayerUuid = _stmt.getText(_columnIndexOfPlayerUuid);
          }
          final String _tmpDeviceUuid;
          if (_stmt.isNull(_columnIndexOfDeviceUuid)) {
            _tmpDeviceUuid = null;
          } else {
            _tmpDeviceUuid = _stmt.getText(_columnIndexOfDeviceUuid);
          }
          final long _tmpSlideshowId;
          _tmpSlideshowId = _stmt.getLong(_columnIndexOfSlideshowId);
          final String _tmpEtag;
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null;
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag);
          }
          final String _tmpRawJson;
          if (_stmt.isNull(_columnIndexOfRawJson)) {
            _tmpRawJson = null;
          } else {
            _tmpRawJson = _stmt.getText(_columnIndexOfRawJson);
          }
          final String _tmpFetchedAt;
          if (_stmt.isNull(_columnIndexOfFetchedAt)) {
            _tmpFetchedAt = null;
          } else {
            _tmpFetchedAt = _stmt.getText(_columnIndexOfFetchedAt);
          }
          final String _tmpActivatedAt;
          if (_stmt.isNull(_columnIndexOfActivatedAt)) {
            _tmpActivatedAt = null;
          } else {
            _tmpActivatedAt = _stmt.getText(_columnIndexOfActivatedAt);
          }
          _result = new ManifestEntity(_tmpManifestVersion,_tmpSchemaVersion,_tmpPlayerUuid,_tmpDeviceUuid,_tmpSlideshowId,_tmpEtag,_tmpRawJson,_tmpFetchedAt,_tmpActivatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists every manifest for the pair with a non-empty activatedAt, highest activatedAt text
  // first. The result is an empty list, never null, when nothing matches.
  @Override
  @NonNull
  public List<ManifestEntity> activatedManifests(@NonNull final String playerUuid,
      @NonNull final String deviceUuid) {
    // activatedAt != '' is false for an empty string and unknown for NULL, so both kinds of
    // unactivated row drop out. Rows given a value by markManifestActivated or by an upsert that
    // carries activatedAt pass the filter.
    final String _sql = "SELECT * FROM manifests WHERE playerUuid = ? AND deviceUuid = ? AND activatedAt != '' ORDER BY activatedAt DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (playerUuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, playerUuid);
        }
        _argIndex = 2;
        if (deviceUuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceUuid);
        }
        final int _columnIndexOfManifestVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "manifestVersion");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfPlayerUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playerUuid");
        final int _columnIndexOfDeviceUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceUuid");
        final int _columnIndexOfSlideshowId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "slideshowId");
        final int _columnIndexOfEtag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "etag");
        final int _columnIndexOfRawJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawJson");
        final int _columnIndexOfFetchedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fetchedAt");
        final int _columnIndexOfActivatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activatedAt");
        // Each call gets a new ArrayList, filled in the order the ORDER BY produces.
        final List<ManifestEntity> _result = new ArrayList<ManifestEntity>();
        // Loops until step() reports no more rows, building one entity per row with the same
        // by-name indexes resolved above.
        while (_stmt.step()) {
          final ManifestEntity _item;
          final String _tmpManifestVersion;
          if (_stmt.isNull(_columnIndexOfManifestVersion)) {
            _tmpManifestVersion = null;
          } else {
            _tmpManifestVersion = _stmt.getText(_columnIndexOfManifestVersion);
          }
          final int _tmpSchemaVersion;
          _tmpSchemaVersion = (int) (_stmt.getLong(_columnIndexOfSchemaVersion));
          final String _tmpPlayerUuid;
          if (_stmt.isNull(_columnIndexOfPlayerUuid)) {
            _tmpPlayerUuid = null;
          } else {
            _tmpPlayerUuid = _stmt.getText(_columnIndexOfPlayerUuid);
          }
          final String _tmpDeviceUuid;
          if (_stmt.isNull(_columnIndexOfDeviceUuid)) {
            _tmpDeviceUuid = null;
          } else {
            _tmpDeviceUuid = _stmt.getText(_columnIndexOfDeviceUuid);
          }
          final long _tmpSlideshowId;
          _tmpSlideshowId = _stmt.getLong(_columnIndexOfSlideshowId);
          final String _tmpEtag;
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null;
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag);
          }
          final String _tmpRawJson;
          if (_stmt.isNull(_columnIndexOfRawJson)) {
            _tmpRawJson = null;
          } else {
            _tmpRawJson = _stmt.getText(_columnIndexOfRawJson);
          }
          final String _tmpFetchedAt;
          if (_stmt.isNull(_columnIndexOfFetchedAt)) {
            _tmpFetchedAt = null;
          } else {
            _tmpFetchedAt = _stmt.getText(_columnIndexOfFetchedAt);
          }
          final String _tmpActivatedAt;
          if (_stmt.isNull(_columnIndexOfActivatedAt)) {
            _tmpActivatedAt = null;
          } else {
            _tmpActivatedAt = _stmt.getText(_columnIndexOfActivatedAt);
          }
          _item = new ManifestEntity(_tmpManifestVersion,_tmpSchemaVersion,_tmpPlayerUuid,_tmpDeviceUuid,_tmpSlideshowId,_tmpEtag,_tmpRawJson,_tmpFetchedAt,_tmpActivatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the raw pointer row for a player, or null if none is stored. It does not check that
  // the pointed manifest exists; activeManifest covers that.
  @Override
  @Nullable
  public ActiveManifestEntity activePointer(@NonNull final String playerUuid) {
    // Filters on playerUuid only. LIMIT 1 keeps the first row SQLite yields if more than one
    // matches.
    final String _sql = "SELECT * FROM active_manifest WHERE playerUuid = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (playerUuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, playerUuid);
        }
        final int _columnIndexOfPlayerUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playerUuid");
        final int _columnIndexOfManifestVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "manifestVersion");
        final int _columnIndexOfActivatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activatedAt");
        final ActiveManifestEntity _result;
        if (_stmt.step()) {
          final String _tmpPlayerUuid;
          if (_stmt.isNull(_columnIndexOfPlayerUuid)) {
            _tmpPlayerUuid = null;
          } else {
            _tmpPlayerUuid = _stmt.getText(_columnIndexOfPlayerUuid);
          }
          final String _tmpManifestVersion;
          if (_stmt.isNull(_columnIndexOfManifestVersion)) {
            _tmpManifestVersion = null;
          } else {
            _tmpManifestVersion = _stmt.getText(_columnIndexOfManifestVersion);
          }
          final String _tmpActivatedAt;
          if (_stmt.isNull(_columnIndexOfActivatedAt)) {
            _tmpActivatedAt = null;
          } else {
            _tmpActivatedAt = _stmt.getText(_columnIndexOfActivatedAt);
          }
          _result = new ActiveManifestEntity(_tmpPlayerUuid,_tmpManifestVersion,_tmpActivatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Resolves the pointer and its manifest in one query. The inner join drops the result when the
  // pointer names a version with no manifests row, so null means either no pointer or a pointer to
  // a missing manifest.
  @Override
  @Nullable
  public ManifestEntity activeManifest(@NonNull final String playerUuid) {
    // Only m.* is selected, so the result columns carry the manifests table's names and the same
    // by-name lookup works. If several manifests rows share the pointed version, LIMIT 1 keeps the
    // first one the join yields.
    final String _sql = "SELECT m.* FROM manifests m INNER JOIN active_manifest a ON a.manifestVersion = m.manifestVersion WHERE a.playerUuid = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (playerUuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, playerUuid);
        }
        final int _columnIndexOfManifestVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "manifestVersion");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfPlayerUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playerUuid");
        final int _columnIndexOfDeviceUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceUuid");
        final int _columnIndexOfSlideshowId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "slideshowId");
        final int _columnIndexOfEtag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "etag");
        final int _columnIndexOfRawJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawJson");
        final int _columnIndexOfFetchedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fetchedAt");
        final int _columnIndexOfActivatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activatedAt");
        final ManifestEntity _result;
        if (_stmt.step()) {
          final String _tmpManifestVersion;
          if (_stmt.isNull(_columnIndexOfManifestVersion)) {
            _tmpManifestVersion = null;
          } else {
            _tmpManifestVersion = _stmt.getText(_columnIndexOfManifestVersion);
          }
          final int _tmpSchemaVersion;
          _tmpSchemaVersion = (int) (_stmt.getLong(_columnIndexOfSchemaVersion));
          final String _tmpPlayerUuid;
          if (_stmt.isNull(_columnIndexOfPlayerUuid)) {
            _tmpPlayerUuid = null;
          } else {
            _tmpPlayerUuid = _stmt.getText(_columnIndexOfPlayerUuid);
          }
          final String _tmpDeviceUuid;
          if (_stmt.isNull(_columnIndexOfDeviceUuid)) {
            _tmpDeviceUuid = null;
          } else {
            _tmpDeviceUuid = _stmt.getText(_columnIndexOfDeviceUuid);
          }
          final long _tmpSlideshowId;
          _tmpSlideshowId = _stmt.getLong(_columnIndexOfSlideshowId);
          final String _tmpEtag;
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null;
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag);
          }
          final String _tmpRawJson;
          if (_stmt.isNull(_columnIndexOfRawJson)) {
            _tmpRawJson = null;
          } else {
            _tmpRawJson = _stmt.getText(_columnIndexOfRawJson);
          }
          final String _tmpFetchedAt;
          if (_stmt.isNull(_columnIndexOfFetchedAt)) {
            _tmpFetchedAt = null;
          } else {
            _tmpFetchedAt = _stmt.getText(_columnIndexOfFetchedAt);
          }
          final String _tmpActivatedAt;
          if (_stmt.isNull(_columnIndexOfActivatedAt)) {
            _tmpActivatedAt = null;
          } else {
            _tmpActivatedAt = _stmt.getText(_columnIndexOfActivatedAt);
          }
          _result = new ManifestEntity(_tmpManifestVersion,_tmpSchemaVersion,_tmpPlayerUuid,_tmpDeviceUuid,_tmpSlideshowId,_tmpEtag,_tmpRawJson,_tmpFetchedAt,_tmpActivatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns all asset rows of one manifest version, or an empty list when the version has none.
  @Override
  @NonNull
  public List<ManifestAssetEntity> manifestAssets(@NonNull final String manifestVersion) {
    // assetId is sorted as text ascending, so 'a10' comes before 'a9' because the comparison is
    // character by character.
    final String _sql = "SELECT * FROM manifest_assets WHERE manifestVersion = ? ORDER BY assetId ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (manifestVersion == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, manifestVersion);
        }
        final int _columnIndexOfManifestVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "manifestVersion");
        final int _columnIndexOfAssetId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "assetId");
        final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
        final int _columnIndexOfFilename = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filename");
        final int _columnIndexOfMediaType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaType");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeBytes");
        final int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final List<ManifestAssetEntity> _result = new ArrayList<ManifestAssetEntity>();
        while (_stmt.step()) {
          final ManifestAssetEntity _item;
          final String _tmpManifestVersion;
          if (_stmt.isNull(_columnIndexOfManifestVersion)) {
            _tmpManifestVersion = null;
          } else {
            _tmpManifestVersion = _stmt.getText(_columnIndexOfManifestVersion);
          }
          final String _tmpAssetId;
          if (_stmt.isNull(_columnIndexOfAssetId)) {
            _tmpAssetId = null;
          } else {
            _tmpAssetId = _stmt.getText(_columnIndexOfAssetId);
          }
          final String _tmpSha256;
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null;
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
          }
          final String _tmpFilename;
          if (_stmt.isNull(_columnIndexOfFilename)) {
            _tmpFilename = null;
          } else {
            _tmpFilename = _stmt.getText(_columnIndexOfFilename);
          }
          final String _tmpMediaType;
          if (_stmt.isNull(_columnIndexOfMediaType)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = _stmt.getText(_columnIndexOfMediaType);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final long _tmpSizeBytes;
          // sizeBytes stays a long on read, so byte counts above the int range are kept intact.
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes);
          final String _tmpUrl;
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null;
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl);
          }
          _item = new ManifestAssetEntity(_tmpManifestVersion,_tmpAssetId,_tmpSha256,_tmpFilename,_tmpMediaType,_tmpMimeType,_tmpSizeBytes,_tmpUrl);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Fetches the cache row for one content hash. It returns null when the hash has never been
  // cached or was removed by deleteAssetCache.
  @Override
  @Nullable
  public AssetCacheEntity cachedAsset(@NonNull final String sha256) {
    // The lookup is an exact text match on sha256, so a value that differs only in letter case
    // does not match.
    final String _sql = "SELECT * FROM asset_cache WHERE sha256 = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (sha256 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sha256);
        }
        final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
        final int _columnIndexOfFilename = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filename");
        final int _columnIndexOfMediaType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaType");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeBytes");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfVerifiedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedAt");
        final int _columnIndexOfLastUsedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastUsedAt");
        final AssetCacheEntity _result;
        if (_stmt.step()) {
          final String _tmpSha256;
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null;
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
          }
          final String _tmpFilename;
          if (_stmt.isNull(_columnIndexOfFilename)) {
            _tmpFilename = null;
          } else {
            _tmpFilename = _stmt.getText(_columnIndexOfFilename);
          }
          final String _tmpMediaType;
          if (_stmt.isNull(_columnIndexOfMediaType)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = _stmt.getText(_columnIndexOfMediaType);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final long _tmpSizeBytes;
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes);
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpVerifiedAt;
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null;
          } else {
            _tmpVerifiedAt = _stmt.getText(_columnIndexOfVerifiedAt);
          }
          final String _tmpLastUsedAt;
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null;
          } else {
            _tmpLastUsedAt = _stmt.getText(_columnIndexOfLastUsedAt);
          }
          _result = new AssetCacheEntity(_tmpSha256,_tmpFilename,_tmpMediaType,_tmpMimeType,_tmpSizeBytes,_tmpLocalPath,_tmpVerifiedAt,_tmpLastUsedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every cache row, most recently used first by text order of lastUsedAt. Rows with NULL
  // lastUsedAt come last because SQLite sorts NULL lowest.
  @Override
  @NonNull
  public List<AssetCacheEntity> allCachedAssets() {
    // This query has no WHERE clause and no placeholders, so nothing is bound before column
    // lookup.
    final String _sql = "SELECT * FROM asset_cache ORDER BY lastUsedAt DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
        final int _columnIndexOfFilename = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filename");
        final int _columnIndexOfMediaType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mediaType");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeBytes");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfVerifiedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedAt");
        final int _columnIndexOfLastUsedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastUsedAt");
        final List<AssetCacheEntity> _result = new ArrayList<AssetCacheEntity>();
        while (_stmt.step()) {
          final AssetCacheEntity _item;
          final String _tmpSha256;
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null;
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
          }
          final String _tmpFilename;
          if (_stmt.isNull(_columnIndexOfFilename)) {
            _tmpFilename = null;
          } else {
            _tmpFilename = _stmt.getText(_columnIndexOfFilename);
          }
          final String _tmpMediaType;
          if (_stmt.isNull(_columnIndexOfMediaType)) {
            _tmpMediaType = null;
          } else {
            _tmpMediaType = _stmt.getText(_columnIndexOfMediaType);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final long _tmpSizeBytes;
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes);
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final String _tmpVerifiedAt;
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null;
          } else {
            _tmpVerifiedAt = _stmt.getText(_columnIndexOfVerifiedAt);
          }
          final String _tmpLastUsedAt;
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null;
          } else {
            _tmpLastUsedAt = _stmt.getText(_columnIndexOfLastUsedAt);
          }
          _item = new AssetCacheEntity(_tmpSha256,_tmpFilename,_tmpMediaType,_tmpMimeType,_tmpSizeBytes,_tmpLocalPath,_tmpVerifiedAt,_tmpLastUsedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reads the single sync state row for a player, or null before any upsertSyncState for that
  // player.
  @Override
  @Nullable
  public SyncStateEntity syncState(@NonNull final String playerUuid) {
    final String _sql = "SELECT * FROM sync_state WHERE playerUuid = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (playerUuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, playerUuid);
        }
        final int _columnIndexOfPlayerUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playerUuid");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfManifestVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "manifestVersion");
        final int _columnIndexOfAssetsRequired = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "assetsRequired");
        final int _columnIndexOfAssetsCached = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "assetsCached");
        final int _columnIndexOfAssetsDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "assetsDownloaded");
        final int _columnIndexOfAssetsMissing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "assetsMissing");
        final int _columnIndexOfCurrentFilename = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "currentFilename");
        final int _columnIndexOfLastSyncAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSyncAt");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final SyncStateEntity _result;
        if (_stmt.step()) {
          final String _tmpPlayerUuid;
          if (_stmt.isNull(_columnIndexOfPlayerUuid)) {
            _tmpPlayerUuid = null;
          } else {
            _tmpPlayerUuid = _stmt.getText(_columnIndexOfPlayerUuid);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final String _tmpManifestVersion;
          if (_stmt.isNull(_columnIndexOfManifestVersion)) {
            _tmpManifestVersion = null;
          } else {
            _tmpManifestVersion = _stmt.getText(_columnIndexOfManifestVersion);
          }
          final int _tmpAssetsRequired;
          // Each counter is stored as a 64-bit integer and narrowed to int, matching the int
          // fields the entity constructor takes.
          _tmpAssetsRequired = (int) (_stmt.getLong(_columnIndexOfAssetsRequired));
          final int _tmpAssetsCached;
          _tmpAssetsCached = (int) (_stmt.getLong(_columnIndexOfAssetsCached));
          final int _tmpAssetsDownloaded;
          _tmpAssetsDownloaded = (int) (_stmt.getLong(_columnIndexOfAssetsDownloaded));
          final int _tmpAssetsMissing;
          _tmpAssetsMissing = (int) (_stmt.getLong(_columnIndexOfAssetsMissing));
          final String _tmpCurrentFilename;
          if (_stmt.isNull(_columnIndexOfCurrentFilename)) {
            _tmpCurrentFilename = null;
          } else {
            _tmpCurrentFilename = _stmt.getText(_columnIndexOfCurrentFilename);
          }
          final String _tmpLastSyncAt;
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null;
          } else {
            _tmpLastSyncAt = _stmt.getText(_columnIndexOfLastSyncAt);
          }
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          _result = new SyncStateEntity(_tmpPlayerUuid,_tmpState,_tmpManifestVersion,_tmpAssetsRequired,_tmpAssetsCached,_tmpAssetsDownloaded,_tmpAssetsMissing,_tmpCurrentFilename,_tmpLastSyncAt,_tmpLastError);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Loads one snapshot, including its full html text, by snapshotKey. It returns null when the key
  // is unknown.
  @Override
  @Nullable
  public HtmlSnapshotEntity htmlSnapshot(@NonNull final String snapshotKey) {
    // snapshotKey is matched exactly. Rows in html_resources are not read by this query.
    final String _sql = "SELECT * FROM html_snapshots WHERE snapshotKey = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (snapshotKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, snapshotKey);
        }
        final int _columnIndexOfSnapshotKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "snapshotKey");
        final int _columnIndexOfManifestVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "manifestVersion");
        final int _columnIndexOfSlideId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "slideId");
        final int _columnIndexOfHtmlKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "htmlKey");
        final int _columnIndexOfLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "label");
        final int _columnIndexOfSourceUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceUrl");
        final int _columnIndexOfBaseUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "baseUrl");
        final int _columnIndexOfContentHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentHash");
        final int _columnIndexOfHtml = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "html");
        final int _columnIndexOfCacheState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cacheState");
        final int _columnIndexOfResourceCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resourceCount");
        final int _columnIndexOfResourceFailureCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resourceFailureCount");
        final int _columnIndexOfStoredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storedAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfLastSuccessAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSuccessAt");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final HtmlSnapshotEntity _result;
        if (_stmt.step()) {
          final String _tmpSnapshotKey;
          if (_stmt.isNull(_columnIndexOfSnapshotKey)) {
            _tmpSnapshotKey = null;
          } else {
            _tmpSnapshotKey = _stmt.getText(_columnIndexOfSnapshotKey);
          }
          final String _tmpManifestVersion;
          if (_stmt.isNull(_columnIndexOfManifestVersion)) {
            _tmpManifestVersion = null;
          } else {
            _tmpManifestVersion = _stmt.getText(_columnIndexOfManifestVersion);
          }
          final long _tmpSlideId;
          _tmpSlideId = _stmt.getLong(_columnIndexOfSlideId);
          final String _tmpHtmlKey;
          if (_stmt.isNull(_columnIndexOfHtmlKey)) {
            _tmpHtmlKey = null;
          } else {
            _tmpHtmlKey = _stmt.getText(_columnIndexOfHtmlKey);
          }
          final String _tmpLabel;
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null;
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel);
          }
          final String _tmpSourceUrl;
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null;
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl);
          }
          final String _tmpBaseUrl;
          if (_stmt.isNull(_columnIndexOfBaseUrl)) {
            _tmpBaseUrl = null;
          } else {
            _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl);
          }
          final String _tmpContentHash;
          if (_stmt.isNull(_columnIndexOfContentHash)) {
            _tmpContentHash = null;
          } else {
            _tmpContentHash = _stmt.getText(_columnIndexOfContentHash);
          }
          final String _tmpHtml;
          if (_stmt.isNull(_columnIndexOfHtml)) {
            _tmpHtml = null;
          } else {
            _tmpHtml = _stmt.getText(_columnIndexOfHtml);
          }
          final String _tmpCacheState;
          if (_stmt.isNull(_columnIndexOfCacheState)) {
            _tmpCacheState = null;
          } else {
            _tmpCacheState = _stmt.getText(_columnIndexOfCacheState);
          }
          final int _tmpResourceCount;
          // resourceCount and resourceFailureCount are narrowed from long to int, the same way as
          // the sync counters.
          _tmpResourceCount = (int) (_stmt.getLong(_columnIndexOfResourceCount));
          final int _tmpResourceFailureCount;
          _tmpResourceFailureCount = (int) (_stmt.getLong(_columnIndexOfResourceFailureCount));
          final String _tmpStoredAt;
          if (_stmt.isNull(_columnIndexOfStoredAt)) {
            _tmpStoredAt = null;
          } else {
            _tmpStoredAt = _stmt.getText(_columnIndexOfStoredAt);
          }
          final String _tmpUpdatedAt;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          final String _tmpLastSuccessAt;
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null;
          } else {
            _tmpLastSuccessAt = _stmt.getText(_columnIndexOfLastSuccessAt);
          }
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          _result = new HtmlSnapshotEntity(_tmpSnapshotKey,_tmpManifestVersion,_tmpSlideId,_tmpHtmlKey,_tmpLabel,_tmpSourceUrl,_tmpBaseUrl,_tmpContentHash,_tmpHtml,_tmpCacheState,_tmpResourceCount,_tmpResourceFailureCount,_tmpStoredAt,_tmpUpdatedAt,_tmpLastSuccessAt,_tmpLastError);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Finds one cached resource by its snapshot and request URL together, returning null when that
  // pair is not stored.
  @Override
  @Nullable
  public HtmlResourceEntity htmlResource(@NonNull final String snapshotKey,
      @NonNull final String requestUrl) {
    // The URL is compared as exact text, so two spellings of the same address are treated as
    // different rows.
    final String _sql = "SELECT * FROM html_resources WHERE snapshotKey = ? AND requestUrl = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (snapshotKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, snapshotKey);
        }
        // The second placeholder binds requestUrl. A null here binds NULL, and the query then
        // returns null.
        _argIndex = 2;
        if (requestUrl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, requestUrl);
        }
        final int _columnIndexOfSnapshotKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "snapshotKey");
        final int _columnIndexOfRequestUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requestUrl");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfEncoding = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encoding");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeBytes");
        final int _columnIndexOfCachedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cachedAt");
        final int _columnIndexOfEtag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "etag");
        final int _columnIndexOfLastModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastModified");
        final HtmlResourceEntity _result;
        if (_stmt.step()) {
          final String _tmpSnapshotKey;
          if (_stmt.isNull(_columnIndexOfSnapshotKey)) {
            _tmpSnapshotKey = null;
          } else {
            _tmpSnapshotKey = _stmt.getText(_columnIndexOfSnapshotKey);
          }
          final String _tmpRequestUrl;
          if (_stmt.isNull(_columnIndexOfRequestUrl)) {
            _tmpRequestUrl = null;
          } else {
            _tmpRequestUrl = _stmt.getText(_columnIndexOfRequestUrl);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final String _tmpEncoding;
          if (_stmt.isNull(_columnIndexOfEncoding)) {
            _tmpEncoding = null;
          } else {
            _tmpEncoding = _stmt.getText(_columnIndexOfEncoding);
          }
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpSizeBytes;
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes);
          final String _tmpCachedAt;
          if (_stmt.isNull(_columnIndexOfCachedAt)) {
            _tmpCachedAt = null;
          } else {
            _tmpCachedAt = _stmt.getText(_columnIndexOfCachedAt);
          }
          final String _tmpEtag;
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null;
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag);
          }
          final String _tmpLastModified;
          if (_stmt.isNull(_columnIndexOfLastModified)) {
            _tmpLastModified = null;
          } else {
            _tmpLastModified = _stmt.getText(_columnIndexOfLastModified);
          }
          _result = new HtmlResourceEntity(_tmpSnapshotKey,_tmpRequestUrl,_tmpMimeType,_tmpEncoding,_tmpLocalPath,_tmpSizeBytes,_tmpCachedAt,_tmpEtag,_tmpLastModified);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists all resources of one snapshot, sorted by requestUrl text ascending. The list is empty,
  // not null, when there are none.
  @Override
  @NonNull
  public List<HtmlResourceEntity> htmlResources(@NonNull final String snapshotKey) {
    // Same by-name mapping as htmlResource, repeated per row in a loop.
    final String _sql = "SELECT * FROM html_resources WHERE snapshotKey = ? ORDER BY requestUrl ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (snapshotKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, snapshotKey);
        }
        final int _columnIndexOfSnapshotKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "snapshotKey");
        final int _columnIndexOfRequestUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requestUrl");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfEncoding = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encoding");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeBytes");
        final int _columnIndexOfCachedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cachedAt");
        final int _columnIndexOfEtag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "etag");
        final int _columnIndexOfLastModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastModified");
        final List<HtmlResourceEntity> _result = new ArrayList<HtmlResourceEntity>();
        while (_stmt.step()) {
          final HtmlResourceEntity _item;
          final String _tmpSnapshotKey;
          if (_stmt.isNull(_columnIndexOfSnapshotKey)) {
            _tmpSnapshotKey = null;
          } else {
            _tmpSnapshotKey = _stmt.getText(_columnIndexOfSnapshotKey);
          }
          final String _tmpRequestUrl;
          if (_stmt.isNull(_columnIndexOfRequestUrl)) {
            _tmpRequestUrl = null;
          } else {
            _tmpRequestUrl = _stmt.getText(_columnIndexOfRequestUrl);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final String _tmpEncoding;
          if (_stmt.isNull(_columnIndexOfEncoding)) {
            _tmpEncoding = null;
          } else {
            _tmpEncoding = _stmt.getText(_columnIndexOfEncoding);
          }
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpSizeBytes;
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes);
          final String _tmpCachedAt;
          if (_stmt.isNull(_columnIndexOfCachedAt)) {
            _tmpCachedAt = null;
          } else {
            _tmpCachedAt = _stmt.getText(_columnIndexOfCachedAt);
          }
          final String _tmpEtag;
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null;
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag);
          }
          final String _tmpLastModified;
          if (_stmt.isNull(_columnIndexOfLastModified)) {
            _tmpLastModified = null;
          } else {
            _tmpLastModified = _stmt.getText(_columnIndexOfLastModified);
          }
          _item = new HtmlResourceEntity(_tmpSnapshotKey,_tmpRequestUrl,_tmpMimeType,_tmpEncoding,_tmpLocalPath,_tmpSizeBytes,_tmpCachedAt,_tmpEtag,_tmpLastModified);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every snapshot, newest updatedAt text first. Each entity carries its full html text.
  @Override
  @NonNull
  public List<HtmlSnapshotEntity> allHtmlSnapshots() {
    // No filter and no placeholders. Rows with NULL updatedAt sort last under DESC.
    final String _sql = "SELECT * FROM html_snapshots ORDER BY updatedAt DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfSnapshotKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "snapshotKey");
        final int _columnIndexOfManifestVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "manifestVersion");
        final int _columnIndexOfSlideId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "slideId");
        final int _columnIndexOfHtmlKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "htmlKey");
        final int _columnIndexOfLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "label");
        final int _columnIndexOfSourceUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceUrl");
        final int _columnIndexOfBaseUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "baseUrl");
        final int _columnIndexOfContentHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentHash");
        final int _columnIndexOfHtml = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "html");
        final int _columnIndexOfCacheState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cacheState");
        final int _columnIndexOfResourceCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resourceCount");
        final int _columnIndexOfResourceFailureCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resourceFailureCount");
        final int _columnIndexOfStoredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storedAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfLastSuccessAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSuccessAt");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final List<HtmlSnapshotEntity> _result = new ArrayList<HtmlSnapshotEntity>();
        while (_stmt.step()) {
          final HtmlSnapshotEntity _item;
          final String _tmpSnapshotKey;
          if (_stmt.isNull(_columnIndexOfSnapshotKey)) {
            _tmpSnapshotKey = null;
          } else {
            _tmpSnapshotKey = _stmt.getText(_columnIndexOfSnapshotKey);
          }
          final String _tmpManifestVersion;
          if (_stmt.isNull(_columnIndexOfManifestVersion)) {
            _tmpManifestVersion = null;
          } else {
            _tmpManifestVersion = _stmt.getText(_columnIndexOfManifestVersion);
          }
          final long _tmpSlideId;
          _tmpSlideId = _stmt.getLong(_columnIndexOfSlideId);
          final String _tmpHtmlKey;
          if (_stmt.isNull(_columnIndexOfHtmlKey)) {
            _tmpHtmlKey = null;
          } else {
            _tmpHtmlKey = _stmt.getText(_columnIndexOfHtmlKey);
          }
          final String _tmpLabel;
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null;
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel);
          }
          final String _tmpSourceUrl;
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null;
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl);
          }
          final String _tmpBaseUrl;
          if (_stmt.isNull(_columnIndexOfBaseUrl)) {
            _tmpBaseUrl = null;
          } else {
            _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl);
          }
          final String _tmpContentHash;
          if (_stmt.isNull(_columnIndexOfContentHash)) {
            _tmpContentHash = null;
          } else {
            _tmpContentHash = _stmt.getText(_columnIndexOfContentHash);
          }
          final String _tmpHtml;
          if (_stmt.isNull(_columnIndexOfHtml)) {
            _tmpHtml = null;
          } else {
            _tmpHtml = _stmt.getText(_columnIndexOfHtml);
          }
          final String _tmpCacheState;
          if (_stmt.isNull(_columnIndexOfCacheState)) {
            _tmpCacheState = null;
          } else {
            _tmpCacheState = _stmt.getText(_columnIndexOfCacheState);
          }
          final int _tmpResourceCount;
          _tmpResourceCount = (int) (_stmt.getLong(_columnIndexOfResourceCount));
          final int _tmpResourceFailureCount;
          _tmpResourceFailureCount = (int) (_stmt.getLong(_columnIndexOfResourceFailureCount));
          final String _tmpStoredAt;
          if (_stmt.isNull(_columnIndexOfStoredAt)) {
            _tmpStoredAt = null;
          } else {
            _tmpStoredAt = _stmt.getText(_columnIndexOfStoredAt);
          }
          final String _tmpUpdatedAt;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          final String _tmpLastSuccessAt;
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null;
          } else {
            _tmpLastSuccessAt = _stmt.getText(_columnIndexOfLastSuccessAt);
          }
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          _item = new HtmlSnapshotEntity(_tmpSnapshotKey,_tmpManifestVersion,_tmpSlideId,_tmpHtmlKey,_tmpLabel,_tmpSourceUrl,_tmpBaseUrl,_tmpContentHash,_tmpHtml,_tmpCacheState,_tmpResourceCount,_tmpResourceFailureCount,_tmpStoredAt,_tmpUpdatedAt,_tmpLastSuccessAt,_tmpLastError);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes every resource row of one snapshot in a transaction. A key with no rows is a no-op,
  // and a null key deletes nothing because NULL never compares equal.
  @Override
  public void deleteHtmlResources(@NonNull final String snapshotKey) {
    final String _sql = "DELETE FROM html_resources WHERE snapshotKey = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (snapshotKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, snapshotKey);
        }
        // step() executes the DELETE. Its return value is ignored since a DELETE yields no rows,
        // and the number of rows removed is not reported.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Deletes only the snapshot row. This statement names html_snapshots alone; the matching
  // resource rows are removed here by deleteHtmlResources or deleteOrphanHtmlResources.
  @Override
  public void deleteHtmlSnapshot(@NonNull final String snapshotKey) {
    final String _sql = "DELETE FROM html_snapshots WHERE snapshotKey = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (snapshotKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, snapshotKey);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Sweeps resource rows whose snapshotKey is not among the current snapshots. For example, if the
  // snapshots hold keys A and B and the resources hold A, B and C, only the C rows go. If
  // html_snapshots is empty, every resource row is deleted.
  @Override
  public void deleteOrphanHtmlResources() {
    // The subquery is evaluated inside the same statement and transaction, so the sweep sees one
    // consistent set of snapshot keys.
    final String _sql = "DELETE FROM html_resources WHERE snapshotKey NOT IN (SELECT snapshotKey FROM html_snapshots)";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Removes all asset rows of a manifest version in one transaction. The manifests row and its
  // items are left untouched.
  @Override
  public void deleteManifestAssets(@NonNull final String manifestVersion) {
    final String _sql = "DELETE FROM manifest_assets WHERE manifestVersion = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (manifestVersion == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, manifestVersion);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Removes all item rows of a manifest version. Together with upsertManifestItems, this lets a
  // caller replace a version's items as a set.
  @Override
  public void deleteManifestItems(@NonNull final String manifestVersion) {
    final String _sql = "DELETE FROM manifest_items WHERE manifestVersion = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (manifestVersion == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, manifestVersion);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Deletes the pointer for a player. Afterward, activePointer and activeManifest return null for
  // that player until upsertActiveManifest writes a pointer again.
  @Override
  public void clearActiveManifest(@NonNull final String playerUuid) {
    final String _sql = "DELETE FROM active_manifest WHERE playerUuid = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (playerUuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, playerUuid);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Drops only the database row for a hash. Nothing in this statement touches the file named by
  // its localPath.
  @Override
  public void deleteAssetCache(@NonNull final String sha256) {
    final String _sql = "DELETE FROM asset_cache WHERE sha256 = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (sha256 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sha256);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Sets activatedAt on every manifests row with the given version and changes no other column. If
  // the version is absent, the update matches zero rows and completes without error.
  @Override
  public void markManifestActivated(@NonNull final String manifestVersion,
      @NonNull final String activatedAt) {
    // SET comes before WHERE in the SQL, so activatedAt is placeholder 1 and manifestVersion is
    // placeholder 2. Swapping the binds would write the version text into activatedAt.
    final String _sql = "UPDATE manifests SET activatedAt = ? WHERE manifestVersion = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (activatedAt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, activatedAt);
        }
        // The second placeholder binds manifestVersion. A null binds NULL, so the UPDATE matches
        // no row.
        _argIndex = 2;
        if (manifestVersion == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, manifestVersion);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // The list of required converters is empty because every field maps directly to a text or
  // integer column, and the two booleans are encoded inline as 1 or 0.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
