package com.cylevel.youchat.chat.stickers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sticker of a collection: its id, the URL of its image and the id of the collection it
 * belongs to. Travels inside a StickerCollection parcel.
 */
public class Sticker implements Parcelable {

    private String id;
    private String url;
    private String collectionId;

    public Sticker() {
        super();
    }

    /**
     * The read order must match writeToParcel: id, url, collectionId.
     */
    private Sticker(Parcel in) {
        id = in.readString();
        url = in.readString();
        collectionId = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(collectionId);
    }

    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
}
