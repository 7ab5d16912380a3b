/*
 * Holds an immutable integer status: defaultCode gives 0, and fromString goes through the message
 * constructor, which does not store the text.
 */
package com.cylevel.youchat.util;

public class StatusCode {

	private final int code;

	private StatusCode(int code) {
		this.code = code;
	}

	// Any status created from a message gets code 1
	public StatusCode(String message) {
		code = 1;
	}

	public static StatusCode fromString(String s){
		return new StatusCode(s);
	}

	public static StatusCode defaultCode() {
		return new StatusCode(0);
	}

	public int getCode() {
		return code;
	}

}
