/*
 * Listens on an XMPP connection for stanzas that carry the step club extension, and applies each
 * one to the game the repository resolves for it. A listener created with a null connection stays
 * idle until connect supplies one.
 */
package com.cylevel.youchat.stepclub.model.net;

import android.util.Log;

import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.model.StepClubGame;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Stanza;

public class StepClubMessageListener {
    private static final String TAG = "b";

    private XMPPConnection connection;

    public static StepClubMessageListener create(XMPPConnection connection) {
        StepClubMessageListener packetListener = new StepClubMessageListener();

        if (connection == null) {
            return packetListener;
        }

        packetListener.connection = connection;
        packetListener.registerListener(packetListener.connection);

        return packetListener;
    }

    private void registerListener(XMPPConnection connection) {
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {

                // The cast relies on StepClubExtension.register() having been called, so that the
                // provider produces this class.
                StepClubExtension stepClubExtension = (StepClubExtension) packet.getExtension("urn:yc:message:sc:0");
                if (stepClubExtension == null) {
                    return;
                }

                Log.d(TAG, stepClubExtension.getType() + " " + stepClubExtension.getId());

                StepClubGame game = StepClubDependencies.getRepository().resolveGame(stepClubExtension);

                // Events that resolve to no game are dropped.
                if (game == null) {
                    return;
                }

                game.applyEvent(stepClubExtension);
            }
        }, new StanzaExtensionFilter("yc", "urn:yc:message:sc:0"));
    }

    /**
     * Registers only when no connection is held yet, so one instance adds its stanza listener at
     * most once; later calls are ignored.
     */
    public void connect(XMPPConnection connection) {
        if (this.connection != null) {
            return;
        }

        this.connection = connection;
        registerListener(this.connection);
    }
}
