/*
 * Queues broker sends on a shared cached thread pool, either from a prepared message or from one
 * built from a user id. A failure to build or submit is logged and mailed, with the business info
 * as subject prefix.
 */
package cn.quanoza.mq.sync;

import cn.quanoza.post.PostManUtil;

import com.aliyun.openservices.ons.api.Message;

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
public class SyncSendMsg {
	private static ExecutorService threadPool = Executors.newCachedThreadPool();
	private static Logger logger = LoggerFactory.getLogger(SyncSendMsg.class);
	
	public static void send(Message message, String actionName , String bizInfo) {
		try {
			ProducerThread producer = new ProducerThread(message,actionName);
			threadPool.execute(producer);
		} catch (Throwable e) {
			logger.error(e.getMessage());
			PostManUtil.sendMail(bizInfo + "后向mq发送消息时异常",e.getMessage(),"alerts@mail.example");
		}
	}
	
	public static void send(long userId, String actionName , String bizInfo) {
		try {
			// The message is built here on the caller's thread, so building errors reach this
			// catch; errors in the later send occur on a pool thread.
			ProducerThread producer = new ProducerThread(userId,actionName);
			threadPool.execute(producer);
		} catch (Throwable e) {
			logger.error(e.getMessage());
			PostManUtil.sendMail(bizInfo + "后向mq发送消息时异常",e.getMessage(),"alerts@mail.example");
		}
	}
}
