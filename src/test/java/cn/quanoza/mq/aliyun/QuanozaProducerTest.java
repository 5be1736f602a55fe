/*
 * Sends messages through QuanozaProducer and SyncSendMsg to the broker started by StandIns and
 * reads each one back with a fresh consumer. The checks are: the topic is "quanoza-" plus the
 * action name, the key and the body userId carry the user id, and a user id of 0 is refused, with
 * the Message overload also mailing an alert.
 */
package cn.quanoza.mq.aliyun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.quanoza.mq.factory.ConsumerFactory;
import cn.quanoza.mq.sync.SyncSendMsg;
import cn.quanoza.mq.vo.ActionNames;
import cn.quanoza.mq.vo.BizInfo;
import cn.quanoza.stubs.StandIns;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.SendResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QuanozaProducerTest {

	@BeforeAll
	static void startStandIns() throws Exception {
		StandIns.start();
	}

	/** The first message on the topic, read with a consumer of a new group once the topic exists. */
	static Message receive(String topic) throws InterruptedException {
		// Polls every 100 ms, for up to 30 seconds, until the broker holds a config for the topic,
		// which is created on the first send; past the deadline it subscribes anyway.
		long deadline = System.currentTimeMillis() + 30000;
		while (StandIns.broker.getTopicConfigManager().selectTopicConfig(topic) == null
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		BlockingQueue<Message> received = new LinkedBlockingQueue<>();
		// The group name comes from the topic, for example CID_test_quanoza-bindingCard, so each
		// topic that is read gets its own group.
		Consumer consumer = ConsumerFactory.createConsumer("CID_test_" + topic);
		consumer.subscribe(topic, "*", (message, context) -> {
			received.add(message);
			return Action.CommitMessage;
		});
		consumer.start();
		try {
			// Returns null if no message arrives within 30 seconds; the consumer is shut down on
			// every path.
			return received.poll(30, TimeUnit.SECONDS);
		} finally {
			consumer.shutdown();
		}
	}

	@Test
	void sendsToTheActionsTopic() throws Exception {
		SendResult result = QuanozaProducer.send(374810L, ActionNames.bindingCard);
		assertNotNull(result);

		Message received = receive("quanoza-bindingCard");
		assertNotNull(received);
		assertEquals("374810", received.getKey());
		assertEquals("374810", MessageHelper.getBody(received).getString("userId"));
	}

	@Test
	void sendsInTheBackground() throws Exception {
		Message message = MessageHelper.createMessage(374810L);
		MessageHelper.add2Body(message, "test", "测试插入数据");
		SyncSendMsg.send(message, ActionNames.moneyReturn, BizInfo.MONEY_RETURN_SUCCEED);

		Message received = receive("quanoza-moneyReturn");
		assertNotNull(received);
		assertEquals(message.getTag(), received.getTag());
		assertEquals(374810L, MessageHelper.getUserId(received));
		assertEquals("测试插入数据", MessageHelper.getBody(received).getString("test"));
	}

	@Test
	void refusesAMessageWithoutUserId() throws Exception {
		// User id 0 makes send return null instead of a SendResult.
		assertNull(QuanozaProducer.send(0L, ActionNames.invest));

		// Purged because StandIns.start runs only once and its mail server keeps earlier mail,
		// while the check below reads the first message received.
		StandIns.mail.purgeEmailFromAllMailboxes();
		assertFalse(QuanozaProducer.send(MessageHelper.createMessage(0L), ActionNames.invest, BizInfo.BIND_CARD_SUCCEED));
		assertTrue(StandIns.mail.waitForIncomingEmail(5000, 1));
		assertEquals("绑卡成功后向mq发送消息时异常", StandIns.mail.getReceivedMessages()[0].getSubject());
	}
}
