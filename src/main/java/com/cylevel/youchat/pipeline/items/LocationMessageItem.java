/*
 * Carries a location message through WorkManager. The constructor copies the base fields and the
 * first content item's latitude, longitude and id. toWorkData stores the coordinates as doubles
 * and the id as a string, and fromWorkData reads them back by the same keys. The item uses the
 * inherited send worker and a recipient-only unique key.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;

import com.cylevel.youchat.data.chat.MediaGroupMessage;

public class LocationMessageItem extends MessageItem< MediaGroupMessage> {
    private double latitude;
    private double longitude;
    private String mediaId;

    private LocationMessageItem() {
    }

    public LocationMessageItem(MediaGroupMessage item) {
        super(item);
        // All three values come from the first content item, so the list must not be empty.
        latitude = item.getContent().get(0).getLatitude();
        longitude = item.getContent().get(0).getLongitude();
        mediaId = item.getContent().get(0).getId();
    }

    public static LocationMessageItem fromWorkData(Data data) {
        LocationMessageItem item = new LocationMessageItem();
        item.readWorkData(data);
        // A missing coordinate reads as 0.0 rather than failing.
        item.latitude = data.getDouble(latitudeKey, 0);
        item.longitude = data.getDouble(longitudeKey, 0);
        item.mediaId = data.getString(mediaIdKey);

        return item;
    }

    @Override
    public Data toWorkData(Data.Builder builder) {
        writeWorkData(builder);
        builder.putDouble(latitudeKey, latitude);
        builder.putDouble(longitudeKey, longitude);
        builder.putString(mediaIdKey, mediaId);

        return builder.build();
    }

    @Override
    public String getUniqueKey() {
        return to ;
    }
}
