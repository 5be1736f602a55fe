/*
 * Hands an inner-topic message to a shared cached thread pool so the caller does not wait for the
 * broker send. If building or submitting the task fails, the error is logged and mailed.
 */
package cn.quanoza.mq.sync;

import cn.quanoza.mq.message.MessageInnerTopic;
import cn.quanoza.post.PostManUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * Title: 消息发送工具
 * </p>
 * <p>
 * Description: 启动threadPool，将线程交由线程池管理
 * </p>
 */
public class InnerTopicMsgSender {
	private static final ExecutorService threadPool = Executors.newCachedThreadPool();
	private static final Logger logger = LoggerFactory.getLogger(InnerTopicMsgSender.class);

	public static void send(MessageInnerTopic messageInnerTopic) {
		try {
			// Read on the caller's thread, because inside the pool it would give a worker's name
			// instead.
			String thread = Thread.currentThread().getName();
			InnerTopicProducerThread producerThread = new InnerTopicProducerThread(messageInnerTopic,thread);
			threadPool.execute(producerThread);
		}catch (Throwable e) {
			logger.error(e.getMessage(), e);
			PostManUtil.sendErrorMail("mq发送消息异常，发送失败",e);			
		}
	}
}
