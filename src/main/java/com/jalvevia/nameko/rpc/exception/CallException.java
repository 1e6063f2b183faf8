package com.jalvevia.nameko.rpc.exception;

/**
 * Thrown when the remote service answers with an error.
 */
public class CallException extends RuntimeException {
	public CallException(String excPath, String error, String message) {
		// Gives "message: error (excPath)"; a null part prints as "null".
		super(message + ": " + error + " (" + excPath + ")");
	}
}
