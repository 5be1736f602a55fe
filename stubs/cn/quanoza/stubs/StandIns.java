/*
 * Stand-ins for the servers that the library talks to, for its tests and its example only; not
 * part of the library's jar:
 * - the SMTP server of the alert mails: GreenMail on 127.0.0.1:3025 (config.properties);
 * - the Aliyun ONS message queue: an Apache RocketMQ name server on 127.0.0.1:9876 and one broker
 *   on 127.0.0.1:10911, in-process, storing in a temp folder; ons-client finds them through the
 *   system property rocketmq.namesrv.addr (or NAMESRV_ADDR) = 127.0.0.1:9876. Topics are created
 *   on first send; the inner topic (aliyun.mq.topic) is created at start, so that a subscriber
 *   started before the first publish gets it at once. Each stored message is printed;
 * - the IP echo page http://myip.ipip.net that NetUtil reads: a small HTTP responder on
 *   127.0.0.1:18080 that answers any request with the caller's address in the page's form. The
 *   JVM reaches it as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080.
 */
package cn.quanoza.stubs;

import cn.quanoza.base.util.ConfigPropertiesUtil;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.DefaultMessageStore;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class StandIns {
	public static final GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	public static BrokerController broker;
	private static boolean started;

	/** Starts every stand-in once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		mail.start();
		startMessageQueue();
		startIpEchoPage();
		started = true;
	}

	private static void startMessageQueue() throws Exception {
		// without it the name server registers no topics of the broker
		System.setProperty("rocketmq.remoting.version", Integer.toString(MQVersion.CURRENT_VERSION));
		System.setProperty("tls.server.mode", "disabled");
		File store = Files.createTempDirectory("rocketmq-stand-in").toFile();

		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(new File(store, "namesrv/kvConfig.json").getPath());
		namesrvConfig.setConfigStorePath(new File(store, "namesrv/namesrv.properties").getPath());
		NettyServerConfig namesrvNetty = new NettyServerConfig();
		namesrvNetty.setListenPort(9876);
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
		namesrv.initialize();
		namesrv.start();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setNamesrvAddr("127.0.0.1:9876");
		// Topics are created on their first send here. Aliyun ONS does not do this: its topics
		// must exist before a producer sends to them.
		brokerConfig.setAutoCreateTopicEnable(true);
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(10911);
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(store.getPath());
		storeConfig.setStorePathCommitLog(new File(store, "commitlog").getPath());
		storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
		storeConfig.setMappedFileSizeConsumeQueue(60000 * 20);
		storeConfig.setMaxIndexNum(10000);
		storeConfig.setMaxHashSlotNum(1000);
		broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
		if (!broker.initialize()) {
			throw new IllegalStateException("broker stand-in did not initialise");
		}
		TopicConfig innerTopic = new TopicConfig(ConfigPropertiesUtil.getValue("aliyun.mq.topic"), 4, 4, PermName.PERM_READ | PermName.PERM_WRITE);
		broker.getTopicConfigManager().updateTopicConfig(innerTopic);
		broker.start();
		((DefaultMessageStore) broker.getMessageStore()).getDispatcherList().add(request -> {
			MessageExt stored = broker.getMessageStore().lookMessageByOffset(request.getCommitLogOffset());
			System.out.println("message queue stand-in stored: topic " + stored.getTopic() + ", key " + stored.getKeys()
					+ ", tag " + stored.getTags() + ", body " + new String(stored.getBody(), StandardCharsets.UTF_8));
		});
	}

	private static void startIpEchoPage() throws IOException {
		ServerSocket server = new ServerSocket(18080, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					String line;
					while ((line = request.readLine()) != null && !line.isEmpty()) {
						// the request line and headers are not needed
					}
					byte[] page = ("当前 IP：" + socket.getInetAddress().getHostAddress() + "  来自于：本机\n").getBytes(StandardCharsets.UTF_8);
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + page.length
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(page);
					out.flush();
				} catch (IOException e) {
					System.out.println("IP echo page stand-in: " + e);
				}
			}
		}, "ip-echo-page");
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-ins running: SMTP 127.0.0.1:3025, RocketMQ name server 127.0.0.1:9876 "
				+ "(broker 127.0.0.1:10911), IP echo page as HTTP proxy 127.0.0.1:18080; Ctrl-C stops them");
		Thread.currentThread().join();
	}
}
