/*
 * Persists a user's saved scene with a photo path, a deletion mark and a LastChangedDate string.
 * copyValues applies a newer copy over an older one by comparing those dates.
 */
package com.renrotec.dressuphome.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.renrotec.dressuphome.utils.DateFormatter;

import java.io.File;

@Table(name = "UserScene")
public class UserScene extends Model {
    
    @Column
    public long itemId;

    @Column
    public String name;

    @Column
    public String photoPath;

    @Column
    public boolean deleted;

    /**
     * Flag for marking that item is not submitted to the server
     */
    @Column
    public boolean notSubmittedOnTheServer;
    
    @Column
    public String LastChangedDate;
    
    /**
     * Applies the source only when this row has no date yet or its date is earlier than the
     * source's, and returns whether it did. The photo path changes only when the source has one
     * and this row has none or a different file name, so a local path to the same file is kept.
     */
    public boolean copyValues(UserScene source) {
        if (LastChangedDate == null || DateFormatter.fromString(LastChangedDate).before(DateFormatter.fromString(source.LastChangedDate))) {
            name = source.name;
            deleted = source.deleted;
            notSubmittedOnTheServer = source.notSubmittedOnTheServer;
            LastChangedDate = source.LastChangedDate;
            itemId = source.itemId;
            if (source.photoPath != null && (photoPath == null ||
                    !new File(photoPath).getName().equals(new File(source.photoPath).getName()))) {
                photoPath = source.photoPath;
            }
            return true;
        }
        return false;
    }
}
