package com.cylevel.youchat.api.xmpp.packet.extensions;

import com.cylevel.youchat.api.constants.extension.payload.MediaPayload;
import com.cylevel.youchat.chat.forward.extensions.FileExtension;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.MediaItem;

import java.io.IOException;
import java.util.LinkedList;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app's message data element, yc in namespace urn:yc:message:data, as read from incoming
 * stanzas (the StanzaBase classes write it). Its info child carries the message uid and the sent
 * time in epoch milliseconds; a payload child may follow: media items, a contact card, a sticker
 * or a file. A new instance has no fields and serves as a filter for the element.
 */
public class DataExtension implements ExtensionElement {
    public static final String ELEMENT = "yc";
    public static final String NAMESPACE = "urn:yc:message:data";

    private String id;
    private String sent;
    private LinkedList<MediaPayload> mediaList;
    private ContactInfo contact;
    private StickerData emoji;
    private FileExtension file;
    private long lifetime;

    public static boolean hasExtension(Message message) {
        return message.hasExtension(ELEMENT, NAMESPACE);
    }

    /**
     * The message uid from the info element.
     */
    public String getId() {
        return id;
    }

    /**
     * The sent time on the scale of archive ids, microseconds, the way the app numbers its own
     * messages before the server archives them: sent="1500" gives "1500000". Null without a sent
     * time; text that is not a number throws NumberFormatException.
     */
    public String getArchiveId() {
        return sent == null ? null : String.valueOf(Long.parseLong(sent) * 1000L);
    }

    /**
     * Null unless the element holds a media child; then the items in document order.
     */
    public LinkedList<MediaPayload> getMediaList() {
        return mediaList;
    }

    public ContactInfo getContact() {
        return contact;
    }

    /**
     * The seconds a timed message lives (its self-disp timestamp), 0 without one.
     */
    public long getLifetime() {
        return lifetime;
    }

    public StickerData getEmoji() {
        return emoji;
    }

    /**
     * A new attachment (with a new local id) for the file child on each call, or null without
     * one. A size that is not a number throws NumberFormatException.
     */
    public FileAttachment getFileAttachment() {
        return file == null ? null : FileAttachment.fromDraft(file);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Writes the element back as read: its info child, a timed message's self-disp, then the
     * payload (media items with their thumbnails, contact, sticker or file).
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.halfOpenElement("info");
        xml.optAttribute("uid", id);
        xml.optAttribute("sent", sent);
        xml.closeEmptyElement();
        if (lifetime > 0) {
            xml.halfOpenElement("self-disp").attribute("timestamp", String.valueOf(lifetime)).closeEmptyElement();
        }
        if (mediaList != null) {
            xml.openElement("media");
            for (MediaPayload item : mediaList) {
                xml.halfOpenElement("item").optAttribute("uid", item.getId()).attribute("type", String.valueOf(item.getType()));
                xml.optAttribute("url", item.getUrl());
                if (item.getType() == MediaItem.TYPE_LOCATION) {
                    xml.attribute("lat", String.valueOf(item.getLatitude())).attribute("lng", String.valueOf(item.getLongitude()));
                }
                if (item.getPath() == null) {
                    xml.closeEmptyElement();
                } else {
                    xml.rightAngleBracket().element("thumbnail", item.getPath()).closeElement("item");
                }
            }
            xml.closeElement("media");
        }
        if (contact != null) {
            xml.openElement("contact").halfOpenElement("info").xmlnsAttribute("urn:yc:msg:c:0");
            xml.optAttribute("memberId", contact.getJid()).optAttribute("name", contact.getName()).closeEmptyElement().closeElement("contact");
        }
        if (emoji != null) {
            xml.openElement("sticker").halfOpenElement("info").xmlnsAttribute("urn:yc:msg:s:0");
            xml.optAttribute("stickerId", emoji.getCode()).closeEmptyElement().closeElement("sticker");
        }
        if (file != null) {
            xml.append(file.toXML());
        }
        xml.closeElement(this);
        return xml;
    }

    /**
     * Reads the info element of the data namespace, the media items with their thumbnails, the
     * contact (urn:yc:msg:c:0) and sticker (urn:yc:msg:s:0) info elements, the file element
     * (urn:yc:msg:f:0) and a timed message's self-disp. Other children are skipped.
     */
    public static class Provider extends ExtensionElementProvider<DataExtension> {
        private final FileExtension.FileExtensionProvider fileProvider = new FileExtension.FileExtensionProvider();

        @Override
        public DataExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            DataExtension data = new DataExtension();
            MediaItemBuilder item = null;
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_TAG) {
                    if (parser.getDepth() == initialDepth) {
                        return data;
                    }
                    if ("item".equals(parser.getName()) && item != null) {
                        data.mediaList.add(item.build());
                        item = null;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if ("info".equals(name) && NAMESPACE.equals(namespace)) {
                    data.id = parser.getAttributeValue("", "uid");
                    data.sent = parser.getAttributeValue("", "sent");
                } else if ("self-disp".equals(name) && NAMESPACE.equals(namespace)) {
                    data.lifetime = Long.parseLong(parser.getAttributeValue("", "timestamp"));
                } else if ("media".equals(name)) {
                    data.mediaList = new LinkedList<>();
                } else if ("item".equals(name) && data.mediaList != null) {
                    item = new MediaItemBuilder(parser);
                } else if ("thumbnail".equals(name) && item != null) {
                    item.thumbnail = parser.nextText();
                } else if ("info".equals(name) && "urn:yc:msg:c:0".equals(namespace)) {
                    data.contact = new ContactInfo(parser.getAttributeValue("", "memberId"),
                            parser.getAttributeValue("", "name"));
                } else if ("info".equals(name) && "urn:yc:msg:s:0".equals(namespace)) {
                    data.emoji = new StickerData(parser.getAttributeValue("", "stickerId"));
                } else if ("file".equals(name) && "urn:yc:msg:f:0".equals(namespace)) {
                    data.file = fileProvider.parse(parser, parser.getDepth());
                }
            }
        }
    }

    private static class MediaItemBuilder {
        private final String uid;
        private final String type;
        private final String url;
        private final String lat;
        private final String lng;
        private String thumbnail;

        MediaItemBuilder(XmlPullParser parser) {
            uid = parser.getAttributeValue("", "uid");
            type = parser.getAttributeValue("", "type");
            url = parser.getAttributeValue("", "url");
            lat = parser.getAttributeValue("", "lat");
            lng = parser.getAttributeValue("", "lng");
        }

        MediaPayload build() {
            return new MediaPayload(uid, type, url, thumbnail, lat, lng);
        }
    }
}
