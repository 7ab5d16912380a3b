/*
 * Describes a shared map location: LocationBuilder sets a media id and latitude and longitude
 * strings, and buildBody writes them as attributes of one empty item element inside a media
 * element, together with the location type code from MessageMediaType. The self-disp timestamp is
 * fixed at 0, so no self-disp element is written.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import java.util.Date;

import org.jivesoftware.smack.util.XmlStringBuilder;

class LocationStanza extends StanzaBase {

    private String mediaId;
    private MessageMediaType mediaType = MessageMediaType.MEDIA_TYPE_LOCATION;
    /**
     * Coordinates arrive as text; StanzaFactory builds them with String.valueOf on doubles that
     * default to 0.0 when missing.
     */
    private String latitude;
    private String longitude;

    LocationStanza(String messageId, Date sentDate) {
        super(messageId, sentDate, 0);
    }

    @Override
    protected CharSequence buildBody() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.openElement("media");
        xml.halfOpenElement("item");
        xml.attribute("uid", mediaId);
        xml.attribute("type", mediaType.getElementCode());
        xml.attribute("lat", latitude);
        xml.attribute("lng", longitude);
        xml.closeEmptyElement();
        xml.closeElement("media");
        return xml;
    }

    static class LocationBuilder {
        private LocationStanza location;

        public LocationBuilder(String messageId, Date sentDate) {
            location = new LocationStanza(messageId, sentDate);
        }

        LocationBuilder setMediaId(String mediaId) {
            location.mediaId = mediaId;
            return this;
        }

        LocationBuilder setLatLng(String lat, String lng) {
            location.latitude = lat;
            location.longitude = lng;
            return this;
        }

        LocationStanza build() {
            return location;
        }
    }
}
