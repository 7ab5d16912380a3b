/*
 * Represents the self-disp element carrying a uid and a timestamp. toXML writes it, and the
 * provider, active after registerProvider, parses it back.
 */
package com.cylevel.youchat.chat.send.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class SelfDisplayExtension implements ExtensionElement {
	private String uid;
	private long timestamp;

	/**
	 * Used only by the provider before it copies in the parsed attributes.
	 */
	private SelfDisplayExtension() {
	}

	/**
	 * Tells the sender of the message uid to delete it in timestamp seconds.
	 */
	public SelfDisplayExtension(String uid, long timestamp) {
		this.uid = uid;
		this.timestamp = timestamp;
	}
	
	public static void registerProvider()
	{
		// The name and namespace must match getElementName and getNamespace for incoming elements
		// to reach this provider.
		ProviderManager.addExtensionProvider("self-disp", "urn:yc:msg:sd:0", new SelfDisplayProvider());
	}
	
	public String getUid() {
		return uid;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public String getElementName() {
		return "self-disp";
	}

	@Override
	public String getNamespace() {
		return "urn:yc:msg:sd:0";
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder builder = new XmlStringBuilder();
		builder.halfOpenElement(this);
        builder.xmlnsAttribute("urn:yc:msg:sd:0");
        builder.optAttribute("uid", uid);
        // The timestamp is always written.
        builder.optAttribute("timestamp", String.valueOf(timestamp));
        builder.closeEmptyElement();
        return builder;
	}
	
	private static class SelfDisplayProvider extends ExtensionElementProvider<SelfDisplayExtension>
	{
		@Override
		public SelfDisplayExtension parse(XmlPullParser parser, int initialDepth) {
			SelfDisplayExtension extension = new SelfDisplayExtension();
			final String namespace = parser.getNamespace();
			// With a foreign namespace the result has a null uid and a timestamp of zero.
			if ("urn:yc:msg:sd:0".equals(namespace))
			{
				extension.uid = parser.getAttributeValue("", "uid");
				// Long.parseLong throws NumberFormatException when the attribute is absent or not
				// a decimal number, so such an element fails to parse.
				extension.timestamp = Long.parseLong(parser.getAttributeValue("", "timestamp"));
			}
			return extension;
		}
		
	}
	
}
