/*
 * Runs on a pool thread and turns one inner-topic message into a broker message, wrapped twice as
 * JSON, with the topic as key. Only an encoding error is caught and logged.
 */
package cn.quanoza.mq.sync;

import cn.quanoza.base.util.JsonUtil;
import cn.quanoza.mq.aliyun.QuanozaProducer;
import cn.quanoza.mq.message.MQMessage;
import cn.quanoza.mq.message.MessageBody;
import cn.quanoza.mq.message.MessageInnerTopic;

import com.aliyun.openservices.ons.api.Message;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerTopicProducerThread implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(InnerTopicProducerThread.class);
	private final String sendThread;
	private final MessageInnerTopic messageInnerTopic;
	
	public InnerTopicProducerThread(MessageInnerTopic messageInnerTopic, String sendThread) {
		this.messageInnerTopic = messageInnerTopic;
		this.sendThread = sendThread;
	}

	@Override
	public void run() {
		MQMessage mqMessage = messageInnerTopic.getMessage();
		String messageClassName = mqMessage.getMessageClassName();
		try{
			String messageData = JsonUtil.dump(mqMessage);
			MessageBody body = new MessageBody();
			body.setMessageClassName(messageClassName);
			body.setMessageData(messageData);
			Message message = new Message();
			// Consumers must decode twice: first the body's JSON, then the message data string
			// inside it.
			message.setBody(JsonUtil.dump(body).getBytes("UTF-8"));
			message.setKey(messageInnerTopic.getTopic());
			// The tag joins the sender's thread name and the topic description with one space,
			// e.g. thread "worker-1" and description "sync" give "worker-1 sync".
			message.setTag(sendThread+" "+ messageInnerTopic.getTopicDesc());
			QuanozaProducer.sendInnerTopicMessage(message);
		} catch (UnsupportedEncodingException e) {
			logger.error("mq发送消息异常，发送失败", e);
		}
	}

}
