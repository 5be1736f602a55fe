/*
 * Tests BaseInnerTopicSubscriber. It reads a body that is a JSON MessageBody, meaning a message
 * class name plus that message's JSON, rebuilds the topic's message and passes it to doConsume.
 * The cases are a full publish through InnerTopicMsgSender, two consume calls overlapping on two
 * threads, a key naming another topic (committed without doConsume) and bodies that cannot become
 * an OrderPaid (answered with ReconsumeLater).
 */
package cn.quanoza.mq.subscriber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.quanoza.base.util.JsonUtil;
import cn.quanoza.mq.message.MQMessage;
import cn.quanoza.mq.message.MessageBody;
import cn.quanoza.mq.message.MessageInnerTopic;
import cn.quanoza.mq.sync.InnerTopicMsgSender;
import cn.quanoza.stubs.StandIns;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BaseInnerTopicSubscriberTest {

	public static class OrderPaid extends MQMessage {
		public long orderId;
		public String note;
	}

	public static class OrderPaidTopic extends MessageInnerTopic<OrderPaid> {
		public String getTopic() {
			return "orderPaid";
		}

		public String getTopicDesc() {
			return "订单支付成功";
		}
	}

	/**
	 * Shared by all OrderPaidSubscriber instances across tests, so a later test clears it before
	 * checking it.
	 */
	static final BlockingQueue<OrderPaid> consumed = new LinkedBlockingQueue<>();

	public static class OrderPaidSubscriber extends BaseInnerTopicSubscriber<OrderPaidTopic> {
		protected Action doConsume(OrderPaidTopic topic) {
			consumed.add(topic.getMessage());
			return Action.CommitMessage;
		}
	}

	/** Holds two messages inside doConsume at once, as the consumer's thread pool can. */
	public static class PairedSubscriber extends BaseInnerTopicSubscriber<OrderPaidTopic> {
		/**
		 * Two parties: each doConsume call waits here until the other call has arrived too, so a
		 * subscriber that ran consume calls one at a time would time out after 10 seconds.
		 */
		final CyclicBarrier bothInside = new CyclicBarrier(2);
		final Set<Long> orderIds = ConcurrentHashMap.newKeySet();

		protected Action doConsume(OrderPaidTopic topic) {
			try {
				bothInside.await(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				// A timeout or interruption returns null, which fails the CommitMessage assertion
				// for that call.
				return null;
			}
			orderIds.add(topic.getMessage().orderId);
			return Action.CommitMessage;
		}
	}

	@BeforeAll
	static void startStandIns() throws Exception {
		StandIns.start();
	}

	@Test
	void publishedMessageReachesTheSubscriber() throws Exception {
		new OrderPaidSubscriber().execute();
		OrderPaid paid = new OrderPaid();
		paid.orderId = 9001L;
		paid.note = "首单";
		OrderPaidTopic topic = new OrderPaidTopic();
		topic.setMessage(paid);
		InnerTopicMsgSender.send(topic);

		OrderPaid received = consumed.poll(30, TimeUnit.SECONDS);
		assertNotNull(received);
		assertEquals(9001L, received.orderId);
		assertEquals("首单", received.note);
	}

	/**
	 * Builds the form the subscriber decodes: a MessageBody naming the message class and holding
	 * its JSON, dumped as UTF-8 JSON into the body, with the topic name as the key.
	 */
	private static Message innerTopicMessage(String key, String messageClassName, String messageData) {
		MessageBody body = new MessageBody();
		body.setMessageClassName(messageClassName);
		body.setMessageData(messageData);
		Message message = new Message();
		message.setKey(key);
		message.setBody(JsonUtil.dump(body).getBytes(StandardCharsets.UTF_8));
		return message;
	}

	@Test
	void concurrentMessagesEachReachDoConsume() throws Exception {
		PairedSubscriber subscriber = new PairedSubscriber();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		// The consume context is null; the subscriber is called directly, with no broker involved.
		Future<Action> first = pool.submit(() -> subscriber.consume(innerTopicMessage("orderPaid", OrderPaid.class.getName(), "{\"orderId\":1}"), null));
		Future<Action> second = pool.submit(() -> subscriber.consume(innerTopicMessage("orderPaid", OrderPaid.class.getName(), "{\"orderId\":2}"), null));
		assertEquals(Action.CommitMessage, first.get(30, TimeUnit.SECONDS));
		assertEquals(Action.CommitMessage, second.get(30, TimeUnit.SECONDS));
		// Both order ids, 1 and 2, must have passed the barrier, which shows that both calls were
		// inside doConsume at the same time.
		assertEquals(Set.of(1L, 2L), subscriber.orderIds);
		pool.shutdown();
	}

	@Test
	void commitsOtherTopicsWithoutConsuming() throws Exception {
		consumed.clear();
		// The body is valid for OrderPaid; only the key differs from getTopic's "orderPaid", and
		// that alone makes the subscriber commit without calling doConsume.
		Message other = innerTopicMessage("otherTopic", OrderPaid.class.getName(), "{}");
		assertEquals(Action.CommitMessage, new OrderPaidSubscriber().consume(other, null));
		assertNull(consumed.poll());
	}

	@Test
	void retriesABodyItCannotConsume() throws Exception {
		// The JSON wrapper is valid, but the named class is String, not the topic's message type.
		Message notAMessage = innerTopicMessage("orderPaid", String.class.getName(), "{}");
		assertEquals(Action.ReconsumeLater, new OrderPaidSubscriber().consume(notAMessage, null));

		Message notJson = new Message();
		notJson.setKey("orderPaid");
		notJson.setBody("不是JSON".getBytes(StandardCharsets.UTF_8));
		// System.err is captured because this failure shows only as a logged ERROR line from
		// BaseInnerTopicSubscriber; the original stream is restored in finally even if the
		// assertion fails.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			assertEquals(Action.ReconsumeLater, new OrderPaidSubscriber().consume(notJson, null));
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString("UTF-8").contains("ERROR cn.quanoza.mq.subscriber.BaseInnerTopicSubscriber"));
	}
}
