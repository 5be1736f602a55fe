/*
 * Checks at class load whether this host is in the configured network environment. It matches the
 * public IP, or failing that a local interface address, against a comma-separated list from
 * configuration. The result is kept in envRight, and each mismatch or lookup failure also sends an
 * error mail.
 */
package cn.quanoza.mq.util;

import cn.quanoza.base.util.ConfigPropertiesUtil;
import cn.quanoza.post.PostManUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 判断当前主机网络环境
 */
public class NetUtil {

	/**
	 * Declared before envRight so the list is filled when isEnvRight runs during static
	 * initialization; in the reverse order it would still be null there.
	 */
	private static String[] availableIps = getAvailableIps();

	private static Logger logger = LoggerFactory.getLogger(NetUtil.class);
	public static final boolean envRight = isEnvRight();

	/**
	 * 判断本地IP地址与配置的Ip地址是否匹配,以确定当前正确的网络环境
	 */
	public static boolean isEnvRight() {
		try {
			String ip = getOuterIpByURL();
			if (StringUtils.isNotBlank(ip)) {
				if (ArrayUtils.contains(availableIps, ip)) {
					return true;
				} else {
					PostManUtil.sendErrorMail("本地的公网IP与环境配置不匹配,这很可能是由于向阿里云的消息队列发送消息时搞错了环境引起的",new RuntimeException());
					return false;
				}
			}
			// Reached only when the public IP came back blank. The local interface addresses are
			// then matched instead, and if none matches, a second mail follows below.
			PostManUtil.sendErrorMail("根据myip.ipip.net获取本地公网IP时失败",new RuntimeException());
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				Enumeration<InetAddress> iNetAddresses = networkInterface.getInetAddresses();
				while (iNetAddresses.hasMoreElements()) {
					InetAddress inetAddress = iNetAddresses.nextElement();
					ip = inetAddress.getHostAddress();
					if (ArrayUtils.contains(availableIps, ip)) {
						return true;
					}
				}
			}
		}catch(Exception e) {
			logger.error("判断当前环境与IP是否一致时出错", e);
			PostManUtil.sendErrorMail("根据本地网卡获取公网IP时出错",e);
		}
		PostManUtil.sendErrorMail("本地的公网IP与环境配置不匹配,这很可能是由于向阿里云的消息队列发送消息时搞错了环境引起的",new RuntimeException());
		return false;
	}

	public static String getOuterIpByURL() {
		String ip = "";
		try {
			URL url = new URL("http://myip.ipip.net");
			URLConnection con = url.openConnection();
			InputStream is = con.getInputStream();
			InputStreamReader reader = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(reader);
			 
			StringBuffer content = new StringBuffer();
			String lineContent = null;
			// Lines are joined with no separator, so both markers are searched in one string.
			while((lineContent = br.readLine()) != null ) {
				content.append(lineContent);
			}
			br.close();
			// 截取页面中"IP："与"来自于"之间的地址
			int start = content.indexOf("IP：");
			int end = content.indexOf("来自于");
			logger.info(content.toString());
			if(start >= 0 && end > start) {
				// The 3 skips the marker "IP："; the 2 drops the two spaces before "来自于". If either
				// marker is missing, "" is returned.
				ip = content.substring(start + 3, end - 2);
			}
		}catch(Exception e) {
			logger.error("通过myip.ipip.net获取ip地址时出错：",e);
		}
		return ip;
	}

	private static String[] getAvailableIps() {
		String availableIps = ConfigPropertiesUtil.getValue("aliyun.mq.avail.ip");
		// Entries are split on bare commas with no trimming, so "a, b" yields " b", which never
		// equals a returned address.
		return availableIps.split(",");
	}
}
