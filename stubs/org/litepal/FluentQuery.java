// Stand-in for LitePal's FluentQuery (org.litepal): a query built by LitePal.where.
package org.litepal;

import org.litepal.crud.DataHandler;

import java.util.Arrays;
import java.util.List;

public class FluentQuery {
    private final String where;
    private final String[] args;

    FluentQuery(String[] conditions) {
        where = conditions[0];
        args = Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** The first matching row (the earliest inserted), or null. */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> rows = DataHandler.query(modelClass, where, args, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
