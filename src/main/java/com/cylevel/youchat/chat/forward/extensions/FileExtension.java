/*
 * Carries file metadata as an empty XMPP element named file in its own namespace, with mimetype,
 * size, name, url and token attributes. create fills it from a FileAttachment, and serializeTo and
 * toXML write it out. The nested provider reads it back from incoming stanzas once
 * registerProvider has been called.
 */
package com.cylevel.youchat.chat.forward.extensions;

import com.cylevel.youchat.data.chat.FileAttachment;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class FileExtension implements ExtensionElement {

	private String mimetype;
	private String size;
	private String name;
	private String url;
	private String token;

	/**
	 * The url attribute comes from the attachment's caption and token from its hash. Size is
	 * stored as text, so getSize returns a String.
	 */
	public static FileExtension create(FileAttachment attachment) {
		FileExtension extension = new FileExtension();
		extension.mimetype = attachment.getMimeType();
		extension.size = String.valueOf(attachment.getSize());
		extension.name = attachment.getFileName();
		extension.url = attachment.getCaption();
		extension.token = attachment.getHash();

		return extension;
	}

	public String getName() {
		return name;
	}

	public void serializeTo(XmlSerializer serializer) throws IOException {
		// Binding the namespace to the empty prefix before startTag makes the element declare it
		// as its default namespace.
		serializer.setPrefix("", getNamespace());

		serializer.startTag(getNamespace(), getElementName());
		serializer.attribute(null, "mimetype", mimetype);
		serializer.attribute(null, "size", size);
		serializer.attribute(null, "name", name);
		serializer.attribute(null, "url", url);
		serializer.attribute(null, "token", token);
		serializer.endTag(getNamespace(), getElementName());
	}

	@Override
	public String getElementName() {
		return "file";
	}

	@Override
	public String getNamespace() {
		return "urn:yc:msg:f:0";
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder builder = new XmlStringBuilder(this);
		builder.attribute("mimetype", mimetype);
		builder.attribute("size", size);
		builder.attribute("name", name);
		builder.attribute("url", url);
		builder.attribute("token", token);
		builder.closeEmptyElement();
		return builder;
	}

	public static void registerProvider() {
		// The element name and namespace here must match getElementName and getNamespace, or
		// incoming file elements will not reach this provider.
		ProviderManager.addExtensionProvider("file", "urn:yc:msg:f:0", new FileExtensionProvider());
	}

	public String getSize() {
		return size;
	}

	public String getToken() {
		return token;
	}

	public String getMimeType() {
		return mimetype;
	}

	public String getUrl() {
		return url;
	}

	public static class FileExtensionProvider extends ExtensionElementProvider<FileExtension> {

		@Override
		public FileExtension parse(final XmlPullParser parser, final int initialDepth)
		{
			FileExtension fileExtension = new FileExtension();
			// An element from another namespace yields an extension whose fields are all null
			// instead of an error.
			if (!"urn:yc:msg:f:0".equals(parser.getNamespace()))
			{
				return fileExtension;
			}
			fileExtension.mimetype = parser.getAttributeValue("", "mimetype");
			fileExtension.size = parser.getAttributeValue("", "size");
			fileExtension.name = parser.getAttributeValue("", "name");
			fileExtension.url = parser.getAttributeValue("", "url");
			fileExtension.token = parser.getAttributeValue("", "token");

			return fileExtension;
		}
	}
}
