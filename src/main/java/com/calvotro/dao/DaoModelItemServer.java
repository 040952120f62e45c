/*
 * Declares insert, delete, update and load-all operations for stored server items; insert returns
 * a long row id.
 */
package com.calvotro.dao;

import com.calvotro.model.ModelItemServer;

import java.util.List;

public interface DaoModelItemServer {
    long insert(ModelItemServer modelItemServer);

    void delete(ModelItemServer modelItemServer);

    void update(ModelItemServer modelItemServer);

    List<ModelItemServer> loadAll();
}
