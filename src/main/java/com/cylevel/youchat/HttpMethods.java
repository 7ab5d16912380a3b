/*
 * Exposes the POST and DELETE values of Smack's HOXT HttpMethod enum as named constants.
 */
package com.cylevel.youchat;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;

public final class HttpMethods { // class of Http method types

    public static final HttpMethod postMethod = HttpMethod.POST;
    public static final HttpMethod deleteMethod = HttpMethod.DELETE;
}
