/*
 * Implements server-item storage with Room. Three statement adapters are built once in the
 * constructor over the shared database. Each supplies its SQL and binds an item's fields. Each
 * write method runs its adapter inside its own transaction and commits only if the adapter call
 * returns; an exception skips setTransactionSuccessful, so endTransaction rolls back. loadAll runs
 * a plain SELECT outside a transaction and maps each cursor row, by column name, to a new item.
 */
package com.calvotro.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.calvotro.model.ModelItemServer;

import java.util.ArrayList;
import java.util.List;

public final class DaoModelItemServer_Impl implements DaoModelItemServer {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ModelItemServer> __insertionAdapterOfModelItemServer;

  private final EntityDeletionOrUpdateAdapter<ModelItemServer> __deletionAdapterOfModelItemServer;

  private final EntityDeletionOrUpdateAdapter<ModelItemServer> __updateAdapterOfModelItemServer;

  public DaoModelItemServer_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfModelItemServer = new EntityInsertionAdapter<ModelItemServer>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an item with id 0 is inserted without an
        // explicit id, while id 7 is inserted as 7; OR ABORT makes a conflicting row fail the
        // statement.
        return "INSERT OR ABORT INTO `item_server` (`id`,`url`,`title`,`last_seen`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModelItemServer value) {
        stmt.bindLong(1, value.id);
        // Null strings must go through bindNull, because bindString does not accept null.
        if (value.url == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.url);
        }
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        stmt.bindLong(4, value.lastSeen);
      }
    };
    this.__deletionAdapterOfModelItemServer = new EntityDeletionOrUpdateAdapter<ModelItemServer>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only; the other fields are ignored, and an id with no row deletes nothing.
        return "DELETE FROM `item_server` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModelItemServer value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfModelItemServer = new EntityDeletionOrUpdateAdapter<ModelItemServer>(__db) {
      @Override
      public String createQuery() {
        // Parameter 1 sets id and parameter 5 selects the row; both are bound from the same field,
        // so an update never changes an item's id.
        return "UPDATE OR ABORT `item_server` SET `id` = ?,`url` = ?,`title` = ?,`last_seen` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModelItemServer value) {
        stmt.bindLong(1, value.id);
        if (value.url == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.url);
        }
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        stmt.bindLong(4, value.lastSeen);
        stmt.bindLong(5, value.id);
      }
    };
  }

  @Override
  public long insert(ModelItemServer modelItemServer) {
    // Throws if called inside a suspending transaction, where blocking database calls are refused.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An aborted insert throws here, so the transaction is never marked successful and
      // endTransaction rolls it back.
      long _result = __insertionAdapterOfModelItemServer.insertAndReturnId(modelItemServer);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ModelItemServer modelItemServer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfModelItemServer.handle(modelItemServer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(ModelItemServer modelItemServer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfModelItemServer.handle(modelItemServer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ModelItemServer> loadAll() {
    final String _sql = "SELECT * FROM item_server";
    // Zero arguments because the query has no placeholders; the pooled statement is released in
    // the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Queries without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter; a missing
      // column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen");
      // Presized to the row count; an empty table yields an empty list, not null.
      final List<ModelItemServer> _result = new ArrayList<ModelItemServer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ModelItemServer _item;
        _item = new ModelItemServer();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // getString gives null for a NULL column, matching the null binding used on insert and
        // update.
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.lastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and releases the statement even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
