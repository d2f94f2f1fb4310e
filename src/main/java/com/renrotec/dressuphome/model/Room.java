/*
 * Persists one room of a user's model: the item ids chosen for its paint, wallpaper, floor and
 * ceiling, the model's position and order in it, and the owning UserModel. Decorations reference
 * the room through their room column and are loaded lazily through decorations.
 */
package com.renrotec.dressuphome.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Room")
public class Room extends Model {

    @Column
    public long paint;

    @Column
    public long wallpaper;

    @Column
    public long floor;
    
    @Column
    public long ceiling;
    
    @Column
    public String name;

    @Column
    public int modelOrder;
    
    @Column
    public int modelX;

    @Column
    public int modelY;

    @Column
    public UserModel model;
    
    /**
     * Copies the room's appearance and model placement but not its id or model link, so the target
     * keeps its own row and owner.
     */
    public void copyValues(Room source) {
        floor = source.floor;
        ceiling = source.ceiling;
        paint = source.paint;
        wallpaper = source.wallpaper;
        name = source.name;
        modelX = source.modelX;
        modelY = source.modelY;
        modelOrder = source.modelOrder;
    }
    
    public List<Decoration> decorations;
    
    /**
     * Caches the decoration list; it reloads only when forced or not yet loaded. A room not yet
     * saved has no id to match, so it gets an empty list instead of a query.
     */
    public List<Decoration> decorations(boolean forceReload) {
        if (forceReload || decorations == null) {
            if (getId() == null) {
                decorations = new ArrayList<Decoration>();
            } else {
                decorations = getMany(Decoration.class, "room");
            }
        }

        return decorations;
    }
}
