/*
 * Stores one catalogue entry as an ActiveAndroid row and passes it between Android components as a
 * Parcelable. The rows are keyed in practice by the triple type, categoryId and itemId, which
 * equals compares. ImportItemRequest merges server copies into stored rows through copyValues,
 * ImportImageRequest fills imageName and zoomName with local file paths, and BuyItemRequest sets
 * the purchase flags. The two "not ... on the server" flags record local changes the server has
 * not yet confirmed.
 */
package com.renrotec.dressuphome.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.File;

@Table(name = "Item")
public class Item extends Model implements Parcelable {

    @Column
    public int categoryId;

    @Column
    public long itemId;
    
    @Column
    public int type;

    @Column
    public boolean isFree;
    
    @Column
    public boolean isPurchased;
    
    @Column
    public String name;

    @Column
    public String thumbnailPath;
    
    @Column
    public String imageName;
    
    @Column
    public String zoomName;
    
    @Column
    public String appStoreId;
    
    @Column
    public String googleStoreId;
    
    /**
     * Flag for marking that item is purchased locally but not yet marked as
     * purchased on the server
     */
    @Column
    public boolean notMarkedAsPurchasedOnTheServer;
    
    /**
     * Flag for marking that item is not submitted to the server
     */
    @Column
    public boolean notSubmittedOnTheServer;

    /**
     * Merges a server copy into this stored row. The name or thumbnail is replaced only when both
     * sides are non-null and differ (for thumbnails, only the file name is compared), and either
     * change clears both image paths so they can be filled again. For example, a stored thumbnail
     * "a/x.png" against a source "b/x.png" keeps the local path. categoryId is not copied because
     * it is part of the lookup key.
     */
    public void copyValues(Item source) {
        if (name != null && source.name != null && !name.equals(source.name)) {
            name = source.name;
            zoomName = null;
            imageName = null;
        }
        if (thumbnailPath != null && source.thumbnailPath != null &&
                !new File(thumbnailPath).getName().equals(new File(source.thumbnailPath).getName())) {
            thumbnailPath = source.thumbnailPath;
            zoomName = null;
            imageName = null;
        }
        type = source.type;
        itemId = source.itemId;
        appStoreId = source.appStoreId;
        googleStoreId = source.googleStoreId;
        isFree = source.isFree;
        // Purchase only moves from false to true here: a local purchase is never undone by the
        // server copy, and a new one is flagged for confirmation.
        if (source.isPurchased && !isPurchased) {
            notMarkedAsPurchasedOnTheServer = true;
            isPurchased = true;
        }
        notSubmittedOnTheServer = false;
    }
    
    public Item() {}
    
    /**
     * Field-by-field copy of every column; the ActiveAndroid id is not copied, so saving the copy
     * creates a new row.
     */
    public Item(Item source) {
        categoryId = source.categoryId;
        isFree = source.isFree;
        isPurchased = source.isPurchased;
        itemId = source.itemId;
        name = source.name;
        thumbnailPath = source.thumbnailPath;
        type = source.type;
        imageName = source.imageName;
        zoomName = source.zoomName;
        appStoreId = source.appStoreId;
        googleStoreId = source.googleStoreId;
        notMarkedAsPurchasedOnTheServer = source.notMarkedAsPurchasedOnTheServer;
        notSubmittedOnTheServer = source.notSubmittedOnTheServer;
    }

    public static final Parcelable.Creator<Item> CREATOR
        = new Parcelable.Creator<Item>() {
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either method without
     * the other misreads every later field.
     */
    private Item(Parcel p) {
        categoryId = p.readInt();
        itemId = p.readLong();
        name = p.readString();
        thumbnailPath = p.readString();
        type = p.readInt();
        imageName = p.readString();
        zoomName = p.readString();
        appStoreId = p.readString();
        googleStoreId = p.readString();
        // The four flags travel as one boolean array, and their index order must match
        // writeToParcel: 0 isFree, 1 isPurchased, 2 notMarkedAsPurchasedOnTheServer, 3
        // notSubmittedOnTheServer.
        boolean[] booleanFlags = new boolean[4];
        p.readBooleanArray(booleanFlags);
        isFree = booleanFlags[0];
        isPurchased = booleanFlags[1];
        notMarkedAsPurchasedOnTheServer = booleanFlags[2];
        notSubmittedOnTheServer = booleanFlags[3];
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(categoryId);
        p.writeLong(itemId);
        p.writeString(name);
        p.writeString(thumbnailPath);
        p.writeInt(type);
        p.writeString(imageName);
        p.writeString(zoomName);
        p.writeString(appStoreId);
        p.writeString(googleStoreId);
        boolean[] booleanFlags = new boolean[4];
        booleanFlags[0] = isFree;
        booleanFlags[1] = isPurchased;
        booleanFlags[2] = notMarkedAsPurchasedOnTheServer;
        booleanFlags[3] = notSubmittedOnTheServer;
        p.writeBooleanArray(booleanFlags);
    }
    
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if ((o != null) && (o == this)) {
            equals = true;
        } else if (o instanceof Item) {
            Item obj = (Item) o;
            if (type == obj.type && categoryId == obj.categoryId && itemId == obj.itemId) {
                return true;
            }
        }
        return equals;
    }
}
