package nameko;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

/**
 * Stand-in for a Nameko (Python) RPC service, which cannot be installed here. It speaks Nameko's
 * RPC protocol over the real broker: it consumes queue "rpc-&lt;service&gt;" bound to
 * "&lt;service&gt;.*" on the exchange, calls the handler registered under the routing key's last
 * part with the request's "args", and publishes {"result", "error"} to the exchange under the
 * request's reply_to with its correlation id.
 */
public class NamekoService {

	private final String name;
	private final String exchangeName;
	private final Map<String, Function<List<Object>, Object>> methods = new HashMap<>();
	private Connection connection;

	public NamekoService(String name) {
		this(name, "nameko-rpc");
	}

	public NamekoService(String name, String exchangeName) {
		this.name = name;
		this.exchangeName = exchangeName;
	}

	public NamekoService method(String method, Function<List<Object>, Object> handler) {
		methods.put(method, handler);
		return this;
	}

	public NamekoService start() throws IOException, TimeoutException {
		connection = new ConnectionFactory().newConnection();
		Channel channel = connection.createChannel();
		channel.exchangeDeclare(exchangeName, "topic", true);
		String queue = "rpc-" + name;
		channel.queueDeclare(queue, true, false, false, null);
		channel.queueBind(queue, exchangeName, name + ".*");
		channel.basicConsume(queue, true, new DefaultConsumer(channel) {
			@Override
			public void handleDelivery(String consumerTag, Envelope envelope,
									   AMQP.BasicProperties properties, byte[] body) throws IOException {
				String key = envelope.getRoutingKey();
				Map<String, Object> reply = new LinkedHashMap<>();
				try {
					Function<List<Object>, Object> handler = methods.get(key.substring(key.lastIndexOf('.') + 1));
					if (null == handler) {
						throw new MethodNotFound(key);
					}
					// The stub passes only the request's args list to the handler and ignores
					// kwargs, which Nameko passes to the method as keyword arguments.
					reply.put("result", handler.apply(JSON.parseObject(new String(body, "UTF-8")).getJSONArray("args")));
					reply.put("error", null);
				} catch (RuntimeException e) {
					Map<String, Object> error = new LinkedHashMap<>();
					error.put("exc_path", e.getClass().getName());
					error.put("exc_type", e.getClass().getSimpleName());
					error.put("exc_args", Collections.singletonList(e.getMessage()));
					error.put("value", e.getMessage());
					reply.put("result", null);
					reply.put("error", error);
				}
				AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
						.correlationId(properties.getCorrelationId())
						.contentType("application/json")
						.build();
				getChannel().basicPublish(exchangeName, properties.getReplyTo(), props,
						JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue).getBytes("UTF-8"));
			}
		});
		return this;
	}

	public void stop() throws IOException {
		connection.close();
	}

	static class MethodNotFound extends RuntimeException {
		MethodNotFound(String routingKey) {
			super(routingKey);
		}
	}
}
