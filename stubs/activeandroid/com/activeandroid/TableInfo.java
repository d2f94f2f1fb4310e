/* Part of the ActiveAndroid stand-in: a model class's table name and its annotated columns. */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class TableInfo {

    public final String name;

    private final List<Field> columns = new ArrayList<Field>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        name = table != null ? table.name() : type.getSimpleName();
        // Reads only the class's own declared fields, whereas ActiveAndroid also gathers Column
        // fields from superclasses, so an inherited column gets no table column here.
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                columns.add(field);
            }
        }
    }

    public static TableInfo of(Class<? extends Model> type) {
        return new TableInfo(type);
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns) {
            Class<?> type = field.getType();
            // Every type but String, double and float becomes INTEGER here, including boxed Double
            // and Float and byte arrays, where ActiveAndroid's type map gives those REAL and BLOB.
            String sqlType = type == String.class ? "TEXT"
                    : (type == double.class || type == float.class) ? "REAL" : "INTEGER";
            sql.append(", ").append(field.getName()).append(' ').append(sqlType);
        }
        return sql.append(')').toString();
    }

    ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns) {
                String key = field.getName();
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(key);
                } else if (value instanceof Model) {
                    values.put(key, ((Model) value).getId());
                } else if (value instanceof Boolean) {
                    values.put(key, ((Boolean) value) ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(key, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(key, ((Number) value).longValue());
                } else {
                    values.put(key, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    void read(Model model, Cursor cursor) {
        try {
            for (Field field : columns) {
                int index = cursor.getColumnIndex(field.getName());
                Class<?> type = field.getType();
                if (index < 0 || (cursor.isNull(index) && !type.isPrimitive())) {
                    continue;
                }
                if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (type == boolean.class) {
                    field.setBoolean(model, cursor.getInt(index) != 0);
                } else if (type == int.class) {
                    field.setInt(model, cursor.getInt(index));
                } else if (type == long.class) {
                    field.setLong(model, cursor.getLong(index));
                } else if (type == double.class) {
                    field.setDouble(model, cursor.getDouble(index));
                } else if (type == float.class) {
                    field.setFloat(model, cursor.getFloat(index));
                } else if (Model.class.isAssignableFrom(type)) {
                    field.set(model, Model.load((Class<? extends Model>) type, cursor.getLong(index)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
