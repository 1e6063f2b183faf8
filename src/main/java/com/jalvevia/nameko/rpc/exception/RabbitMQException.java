package com.jalvevia.nameko.rpc.exception;

/**
 * Thrown when the broker cannot be reached or a reply is not what the library expects.
 */
public class RabbitMQException extends RuntimeException {
	public RabbitMQException(String detail, String message) {
		// Gives "message: detail"; a null part prints as "null".
		super(message + ": " + detail);
	}
}
