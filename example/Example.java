/*
 * Starts a greeter service with three handlers, calls each through a new NamekoRPC client and
 * prints the reply, then stops the service, which must be running before the first call.
 */
package example;

import com.jalvevia.nameko.rpc.RPC.NamekoRPC;
import nameko.NamekoService;

import java.util.Map;

/**
 * Starts the stand-in "greeter" service, calls it as a user would, then stops it.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		NamekoService greeter = new NamekoService("greeter")
				.method("hello", params -> "Hello, " + (params.isEmpty() ? "World" : params.get(0)) + "!")
				.method("add", params -> ((Number) params.get(0)).intValue() + ((Number) params.get(1)).intValue())
				.method("greet", params -> "Hello, " + ((Map<?, ?>) params.get(0)).get("name") + "!")
				.start();
		System.out.println(new NamekoRPC("greeter").call("hello"));
		System.out.println(new NamekoRPC("greeter").call("add", new Object[]{2, 3}));
		// A map is sent as the one positional argument, so greet reads it from params.get(0).
		System.out.println(new NamekoRPC("greeter").call("greet", Map.<String, Object>of("name", "Nameko")));
		greeter.stop();
	}
}
