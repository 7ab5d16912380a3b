/*
 * Represents the delete element with uid, id and with attributes. toXML writes it, and the nested
 * provider parses it back once registerProvider has run.
 */
package com.cylevel.youchat.chat.send.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class DeleteExtension implements ExtensionElement {

	private String uid;
	private String messageId;
	private String withJid;

	/**
	 * Used only by the provider, which fills the fields straight from the parsed attributes.
	 */
	private DeleteExtension() {
	}

	public DeleteExtension(String uid, String messageId, String withJid) {
		this.uid = uid;
		this.messageId = messageId;
		this.withJid = withJid;
	}

	public static DeleteExtension extractFrom(Message message) {
		// Returns null when the message carries no delete element in this namespace.
		return (DeleteExtension) message.getExtension("delete", "urn:yc:msg:d:0");
	}

	public static void registerProvider() {
		ProviderManager.addExtensionProvider("delete", "urn:yc:msg:d:0", new DeleteProvider());
	}

	@Override
	public String getElementName() {
		return "delete";
	}

	@Override
	public String getNamespace() {
		return "urn:yc:msg:d:0";
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder builder = new XmlStringBuilder();
		builder.halfOpenElement(this);
		builder.xmlnsAttribute("urn:yc:msg:d:0");
		// optAttribute skips null values, so a field left null is simply absent from the element.
		builder.optAttribute("uid", uid);
		builder.optAttribute("id", messageId);
		builder.optAttribute("with", withJid);
		builder.closeEmptyElement();

		return builder;
	}

	public String getUid() {
		return uid;
	}

	public String getWithJid() {
		return withJid;
	}

	private static class DeleteProvider extends ExtensionElementProvider<DeleteExtension> {

		@Override
		public DeleteExtension parse(final XmlPullParser parser, final int initialDepth) {
			DeleteExtension extension = new DeleteExtension();

			final String namespace = parser.getNamespace();
			// Another namespace leaves every field null rather than failing.
			if ("urn:yc:msg:d:0".equals(namespace)) {
				extension.uid = parser.getAttributeValue("", "uid");
				extension.messageId = parser.getAttributeValue("", "id");
				extension.withJid = parser.getAttributeValue("", "with");
			}
			return extension;
		}
	}
}
