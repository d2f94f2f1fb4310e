/*
 * Shared constants for the model and request classes, which pick them up by implementing the
 * interface. They cover column names for hand-built ActiveAndroid where clauses, the int codes
 * stored in Item.type, category ids stored in Item.categoryId, room names and string type labels.
 * HOME_TYPE and HOME_ROOM_TYPE hold the same value, 1.
 */
package com.renrotec.dressuphome.model;

public interface ModelConstants {
    
    // DB requests constants
    
    public static final String ITEM_ID_COLUMN = "itemId";
    
    /**
     * These column strings must match the Item field names, because ImportItemRequest formats them
     * directly into SQL where clauses.
     */
    public static final String CATEGORY_ID_COLUMN = "categoryId";
    
    public static final String TYPE_ID_COLUMN = "type";
    
    public static final String NAME_COLUMN = "name";
    
    public static final String ITEM_TYPE_FIELD = "ItemType";
    
    
    // int values for Item model field "type"
    
    /**
     * "type" = 0
     */
    public static final int APPEARANCE_TYPE = 0;
    
    /**
     * "type" = 1
     */
    public static final int HOME_ROOM_TYPE = 1;

    /**
     * "type" = 2
     */
    public static final int DRESSUP_TYPE = 2;
    
    /**
     * "type" = 3
     */
    public static final int HOME_INTERIOR_TYPE = 3;
    
    /**
     * "type" = 1
     */
    public static final int HOME_TYPE = 1;
    
    // int values for Item model field "categoryId"
    
    public static final int EARINGS_CATEGORY = 1;
    
    /**
     * Category values repeat: EARINGS_CATEGORY, BED_CATEGORY, MOUTH_CATEGORY and CEILING_CATEGORY
     * are all 1. A categoryId therefore identifies nothing without a type, which is why
     * Item.equals and the import lookup compare both.
     */
    public static final int BED_CATEGORY = 1;
    
    public static final int MOUTH_CATEGORY = 1;
    
    public static final int FLOOR_CATEGORY = 2;
    
    public static final int GLASSES_CATEGORY = 2;
    
    public static final int BED_PILLOW_CATEGORY = 2;
    
    public static final int BROW_CATEGORY = 4;

    public static final int COFFEE_TABLE_CATEGORY = 3;
    
    public static final int EYELASHES_CATEGORY = 3;
    
    public static final int NECKLACE_CATEGORY = 3;
    
    public static final int PAINT_CATEGORY = 4;
    
    public static final int WALLPAPER_CATEGORY = 3;
    
    public static final int HAIR_CATEGORY = 5;
    
    public static final int CLOCK_CATEGORY = 5;
    
    public static final int CANDLE_CATEGORY = 4;
    
    public static final int SHIRT_CATEGORY = 5;
    
    public static final int LAMP_CATEGORY = 6;
    
    public static final int MODEL_CATEGORY = 6;
    
    public static final int PANTS_CATEGORY = 4;
    
    public static final int SHOES_CATEGORY = 6;
    
    public static final int SOFA_CATEGORY = 7;
    
    public static final int EYESHADOW_CATEGORY = 7;
    
    public static final int WINDOW_CATEGORY = 8;
    
    public static final int FOOD_CATEGORY = 9;
    
    public static final int FLOWERS_CATEGORY = 10;
    
    public static final int VANITY_CATEGORY = 11;
    
    public static final int ELECTRONICS_CATEGORY = 12;
    
    public static final int DRESSER_CATEGORY = 13;
    
    public static final int NIGHTSTAND_CATEGORY = 14;
    
    public static final int CURTAIN_CATEGORY = 15;
    
    public static final int CUSHION_CATEGORY = 16;
    
    public static final int ART_CATEGORY = 17;
    
    public static final int ITEM_OF_THE_DAY_CATEGORY = 18;
    
    public static final int APPLIENCE_CATEGORY = 19;
    
    public static final int CABINET_CATEGORY = 20;
    
    public static final int CEILING_CATEGORY = 1;
    
    public static final String[] ROOM_NAMES = new String[] {"KitchenRoom", "BedRoom", "LivingRoom"};
    
    public static final int TAB_COUNT = 4;
    
    public static final String APPEARANCE_STRING_TYPE = "appearance"; 
    
    public static final String ROOM_STRING_TYPE = "room";
    
    public static final String DRESSUP_STRING_TYPE = "dress";
    
    public static final String INTERIOR_STRING_TYPE = "interior";
    
}
