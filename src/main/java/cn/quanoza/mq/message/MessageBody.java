/*
 * Envelope for queue bodies: messageClassName names the MQMessage subclass and messageData holds
 * its JSON. BaseInnerTopicSubscriber parses this envelope, loads the named class and decodes the
 * data into it.
 */
package cn.quanoza.mq.message;

import java.io.Serializable;

/**
 * 消息体，发往消费队列的消息body 统一采用这种形式
 */
@SuppressWarnings("serial")
public class MessageBody implements Serializable {
	// 消息类的名称
	private String messageClassName;
	// 消息数据
	private String messageData;

	public void setMessageClassName(String messageClassName) {
		this.messageClassName = messageClassName;
	}

	public void setMessageData(String messageData) {
		this.messageData = messageData;
	}

	public String getMessageClassName() {
		return messageClassName;
	}

	public String getMessageData() {
		return messageData;
	}
}
