/*
 * Describes a shared file: FileBuilder fills five string fields, and buildBody writes them as
 * attributes of a single empty file element in its own namespace, which StanzaBase.toXML appends
 * after the message info. Unlike contact and location stanzas, it keeps the self-disp timestamp it
 * is given.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import java.util.Date;

import org.jivesoftware.smack.util.XmlStringBuilder;

class FileStanza extends StanzaBase {

    private String fileName;
    /**
     * Size is kept as a string, exactly as read from the work data, with no numeric check.
     */
    private String fileSize;
    private String mimeType;
    private String fileUrl;
    private String fileToken;

    FileStanza(String messageId, Date sentDate, long selfDispTimestamp) {
        super(messageId, sentDate, selfDispTimestamp);
    }


    @Override
    protected CharSequence buildBody() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("file");
        xml.xmlnsAttribute("urn:yc:msg:f:0");
        xml.attribute("name", fileName);
        xml.attribute("mimetype", mimeType);
        xml.attribute("size", fileSize);
        xml.attribute("url", fileUrl);
        xml.attribute("token", fileToken);
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Setters may be called in any order and each overwrites earlier values; build hands back the
     * same instance, so setting fields after build still changes it.
     */
    static class FileBuilder {

        private FileStanza file;

        FileBuilder(String messageId, Date sentDate, long selfDispTimestamp) {
            file = new FileStanza(messageId, sentDate, selfDispTimestamp);
        }

        FileBuilder setSize(String size) {
            file.fileSize = size;
            return this;
        }

        FileBuilder setNameAndMimeType(String name, String mimeType) {
            file.fileName = name;
            file.mimeType = mimeType;
            return this;
        }

        FileBuilder setUrlAndToken(String url, String token) {
            file.fileUrl = url;
            file.fileToken = token;
            return this;
        }

        public FileStanza build() {
            return file;
        }
    }
}
