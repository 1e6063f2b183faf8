/*
 * Calls a remote method over RabbitMQ and blocks until its JSON reply arrives. A call first checks
 * that a service name is set and stores the arguments. bind then opens a new connection and
 * channel, declares a reply queue and publishes the request. remoteInvoke waits on that queue for
 * the reply with the matching correlation id, returns it as a map or throws, and closes the
 * connection. Arguments and the correlation id stay on the instance between calls.
 */
package com.jalvevia.nameko.rpc.RPC;

import com.alibaba.fastjson.JSONObject;
import com.jalvevia.nameko.rpc.exception.CallException;
import com.jalvevia.nameko.rpc.exception.ErrorConstant;
import com.jalvevia.nameko.rpc.exception.RabbitMQException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class NamekoRPC {

	private String host = "localhost";
	private String username = "guest";
	private String password = "guest";
	private int port = 5672;
	/**
	 * JSON array text sent as the request's args; it starts as [] and is kept for later calls
	 * until a non-empty setParams replaces it.
	 */
	private String args;
	private String  name;
	private String exchangeName = "nameko-rpc";
	private String corrId;
	private Connection connection;
	private Channel channel;
	private String replyQueueName;
	private static final String CHARACTER_ENCODING = "UTF-8";

	public NamekoRPC() {
		initParam();
	}
	public NamekoRPC(String name) {
		this.name = name;
		initParam();
	}

	private void initParam()  {
		this.args = "[]";
	}

	/**
	 * An empty array leaves args as it was: after a call with [1,2], a call with an empty array
	 * sends [1,2] again.
	 */
	public void setParams(Object[] params){
		if(0 == params.length){
			return ;
		}
		this.args = JSONObject.toJSONString(params);
	}

	public void setParams(Map<String,Object> params){
		if(0 == params.size()){
			return;
		}
		// The map becomes the single positional argument: {"a":1} is sent as args [{"a":1}], while
		// kwargs is always empty.
		this.args = "["+JSONObject.toJSONString(params)+"]";
	}

	public String getParams(){
		return this.args;
	}

	public void setName(String name){
		this.name = name;
	}
	public String getName(){
		return this.name;
	}
	public String getExchangeName(){
		return this.exchangeName;
	}

	public void setExchangeName(String exchangeName){
		this.exchangeName = exchangeName;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	private void checkName() throws Exception {
		if(null == name){
			throw new Exception(ErrorConstant.NAMEKO_SERVER_NAME_ERROR);
		}
	}
	/**
	 * Needs an open channel; bind declares the queue, and remoteInvoke then gets the same cached
	 * name.
	 */
	private String getReplyQueueName(){
		if(null == this.replyQueueName){
			try {
				// A server-named queue, cached so publish and consume use the same one. The broker
				// deletes it with its connection, so close() drops it.
				this.replyQueueName = channel.queueDeclare().getQueue();
			} catch (IOException e) {
				throw new RabbitMQException(e.getMessage(),ErrorConstant.RABBITMQ_CONNECT_ERROR);
			}
		}
		return this.replyQueueName;

	}
	private void connect() throws RabbitMQException{
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(this.host);
		factory.setUsername(this.username);
		factory.setPassword(this.password);
		factory.setPort(this.port);
		try {
			connection = factory.newConnection();
		} catch (Exception e){
			throw new RabbitMQException(e.getMessage(),ErrorConstant.RABBITMQ_CONNECT_ERROR);
		}

	}
	private  void openChannel() {
		try {
			channel = connection.createChannel();
			// Declares a durable topic exchange; if one of that name exists with another type or
			// durability, the broker refuses and an IOException is thrown.
			channel.exchangeDeclare(exchangeName, "topic", true);
		} catch (IOException e) {
			throw new RabbitMQException(e.getMessage(),ErrorConstant.RABBITMQ_CONNECT_ERROR);
		}
	}
	/**
	 * Made once per instance and reused on every call, so replies are matched to the instance
	 * rather than to one call.
	 */
	private String getCorrId() {
		if(null == corrId){
			corrId = UUID.randomUUID().toString();
		}
		return corrId;
	}
	private Map<String,Object> formatData(String data){
		return JSONObject.parseObject(data);
	}
	private AMQP.BasicProperties getProps(String replyQueueName) {
		return new AMQP.BasicProperties
				.Builder()
				.correlationId(this.getCorrId())
				.contentType("application/json")
				.contentEncoding(CHARACTER_ENCODING)
				.replyTo(replyQueueName)
				.build();
	}
	/**
	 * Sends whatever args the instance holds, which is [] unless an earlier setParams or call
	 * stored others.
	 */
	public Map<String,Object> call(String method) throws Exception {
		this.checkName();
		this.bind(method);
		return this.remoteInvoke();
	}
	public Map<String,Object> call(String method,Object[] parameter) throws Exception{
		this.checkName();
		this.setParams(parameter);
		this.bind(method);
		return this.remoteInvoke();
	}
	public Map<String,Object> call(String method,Map<String,Object> parameter) throws Exception{
		this.checkName();
		this.setParams(parameter);
		this.bind(method);
		return this.remoteInvoke();
	}
	private void bind(String method) throws IOException, RabbitMQException {
		connect();
		try {
			openChannel();
			String replyQueueName = this.getReplyQueueName();
			// Bound with its own name as routing key, so replies sent to this exchange and
			// addressed to the queue reach it.
			channel.queueBind(replyQueueName, exchangeName, replyQueueName);
			// Example: name greeter and method hello give routing key greeter.hello and body
			// {"args":[1,2],"kwargs": {}}.
			channel.basicPublish(exchangeName, this.name + "."+ method, getProps(replyQueueName) ,
					("{\"args\":"+this.args+",\"kwargs\": {}}").getBytes(CHARACTER_ENCODING));
		} catch (IOException | RuntimeException e) {
			// remoteInvoke's finally is not reached, so the connection is closed here.
			this.close();
			throw e;
		}
	}
	private Map<String,Object> remoteInvoke() {
		final BlockingQueue<String> response = new ArrayBlockingQueue<String>(1);
		Map<String,Object> res = null;
		try {
			// Auto-acknowledged; offer on the one-slot queue drops any further matching reply
			// instead of blocking the consumer thread.
			channel.basicConsume(getReplyQueueName(), true, new DefaultConsumer(channel) {
				@Override
				public void handleDelivery(String consumerTag, Envelope envelope,
										   AMQP.BasicProperties properties, byte[] body) throws IOException {
					if (properties.getCorrelationId().equals(getCorrId())) {
						response.offer(new String(body,CHARACTER_ENCODING));
					}
				}
			});
			// Waits with no time limit until a matching reply arrives.
			res =  formatData(response.take());
			if(res.containsKey("error") && null != res.get("error")){
				Map<String,Object> errorInfo = (Map<String,Object>) res.get("error");
				// The message joins exc_type and value with a colon, so ValueError and bad give
				// ValueError:bad.
				throw new CallException((String)errorInfo.get("exc_path"),
						errorInfo.get("exc_type")+":"+errorInfo.get("value"),
						ErrorConstant.BACK_END_ERROR);

			}else if(!res.containsKey("result")){
				throw new RabbitMQException(res.toString(),ErrorConstant.RABBITMQ_JSON_DATA_ERROR);
			}
		} catch (InterruptedException | IOException e) {
			// Restores the interrupt flag that take cleared before wrapping the error.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new RabbitMQException(e.getMessage(),ErrorConstant.RABBITMQ_CONNECT_ERROR);
		} finally {
			// Runs on success and on every exception, so each call uses its own connection and
			// reply queue.
			this.close();
		}
		return res;
	}

	/**
	 * Closing the connection also closes its channel and consumer; an IOException from closing is
	 * printed, not thrown.
	 */
	public void close(){
		if(null != connection){
			try {
				connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.replyQueueName = null;
	}

}
