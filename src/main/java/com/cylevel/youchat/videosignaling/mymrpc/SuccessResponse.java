/*
 * A reply with no payload beyond its id, always marked SUCCESSFUL.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

public class SuccessResponse extends MymRpcResponse {
    public SuccessResponse(int id) {
        super(id);
        responseType = ResponseType.SUCCESSFUL;
    }
}
