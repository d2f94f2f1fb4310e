/* Part of the ActiveAndroid stand-in: SELECT * FROM a model's table, with where clauses, arguments and an order. */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public class Select {

    private Class<? extends Model> type;

    private final List<String> clauses = new ArrayList<String>();

    private final List<String> arguments = new ArrayList<String>();

    private String order;

    public Select from(Class<? extends Model> table) {
        type = table;
        return this;
    }

    public Select where(String clause, Object... args) {
        clauses.add("(" + clause + ")");
        for (Object arg : args) {
            arguments.add(String.valueOf(arg));
        }
        return this;
    }

    public Select and(String clause, Object... args) {
        return where(clause, args);
    }

    public Select orderBy(String order) {
        this.order = order;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TableInfo.of(type).name);
        if (!clauses.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", clauses));
        }
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        List<T> result = new ArrayList<T>();
        Cursor cursor = Model.database(type).rawQuery(sql.toString(), arguments.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                result.add((T) Model.fromCursor(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        // Unlike ActiveAndroid, which adds LIMIT 1 before it queries, this reads every matching
        // row and keeps only the first; it gives null when none match.
        List<T> result = execute();
        return result.isEmpty() ? null : result.get(0);
    }
}
