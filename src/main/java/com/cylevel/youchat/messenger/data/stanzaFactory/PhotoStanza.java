/*
 * Describes a shared image: PhotoBuilder sets a media id, a URL and thumbnail data, and buildBody
 * writes a media element holding one item element with the photo type code, whose thumbnail child
 * contains the thumbnail data. StanzaBase.toXML supplies the message info and, for a positive
 * timestamp, the self-disp element.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import java.util.Date;

import org.jivesoftware.smack.util.XmlStringBuilder;

class PhotoStanza extends StanzaBase {

    //Optional fields
    private String mediaId;
    private MessageMediaType mediaType = MessageMediaType.MEDIA_TYPE_PHOTO;
    private String url;
    private String thumbnailData;

    /**
     * Private, so instances come only from the nested PhotoBuilder.
     */
    private PhotoStanza(String messageId, Date sentDate, long selfDispTimestamp) {
        super(messageId, sentDate, selfDispTimestamp);
    }

    @Override
    protected CharSequence buildBody() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.openElement("media");
        xml.halfOpenElement("item");
        xml.attribute("uid", mediaId);
        xml.attribute("type", mediaType.getElementCode());
        xml.attribute("url", url);
        // Unlike file and location bodies, the item element stays open here because it gets a
        // thumbnail child.
        xml.rightAngleBracket();
        xml.openElement("thumbnail");
        // StanzaFactory only rejects null thumbnail data, so an empty string gives an empty
        // thumbnail element.
        xml.append(thumbnailData);
        xml.closeElement("thumbnail");
        xml.closeElement("item");
        xml.closeElement("media");
        return xml;
    }

    static class PhotoBuilder {
        private PhotoStanza photo;

        public PhotoBuilder(String messageId, Date sentDate, long selfDispTimestamp) {
            photo = new PhotoStanza(messageId, sentDate, selfDispTimestamp);
        }

        PhotoBuilder setMediaId(String mediaId) {
            photo.mediaId = mediaId;
            return this;
        }

        PhotoBuilder setUrlAndThumbnail(String url, String thumbnailData) {
            photo.url = url;
            photo.thumbnailData = thumbnailData;
            return this;
        }

        PhotoStanza build() {
            return photo;
        }
    }
}
