/*
 * Stand-ins for the servers that the library talks to, for its tests and its example only; not
 * part of the library's jar:
 * - the SMTP server of the alert mails: GreenMail on 127.0.0.1:3025 (config.properties).
 */
package cn.quanoza.stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class StandIns {
	public static final GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	private static boolean started;

	/** Starts every stand-in once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		mail.start();
		started = true;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-ins running: SMTP 127.0.0.1:3025; Ctrl-C stops them");
		Thread.currentThread().join();
	}
}
