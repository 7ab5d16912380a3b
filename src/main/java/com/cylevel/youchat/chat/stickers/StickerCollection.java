/*
 * Holds one sticker collection's metadata and its sticker list as a mutable bean, and flattens it
 * into an Android Parcel so it can travel in Intent extras, as StickersViewActivity reads it.
 * writeToParcel and the private Parcel constructor must agree on field order, and CREATOR is the
 * entry point Android uses to rebuild an instance from the parcel.
 */
package com.cylevel.youchat.chat.stickers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StickerCollection implements Parcelable {

    private String collectionId;
    private String name;
    private String description;
    private int price;
    private String coverUrl;
    private String iconUrl;
    private String subtitle;
    private int version;
    private ArrayList<Sticker> stickers;
    private String ownerId;
    private String zipUrl;

    public StickerCollection() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, which is not the declaration
     * order: iconUrl comes after ownerId here. Adding, removing or reordering a field in one
     * method without the other shifts every later read onto the wrong value.
     */
    private StickerCollection(Parcel in) {
        collectionId    = in.readString();
        name            = in.readString();
        description     = in.readString();
        price           = in.readInt();
        coverUrl          = in.readString();
        subtitle         = in.readString();
        version          = in.readInt();
        ownerId         = in.readString();
        iconUrl         = in.readString();
        zipUrl          = in.readString();

        // The sticker list comes last and is rebuilt with Sticker.CREATOR; a null list written by
        // writeTypedList comes back as null rather than as an empty list.
        stickers        = in.createTypedArrayList(Sticker.CREATOR);
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setStickers(ArrayList<Sticker> stickers) {
        this.stickers = stickers;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPrice() {
        return price;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    /**
     * Returns the stored list itself, so callers that add or remove stickers change this
     * collection.
     */
    public ArrayList<Sticker> getStickers() {
        return stickers;
    }

    public int getVersion() {
        return version;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(collectionId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(price);
        dest.writeString(coverUrl);
        dest.writeString(subtitle);
        dest.writeInt(version);
        dest.writeString(ownerId);
        dest.writeString(iconUrl);
        dest.writeString(zipUrl);

        dest.writeTypedList(stickers);
    }

    /**
     * Required static field named CREATOR; Android looks it up to unmarshal instances and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<StickerCollection> CREATOR = new Parcelable.Creator<StickerCollection>() {
        @Override
        public StickerCollection createFromParcel(Parcel in) {
            return new StickerCollection(in);
        }

        @Override
        public StickerCollection[] newArray(int size) {
            return new StickerCollection[size];
        }
    };
}
