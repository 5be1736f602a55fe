package cn.quanoza.mq.subscriber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.quanoza.mq.message.MQMessage;
import cn.quanoza.mq.message.MessageInnerTopic;
import cn.quanoza.mq.sync.InnerTopicMsgSender;
import cn.quanoza.stubs.StandIns;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Message;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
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

	static final BlockingQueue<OrderPaid> consumed = new LinkedBlockingQueue<>();

	public static class OrderPaidSubscriber extends BaseInnerTopicSubscriber<OrderPaidTopic> {
		protected Action doConsume(OrderPaidTopic topic) {
			consumed.add(topic.getMessage());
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

	private static Message innerTopicMessage(String key, String messageClassName) {
		Message message = new Message();
		message.setKey(key);
		message.setBody(("{\"messageClassName\":\"" + messageClassName + "\",\"messageData\":\"{}\"}").getBytes(StandardCharsets.UTF_8));
		return message;
	}

	@Test
	void commitsOtherTopicsWithoutConsuming() throws Exception {
		consumed.clear();
		Message other = innerTopicMessage("otherTopic", OrderPaid.class.getName());
		assertEquals(Action.CommitMessage, new OrderPaidSubscriber().consume(other, null));
		assertNull(consumed.poll());
	}

	@Test
	void retriesABodyThatIsNoMQMessage() {
		Message notAMessage = innerTopicMessage("orderPaid", String.class.getName());
		assertEquals(Action.ReconsumeLater, new OrderPaidSubscriber().consume(notAMessage, null));
	}
}
