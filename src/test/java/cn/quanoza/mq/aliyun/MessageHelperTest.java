/*
 * Checks MessageHelper. A message created for a user id carries that id both as its key and as a
 * userId body field, and added fields read back as text. getUserId falls back to the key when the
 * body has no userId. A message that has only a key still counts as empty.
 */
package cn.quanoza.mq.aliyun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.shade.com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/** Runs with the platform charset GBK (pom.xml), where a body decoded with it would be garbled. */
class MessageHelperTest {

	@Test
	void composesAndReadsAMessage() {
		Message message = MessageHelper.createMessage(374810L);
		MessageHelper.add2Body(message, "test", "测试插入数据");
		MessageHelper.add2Body(message, "amount", 100L);

		JSONObject body = MessageHelper.getBody(message);
		assertEquals("测试插入数据", body.getString("test"));
		// Numbers added to the body come back as strings, so the amount 100 reads as "100".
		assertEquals("100", body.getString("amount"));
		assertEquals("374810", body.getString("userId"));
		assertEquals("374810", message.getKey());
		assertEquals(374810L, MessageHelper.getUserId(message));
		assertFalse(MessageHelper.isEmpty(message));
	}

	@Test
	void userIdFallsBackToTheKey() {
		Message keyOnly = new Message();
		keyOnly.setKey("42");
		// With no body at all, the id is parsed from the key text "42".
		assertEquals(42L, MessageHelper.getUserId(keyOnly));

		Message noUserIdInBody = new Message();
		MessageHelper.add2Body(noUserIdInBody, "test", "x");
		noUserIdInBody.setKey("43");
		assertEquals(43L, MessageHelper.getUserId(noUserIdInBody));
	}

	@Test
	void emptinessChecks() {
		Message message = new Message();
		assertTrue(MessageHelper.isEmpty(message));
		assertTrue(MessageHelper.isKeyEmpty(message));
		assertTrue(MessageHelper.isBodyEmpty(message));

		message.setKey("42");
		assertFalse(MessageHelper.isKeyEmpty(message));
		// A key alone does not make the message non-empty, because its body is still empty.
		assertTrue(MessageHelper.isEmpty(message));
	}
}
