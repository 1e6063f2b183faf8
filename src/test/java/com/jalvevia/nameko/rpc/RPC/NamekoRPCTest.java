/*
 * Checks NamekoRPC against a live broker: a greeter service with four handlers starts once before
 * all tests and stops after them, and each test builds its own client and checks the reply's
 * result entry or the exception thrown. The broker must accept ConnectionFactory's default
 * settings, since the service and the broken-reply test connect with them.
 */
package com.jalvevia.nameko.rpc.RPC;

import com.jalvevia.nameko.rpc.exception.CallException;
import com.jalvevia.nameko.rpc.exception.ErrorConstant;
import com.jalvevia.nameko.rpc.exception.RabbitMQException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import nameko.NamekoService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class NamekoRPCTest {

	private static NamekoService greeter;

	@BeforeClass
	public static void startService() throws Exception {
		// echo returns its argument list unchanged, which shows how a client packed its arguments;
		// fail throws, so its reply carries an error instead of a result.
		greeter = new NamekoService("greeter")
				.method("hello", args -> "Hello, " + (args.isEmpty() ? "World" : args.get(0)) + "!")
				.method("add", args -> ((Number) args.get(0)).intValue() + ((Number) args.get(1)).intValue())
				.method("echo", args -> args)
				.method("fail", args -> {
					throw new IllegalArgumentException("bad " + args.get(0));
				})
				.start();
	}

	@AfterClass
	public static void stopService() throws Exception {
		greeter.stop();
	}

	@Test
	public void callWithoutArgumentsReturnsTheResult() throws Exception {
		assertEquals("Hello, World!", new NamekoRPC("greeter").call("hello").get("result"));
	}

	@Test
	public void callWithArraySendsPositionalArguments() throws Exception {
		NamekoRPC rpc = new NamekoRPC("greeter");
		assertEquals(5, rpc.call("add", new Object[]{2, 3}).get("result"));
		// getParams gives the argument array as sent in the body: an Object[] of 2 and 3 becomes
		// [2,3].
		assertEquals("[2,3]", rpc.getParams());
	}

	@Test
	public void twoCallsOnOneInstanceBothReturn() throws Exception {
		NamekoRPC rpc = new NamekoRPC("greeter");
		assertEquals("Hello, World!", rpc.call("hello").get("result"));
		assertEquals(5, rpc.call("add", new Object[]{2, 3}).get("result"));
	}

	@Test
	public void callWithMapSendsItAsTheSingleArgument() throws Exception {
		Map<String, Object> reply = new NamekoRPC("greeter").call("echo", Collections.<String, Object>singletonMap("a", 1));
		// The map {a=1} comes back inside a one-element list, so it was sent as a single
		// positional argument rather than spread.
		assertEquals(Collections.singletonList(Collections.singletonMap("a", 1)), reply.get("result"));
	}

	@Test
	public void settingsReachAServiceOnAnotherExchange() throws Exception {
		NamekoService other = new NamekoService("other", "other-rpc").method("echo", args -> args).start();
		try {
			NamekoRPC rpc = new NamekoRPC("other");
			rpc.setHost("127.0.0.1");
			rpc.setPort(5672);
			rpc.setUsername("guest");
			rpc.setPassword("guest");
			rpc.setExchangeName("other-rpc");
			// The exchange name must be other-rpc, the exchange the second service's queue is
			// bound on, or the request would not reach it.
			assertEquals(Arrays.asList("x"), rpc.call("echo", new Object[]{"x"}).get("result"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void wrongPortOrPasswordFailsToConnect() {
		NamekoRPC wrongPort = new NamekoRPC("greeter");
		// A closed port and a rejected password fail in different ways, yet both must surface as a
		// RabbitMQException carrying the connect error text.
		wrongPort.setPort(1);
		NamekoRPC wrongPassword = new NamekoRPC("greeter");
		wrongPassword.setPassword("wrong");
		for (NamekoRPC rpc : Arrays.asList(wrongPort, wrongPassword)) {
			RabbitMQException e = assertThrows(RabbitMQException.class, () -> rpc.call("hello"));
			assertTrue(e.getMessage().contains(ErrorConstant.RABBITMQ_CONNECT_ERROR));
		}
	}

	@Test
	public void remoteErrorGivesCallException() {
		CallException e = assertThrows(CallException.class,
				() -> new NamekoRPC("greeter").call("fail", new Object[]{"input"}));
		// The service reports exc_type IllegalArgumentException and value "bad input", and the
		// client's message must contain them joined by a colon.
		assertTrue(e.getMessage().contains("IllegalArgumentException:bad input"));
	}

	@Test
	public void replyWithoutResultGivesRabbitMQException() throws Exception {
		Connection connection = new ConnectionFactory().newConnection();
		try {
			Channel channel = connection.createChannel();
			channel.exchangeDeclare("nameko-rpc", "topic", true);
			String queue = channel.queueDeclare().getQueue();
			// This raw consumer answers every broken.* request with a reply whose error is null
			// and which has no result key, so the client has to detect the missing result itself.
			channel.queueBind(queue, "nameko-rpc", "broken.*");
			channel.basicConsume(queue, true, (tag, request) -> channel.basicPublish("nameko-rpc",
					request.getProperties().getReplyTo(),
					new AMQP.BasicProperties.Builder().correlationId(request.getProperties().getCorrelationId()).build(),
					"{\"error\": null}".getBytes("UTF-8")), tag -> { });
			RabbitMQException e = assertThrows(RabbitMQException.class, () -> new NamekoRPC("broken").call("any"));
			assertTrue(e.getMessage().contains(ErrorConstant.RABBITMQ_JSON_DATA_ERROR));
		} finally {
			connection.close();
		}
	}

	@Test
	public void missingServiceNameIsRefused() {
		// With no service name the call must fail with any exception whose whole message equals
		// NAMEKO_SERVER_NAME_ERROR.
		Exception e = assertThrows(Exception.class, () -> new NamekoRPC().call("hello"));
		assertEquals(ErrorConstant.NAMEKO_SERVER_NAME_ERROR, e.getMessage());
	}
}
