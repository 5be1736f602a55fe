/*
 * Sends plain-text UTF-8 mail through the SMTP host and port, which are read from
 * config.properties on every call. sendErrorMail uses a throwable's full stack trace as the body
 * and addresses it to mail.alert.to. Any failure while building or sending the mail is logged and
 * swallowed, so callers never see an exception. That includes a missing setting, because
 * Properties rejects null values.
 */
package cn.quanoza.post;

import cn.quanoza.base.util.ConfigPropertiesUtil;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报警邮件：经 config.properties 中配置的 SMTP 服务器发送，发送失败只记录日志，不向外抛出
 */
public class PostManUtil {
	private static final Logger logger = LoggerFactory.getLogger(PostManUtil.class);

	public static void sendMail(String subject, String content, String to) {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", ConfigPropertiesUtil.getValue("mail.smtp.host"));
			props.put("mail.smtp.port", ConfigPropertiesUtil.getValue("mail.smtp.port"));
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(ConfigPropertiesUtil.getValue("mail.from")));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			// String.valueOf turns null content into the text "null" instead of failing.
			message.setText(String.valueOf(content), "UTF-8");
			Transport.send(message);
		} catch (Exception e) {
			logger.error("发送邮件[" + subject + "]失败", e);
		}
	}

	/**
	 * 将异常堆栈发送到配置的报警邮箱 mail.alert.to
	 */
	public static void sendErrorMail(String subject, Throwable throwable) {
		sendMail(subject, ExceptionUtils.getFullStackTrace(throwable), ConfigPropertiesUtil.getValue("mail.alert.to"));
	}
}
