/*
 * Unchecked error that WsManager raises for an HTTP 500 reply, carrying the reply's body text.
 */
package com.telsaria.taxidroid.ws;

public class ServerException extends RuntimeException {
	private static final long serialVersionUID = 8704682388444763720L;

	public ServerException(String message) {
        super(message);
    }
}
