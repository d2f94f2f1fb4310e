/*
 * Persists a user's model: one item id per appearance or clothing slot plus a photo path, stored
 * in the "Model" table. Rooms point back to it through their model column and are loaded lazily by
 * rooms.
 */
package com.renrotec.dressuphome.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Model")
public class UserModel extends Model {
    
    @Column
    public long itemId;

    @Column
    public String photo;

    @Column
    public long skin;

    @Column
    public long eyesColor;
    
    @Column
    public long hair;

    @Column
    public long brows;
    
    @Column
    public long eyeshadow;
    
    @Column
    public long mouth;

    @Column
    public long eyeslashes;

    @Column
    public long earings;
    
    @Column
    public long necklace;
    
    @Column
    public long glasses;
    
    @Column
    public long shoes;
    
    @Column
    public long pants;
    
    @Column
    public long shirt;
    
    /**
     * Copies only the appearance and clothing slots; itemId, photo and the row id stay as they
     * are.
     */
    public void copyValues(UserModel source) {
        brows = source.brows;
        eyesColor = source.eyesColor;
        eyeslashes = source.eyeslashes;
        eyeshadow = source.eyeshadow;
        hair = source.hair;
        mouth = source.mouth;
        skin = source.skin;
        earings = source.earings;
        glasses = source.glasses;
        necklace = source.necklace;
        pants = source.pants;
        shoes = source.shoes;
        shirt = source.shirt;
    }
    
    public List<Room> rooms;
    
    /**
     * Same lazy caching as Room.decorations: query only when forced or not yet loaded, and an
     * empty list while the model has no id.
     */
    public List<Room> rooms(boolean forceReload) {
        if (forceReload || rooms == null) {
            if (getId() == null) {
                rooms = new ArrayList<Room>();
            } else {
                rooms = getMany(Room.class, "model");
            }
        }

        return rooms;
    }
}
