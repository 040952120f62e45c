/*
 * Declares the Room database over the single ModelItemServer entity at schema version 1 and
 * exposes its DAO.
 */
package com.calvotro.service;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.calvotro.dao.DaoModelItemServer;
import com.calvotro.model.ModelItemServer;

@Database(entities = {ModelItemServer.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract DaoModelItemServer modelItemServerDao();
}
