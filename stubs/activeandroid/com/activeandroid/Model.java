/* Part of the ActiveAndroid stand-in: a row of the model's table, saved and loaded by its Id. */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.util.List;

public abstract class Model {

    private Long id;

    public final Long getId() {
        return id;
    }

    /**
     * Unlike ActiveAndroid, whose save and delete also update its entity cache and notify a
     * content-change URI, this stub only writes the row.
     */
    public final Long save() {
        Class<? extends Model> type = getClass();
        SQLiteDatabase db = ActiveAndroid.getDatabase(type);
        TableInfo table = TableInfo.of(type);
        if (id == null) {
            id = db.insert(table.name, null, table.values(this));
        } else {
            db.update(table.name, table.values(this), "Id = ?", new String[] {String.valueOf(id)});
        }
        return id;
    }

    public final void delete() {
        Class<? extends Model> type = getClass();
        ActiveAndroid.getDatabase(type).delete(TableInfo.of(type).name, "Id = ?",
                new String[] {String.valueOf(id)});
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }

    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }

    /** Fills a new model of the given type from the cursor's current row. */
    public static <T extends Model> T fromCursor(Class<T> type, android.database.Cursor cursor) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            ((Model) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            TableInfo.of(type).read(model, cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The database with this model type's table in it. */
    public static SQLiteDatabase database(Class<? extends Model> type) {
        return ActiveAndroid.getDatabase(type);
    }
}
