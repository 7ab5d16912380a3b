/*
 * Describes a shared video with the same layout as PhotoStanza: VideoBuilder sets a media id, URL
 * and thumbnail data, and buildBody writes a media element holding one item element with the video
 * type code and a thumbnail child. It keeps the self-disp timestamp passed in, so toXML writes
 * that element when it is positive.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import java.util.Date;

import org.jivesoftware.smack.util.XmlStringBuilder;

class VideoStanza extends StanzaBase {

    //Optional fields
    private String mediaId;
    private MessageMediaType mediaType = MessageMediaType.MEDIA_TYPE_VIDEO;
    private String url;
    private String thumbnailData;

    VideoStanza(String messageId, Date sentDate, long selfDispTimestamp) {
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
        // The item element stays open so the thumbnail child can go inside it.
        xml.rightAngleBracket();
        xml.openElement("thumbnail");
        xml.append(thumbnailData);
        xml.closeElement("thumbnail");
        xml.closeElement("item");
        xml.closeElement("media");
        return xml;
    }

    /**
     * build returns the same instance the setters changed, so later setter calls still affect it.
     */
    static class VideoBuilder {
        private VideoStanza video;

        public VideoBuilder(String messageId, Date sentDate, long selfDispTimestamp) {
            video = new VideoStanza(messageId, sentDate, selfDispTimestamp);
        }

        VideoBuilder setMediaId(String mediaId) {
            video.mediaId = mediaId;
            return this;
        }

        VideoBuilder setUrlAndThumbnail(String url, String thumbnailData) {
            video.url = url;
            video.thumbnailData = thumbnailData;
            return this;
        }

        VideoStanza build() {
            return video;
        }
    }
}
