/*
 * Persists one decoration placed in a room as an ActiveAndroid row: the item it shows (itemId),
 * its position and stacking order, and the owning Room.
 */
package com.renrotec.dressuphome.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Decoration")
public class Decoration extends Model {

    @Column
    public long itemId;

    @Column
    public double itemX;

    @Column
    public double itemY;
    
    @Column
    public int itemOrder;

    @Column
    public String name;
    
    @Column
    public boolean doll;
    
    @Column
    public Room room;
    
    /**
     * Copies only the display fields; the row id and room link are left alone, so the target keeps
     * its own row and owner.
     */
    public void copyValues(Decoration value) {
        itemId = value.itemId;
        itemX = value.itemX;
        itemY = value.itemY;
        itemOrder = value.itemOrder;
        name = value.name;
        doll = value.doll;
    }
}
