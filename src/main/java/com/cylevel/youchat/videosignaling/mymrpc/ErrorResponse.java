/*
 * Marks a failed or unusable reply as ERROR. The no-argument form takes a fresh id that is not
 * tied to any request.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import org.jivesoftware.smack.packet.id.StanzaIdUtil;

public class ErrorResponse extends MymRpcResponse {
    public ErrorResponse() {
        super(StanzaIdUtil.newStanzaId().hashCode());
        this.responseType = ResponseType.ERROR;
    }
    public ErrorResponse(int id) {
        super(id);
        this.responseType = ResponseType.ERROR;
    }
}
