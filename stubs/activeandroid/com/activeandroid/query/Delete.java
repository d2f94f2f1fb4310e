/* Part of the ActiveAndroid stand-in: deletes every row of a model's table. */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public class Delete {

    private Class<? extends Model> type;

    public Delete from(Class<? extends Model> table) {
        type = table;
        return this;
    }

    public void execute() {
        Model.database(type).delete(TableInfo.of(type).name, null, null);
    }
}
