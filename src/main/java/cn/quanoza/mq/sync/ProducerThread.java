/*
 * Runnable holding one broker message and an action name, both handed to the producer's send when
 * run.
 */
package cn.quanoza.mq.sync;

import cn.quanoza.mq.aliyun.QuanozaProducer;
import cn.quanoza.mq.aliyun.MessageHelper;

import com.aliyun.openservices.ons.api.Message;

public class ProducerThread implements Runnable {
	private Message message;
	private String actionName;

	public ProducerThread(long userId, String actionName) {
		this.message = MessageHelper.createMessage(userId);
		this.actionName = actionName;
	}
	
	/**
	 * Private, so outside code must use a constructor that sets the message and the action.
	 */
	private ProducerThread() {}
	
	public ProducerThread(Message message, String actionName) {
		this.message=message;
		this.actionName=actionName;
	}
	
	@Override
	public void run() {
		QuanozaProducer.send(message, actionName);
	}

}
