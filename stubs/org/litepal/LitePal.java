// Stand-in for LitePal (org.litepal): a small working ORM over android.database.sqlite; this is its
// static entry point.
package org.litepal;

import android.content.Context;

import org.litepal.crud.DataHandler;

import java.util.List;

public final class LitePal {
    private LitePal() {
    }

    /** Remembers the context; the database named in assets/litepal.xml opens on first use. */
    public static void initialize(Context context) {
        DataHandler.init(context);
    }

    /** conditions[0] is the WHERE clause with ? placeholders, the rest are its arguments. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /** Every row of the model's table, in the order they were inserted. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return DataHandler.query(modelClass, null, null, null);
    }
}
