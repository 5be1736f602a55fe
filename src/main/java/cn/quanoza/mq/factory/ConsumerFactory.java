/*
 * Creates ONS consumers from one Properties object that holds the access and secret keys, loaded
 * once when the class initializes. Each call writes its consumer id into that shared object,
 * replacing the previous call's id, before creating the consumer.
 */
package cn.quanoza.mq.factory;

import cn.quanoza.base.util.ConfigPropertiesUtil;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.PropertyKeyConst;

import java.util.Properties;

/**
 * 
 * mq消息消费者工厂
 */
public class ConsumerFactory {
	private static Properties properties;
	
	static {
		properties = new Properties();
		properties.put(PropertyKeyConst.AccessKey, ConfigPropertiesUtil.getValue("aliyun.mq.access.key"));
		properties.put(PropertyKeyConst.SecretKey, ConfigPropertiesUtil.getValue("aliyun.mq.secret.key"));
	}

	/**
	 * 创建消息消费者
	 *
	 * @param cid 消息的消费者ID
	 */
	public static Consumer createConsumer(String cid) {
		properties.put(PropertyKeyConst.ConsumerId, cid);
		return ONSFactory.createConsumer(properties);
	}
}
