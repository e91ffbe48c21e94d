// Stand-in for LitePal's DataSupport (not served): one SQLite table per subclass, columns from its fields.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps each subclass to a SQLite table named after its simple class name, created on first use
 * with an id primary key plus one column per non-static String, int, long or boolean field. Unlike
 * LitePal, which reads its database name, version and mapped classes from litepal.xml and supports
 * more field types, this stub always opens litepal.db at version 1. It never alters an existing
 * table when fields change, and save returns true whatever the insert or update gave.
 */
public class DataSupport {
    private static Context helperContext;
    private static SQLiteOpenHelper helper;
    private static final Set<String> tables = new HashSet<String>();

    /** Inserts this object, or updates its row when it already has an id. */
    public boolean save() {
        long id = getId(this);
        if (id > 0) {
            update(id);
        } else {
            long rowId = database(getClass()).insert(getClass().getSimpleName(), null, values(this));
            setField(idField(getClass()), this, rowId);
        }
        return true;
    }

    /** Writes this object's fields into the row with the given id. */
    public int update(long id) {
        return database(getClass()).update(getClass().getSimpleName(), values(this), "id = ?",
                new String[]{String.valueOf(id)});
    }

    public static <T> T findLast(Class<T> modelClass) {
        Cursor cursor = database(modelClass).query(modelClass.getSimpleName(), null, null, null, null, null, "id DESC", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            T model = modelClass.newInstance();
            for (Field field : columns(modelClass)) {
                int index = cursor.getColumnIndexOrThrow(field.getName());
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (type == boolean.class) {
                    field.setBoolean(model, cursor.getInt(index) != 0);
                } else {
                    setField(field, model, cursor.getLong(index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
    }

    public static int count(Class<?> modelClass) {
        Cursor cursor = database(modelClass).rawQuery("SELECT COUNT(*) FROM " + modelClass.getSimpleName(), null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /** The database of the current LitePal context, with the table of the class created on demand. */
    private static synchronized SQLiteDatabase database(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (helper == null || helperContext != context) {
            helperContext = context;
            tables.clear();
            helper = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = modelClass.getSimpleName();
        if (tables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(modelClass)) {
                if (!field.getName().equals("id")) {
                    sql.append(", ").append(field.getName()).append(field.getType() == String.class ? " TEXT" : " INTEGER");
                }
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    /** Non-static String / int / long / boolean fields of the class and its parents below DataSupport. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = modelClass; c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Class<?> type = field.getType();
                if (!Modifier.isStatic(field.getModifiers()) && (type == String.class || type == int.class
                        || type == long.class || type == boolean.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static ContentValues values(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                String name = field.getName();
                Class<?> type = field.getType();
                if (name.equals("id")) {
                    continue;
                } else if (type == String.class) {
                    values.put(name, (String) field.get(model));
                } else if (type == boolean.class) {
                    values.put(name, field.getBoolean(model) ? 1 : 0);
                } else {
                    values.put(name, ((Number) field.get(model)).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    private static Field idField(Class<?> modelClass) {
        for (Field field : columns(modelClass)) {
            if (field.getName().equals("id")) {
                return field;
            }
        }
        throw new IllegalStateException(modelClass.getName() + " has no id field");
    }

    private static long getId(Object model) {
        try {
            return ((Number) idField(model.getClass()).get(model)).longValue();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setField(Field field, Object model, long value) {
        try {
            if (field.getType() == int.class) {
                field.setInt(model, (int) value);
            } else {
                field.setLong(model, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
