/*
 * Checks that NetUtil reads the public IP from the echo page, reached through the JVM's HTTP proxy
 * settings. When the page cannot be reached, NetUtil returns an empty string, still reports the
 * environment as right and mails exactly one alert.
 */
package cn.quanoza.mq.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.quanoza.stubs.StandIns;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetUtilTest {

	@BeforeAll
	static void startStandIns() throws Exception {
		StandIns.start();
	}

	@Test
	void readsThePublicIpFromTheEchoPage() {
		assertEquals("127.0.0.1", NetUtil.getOuterIpByURL());
		assertTrue(NetUtil.isEnvRight());
	}

	@Test
	void fallsBackToTheInterfacesAndMailsWhenThePageIsUnreachable() throws Exception {
		int closedPort;
		// Opening and then closing a socket on port 0 yields a port with nothing listening, so a
		// proxy pointed there refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String proxyPort = System.getProperty("http.proxyPort");
		StandIns.mail.purgeEmailFromAllMailboxes();
		System.setProperty("http.proxyPort", Integer.toString(closedPort));
		try {
			assertEquals("", NetUtil.getOuterIpByURL());
			assertTrue(NetUtil.isEnvRight());
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		assertTrue(StandIns.mail.waitForIncomingEmail(5000, 1));
		MimeMessage[] received = StandIns.mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("根据myip.ipip.net获取本地公网IP时失败", received[0].getSubject());
	}
}
