/*
 * Message texts the RPC client passes to its exceptions: a missing service name, a broker
 * connection or channel failure, a reply lacking 'result', and an error reported by the remote
 * side.
 */
package com.jalvevia.nameko.rpc.exception;

public final class ErrorConstant {
	public static String DATA_FORMAT_ERROR = "JSON format error, please refer to interface documentation";
	public static String NAMEKO_SERVER_NAME_ERROR  = "The microservice name is not set:"
			+ "You can either pass in the microservice name in the constructor or call the setName method";
	public static String RABBITMQ_CONNECT_ERROR = "Failed to connect to rabbitMQ, please make sure rabbitMQ is turned on, check the configuration";
	public static String RABBITMQ_JSON_DATA_ERROR = "Data received does not contain the key 'result'";
	public static String BACK_END_ERROR = "The back-end error, please check syntax errors";
}
