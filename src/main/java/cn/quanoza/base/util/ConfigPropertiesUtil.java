/*
 * Loads config.properties from the classpath once, during class initialisation, and answers every
 * lookup from that single Properties object. A missing or unreadable file makes class
 * initialisation fail with an IllegalStateException.
 */
package cn.quanoza.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 读取类路径下的 config.properties 配置
 */
public class ConfigPropertiesUtil {
	private static final Properties properties = load();

	/**
	 * 获取配置项，配置文件中没有该项时返回 null
	 */
	public static String getValue(String key) {
		return properties.getProperty(key);
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = ConfigPropertiesUtil.class.getClassLoader().getResourceAsStream("config.properties")) {
			if (in == null) {
				throw new IllegalStateException("类路径下找不到 config.properties");
			}
			// Reads through a UTF-8 reader because Properties.load(InputStream) assumes
			// ISO-8859-1, which would garble Chinese values.
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("读取 config.properties 时出错", e);
		}
		return properties;
	}
}
