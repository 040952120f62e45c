/*
 * Supplies the SQLite open helper for the database. createOpenHelper wraps a RoomOpenHelper
 * delegate that creates, drops and validates item_server, and the configured helper factory builds
 * the actual helper from it. When the database opens, onOpen keeps it and starts the invalidation
 * tracker that watches item_server. The DAO is built once on first request and shared by every
 * caller.
 */
package com.calvotro.service;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.calvotro.dao.DaoModelItemServer;
import com.calvotro.dao.DaoModelItemServer_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room implementation of AppDatabase, loaded by name by Room.databaseBuilder: creates and
 * validates the item_server table and hands out one DaoModelItemServer_Impl.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Passed as both identity hashes to RoomOpenHelper, which compares it with the value recorded in
   * the database file.
   */
  private static final String IDENTITY_HASH = "item_server_v1";

  /**
   * volatile so that a thread passing the unlocked null check in modelItemServerDao sees a fully
   * built DAO.
   */
  private volatile DaoModelItemServer _daoModelItemServer;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Delegate version 1 has to match the @Database version, because RoomOpenHelper compares the
    // two to decide whether a migration is needed.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and nullability here must equal those in onValidateSchema, or a freshly
        // created table would fail its own validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `item_server` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `title` TEXT, `last_seen` INTEGER NOT NULL)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `item_server`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // Attaches the tracker to the opened database so that later writes to item_server can be
        // reported to observers.
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsItemServer = new HashMap<String, TableInfo.Column>(4);
        // The fourth argument is the primary-key position: 1 makes id the only key column, and 0
        // means a column is not part of the key.
        _columnsItemServer.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemServer.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsItemServer.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // last_seen is NOT NULL because the entity field is a primitive long.
        _columnsItemServer.put("last_seen", new TableInfo.Column("last_seen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoItemServer = new TableInfo("item_server", _columnsItemServer,
            new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingItemServer = TableInfo.read(_db, "item_server");
        // Any difference in columns, types, nullability or key position fails validation, and the
        // message lists both tables.
        if (!_infoItemServer.equals(_existingItemServer)) {
          return new RoomOpenHelper.ValidationResult(false, "item_server(com.calvotro.model.ModelItemServer).\n"
                  + " Expected:\n" + _infoItemServer + "\n"
                  + " Found:\n" + _existingItemServer);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "item_server");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction, so if it throws before setTransactionSuccessful, the
      // endTransaction in finally rolls it back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `item_server`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public DaoModelItemServer modelItemServerDao() {
    // Double-checked locking: the first check skips the lock once the DAO exists, and the second,
    // inside the lock, stops two threads from each building one.
    if (_daoModelItemServer != null) {
      return _daoModelItemServer;
    }
    synchronized (this) {
      if (_daoModelItemServer == null) {
        _daoModelItemServer = new DaoModelItemServer_Impl(this);
      }
      return _daoModelItemServer;
    }
  }
}
