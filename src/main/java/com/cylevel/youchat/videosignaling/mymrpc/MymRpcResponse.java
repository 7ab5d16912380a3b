/*
 * Base for replies. responseType stays null unless a subclass sets it, and LeaveMeetingResponse
 * does not.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

public abstract class MymRpcResponse extends MymRpcPacket {
    public enum ResponseType {
        SUCCESSFUL,
        ERROR;
    }

    protected ResponseType responseType;

    public MymRpcResponse(int id) {
        super(id, Type.RESPONSE);
    }

    public ResponseType getResponseType() {
        return responseType;
    }
}
