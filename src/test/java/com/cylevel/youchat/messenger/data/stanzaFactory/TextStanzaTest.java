/*
 * Round-trips a TextStanza: it is written as XML, parsed back through Smack's extension parsing,
 * and must keep its text.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

public class TextStanzaTest {

    @Test
    public void textSurvivesTheWireThroughItsProvider() throws Exception {
        TextStanza.registerProvider();
        String xml = new TextStanza("hello there").toXML().toString();

        XmlPullParser parser = PacketParserUtils.newXmppParser(new StringReader(xml));
        // Moves the parser from the document start onto the text element's start tag, where
        // parseExtensionElement expects to begin.
        parser.next();
        TextStanza read = (TextStanza) PacketParserUtils.parseExtensionElement("text", "urn:yc:msg:txt:0", parser);

        assertEquals("hello there", read.getText());
    }
}
