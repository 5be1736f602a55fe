/*
 * Sends one plain mail and one error mail to the SMTP server started by StandIns. It checks the
 * subject, the sender and recipients from config.properties, and the body of each. The error mail
 * goes to the configured alert address, and its body contains the exception's stack trace.
 */
package cn.quanoza.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.quanoza.stubs.StandIns;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PostManUtilTest {

	@BeforeAll
	static void startStandIns() throws Exception {
		StandIns.start();
	}

	@Test
	void mailsArriveAtTheSmtpServer() throws Exception {
		// Purged because the server keeps mail from earlier tests in the same run, and the
		// messages below are read by index in the order they were sent.
		StandIns.mail.purgeEmailFromAllMailboxes();
		PostManUtil.sendMail("绑卡成功后向mq发送消息时异常", "连接被拒绝", "ops@company.example");
		PostManUtil.sendErrorMail("消息队列发生严重错误", new IllegalStateException("broker down"));

		assertTrue(StandIns.mail.waitForIncomingEmail(5000, 2));
		MimeMessage[] received = StandIns.mail.getReceivedMessages();
		assertEquals("绑卡成功后向mq发送消息时异常", received[0].getSubject());
		assertEquals("ops@company.example", received[0].getAllRecipients()[0].toString());
		assertEquals("mq@company.example", received[0].getFrom()[0].toString());
		assertEquals("连接被拒绝", received[0].getContent().toString().trim());

		assertEquals("消息队列发生严重错误", received[1].getSubject());
		assertEquals("alerts@company.example", received[1].getAllRecipients()[0].toString());
		assertTrue(received[1].getContent().toString().contains("IllegalStateException: broker down"));
	}
}
