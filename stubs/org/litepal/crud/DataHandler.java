// Stand-in for LitePal's storage internals (org.litepal.crud): reads assets/litepal.xml, opens the
// SQLite database, keeps one table per model class (its fields as columns, plus an auto id) and
// maps rows to objects by reflection. All values go in as SQL parameters.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DataHandler {
    private static final String TAG = "LitePal";
    private static final String ID = "id";
    private static final List<Class<?>> INTEGER_TYPES = Arrays.asList(int.class, Integer.class, long.class,
            Long.class);

    private static Context context;
    private static SQLiteDatabase database;
    private static final Set<Class<?>> SYNCED = new HashSet<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private DataHandler() {
    }

    public static synchronized void init(Context appContext) {
        context = appContext.getApplicationContext();
        database = null;
        SYNCED.clear();
    }

    public static <T> List<T> query(Class<T> modelClass, String where, String[] args, String limit) {
        SQLiteDatabase db = database(modelClass);
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = db.query(quote(modelClass.getSimpleName()), null, where, args, null, null, ID, limit)) {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            int idIndex = cursor.getColumnIndexOrThrow(ID);
            while (cursor.moveToNext()) {
                T row = constructor.newInstance();
                if (row instanceof LitePalSupport) {
                    ((LitePalSupport) row).baseObjId = cursor.getLong(idIndex);
                }
                for (Field field : fields(modelClass)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(row, read(cursor, index, field.getType()));
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName() + " from its table", e);
        }
        return rows;
    }

    static boolean save(LitePalSupport model) {
        Class<?> modelClass = model.getClass();
        SQLiteDatabase db = database(modelClass);
        String table = quote(modelClass.getSimpleName());
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(modelClass)) {
                write(values, field.getName(), field.get(model));
            }
            if (model.baseObjId > 0
                    && db.update(table, values, ID + "=?", new String[]{String.valueOf(model.baseObjId)}) > 0) {
                return true;
            }
            model.baseObjId = db.insertOrThrow(table, null, values);
            return true;
        } catch (SQLException | IllegalAccessException e) {
            Log.e(TAG, "cannot save " + modelClass.getName(), e);
            return false;
        }
    }

    static int delete(LitePalSupport model) {
        if (model.baseObjId <= 0) {
            return 0;
        }
        Class<?> modelClass = model.getClass();
        int rows = database(modelClass).delete(quote(modelClass.getSimpleName()), ID + "=?",
                new String[]{String.valueOf(model.baseObjId)});
        model.baseObjId = 0;
        return rows;
    }

    /** The open database, with the model's table made to match its fields. */
    private static synchronized SQLiteDatabase database(Class<?> modelClass) {
        if (database == null) {
            if (context == null) {
                throw new IllegalStateException("LitePal.initialize(Context) has not been called");
            }
            database = context.openOrCreateDatabase(readDbName(), Context.MODE_PRIVATE, null);
        }
        if (!SYNCED.contains(modelClass)) {
            sync(database, modelClass);
        }
        return database;
    }

    /** Creates the table if needed and adds a column for each field it lacks. */
    private static void sync(SQLiteDatabase db, Class<?> modelClass) {
        String table = quote(modelClass.getSimpleName());
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> columns = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")).toLowerCase(Locale.ROOT));
            }
        }
        for (Field field : fields(modelClass)) {
            if (!columns.contains(field.getName().toLowerCase(Locale.ROOT))) {
                String type = INTEGER_TYPES.contains(field.getType()) ? "INTEGER" : "TEXT";
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + quote(field.getName()) + " " + type);
            }
        }
        SYNCED.add(modelClass);
    }

    /** The stored fields: non-static, non-transient fields of a supported type, up to LitePalSupport. */
    private static synchronized List<Field> fields(Class<?> modelClass) {
        List<Field> fields = FIELDS.get(modelClass);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    Class<?> type = field.getType();
                    // Only String, int and long fields (and their boxed forms) are stored, while
                    // LitePal itself also maps types such as boolean, double and Date, so fields
                    // of those types are neither given a column nor saved or loaded here.
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                            && (type == String.class || INTEGER_TYPES.contains(type))) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            FIELDS.put(modelClass, fields);
        }
        return fields;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        return cursor.getString(index);
    }

    private static void write(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else {
            values.put(column, (String) value);
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    /** The database file named by assets/litepal.xml: &lt;litepal&gt;&lt;dbname value=""/&gt;...&lt;/litepal&gt; */
    private static String readDbName() {
        String dbName = null;
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only the dbname entry of litepal.xml is read, and its version and mapping list
                // are ignored: tables are made and widened per class on first use by sync, whereas
                // LitePal builds them from the mapping list and upgrades them when the version
                // number rises.
                if (event == XmlPullParser.START_TAG && "dbname".equals(parser.getName())) {
                    dbName = parser.getAttributeValue(null, "value").trim();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read assets/litepal.xml", e);
        }
        return dbName.endsWith(".db") ? dbName : dbName + ".db";
    }
}
