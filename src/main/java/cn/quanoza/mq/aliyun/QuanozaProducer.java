/*
 * Sends messages through Aliyun ONS and caches one started Producer per action name or inner topic
 * in a shared concurrent map. Static fields initialize in textual order, so the split setting is
 * read before the PID and topic prefixes are built from it. For send, the producer id is
 * PID_PREFIX plus the action name and the default topic is TOPIC_PREFIX plus the action name. No
 * message goes out when NetUtil.envRight is false. Any failure is logged and returned as a null
 * SendResult, which the three-argument send turns into a mail alert and false.
 */
package cn.quanoza.mq.aliyun;

import cn.quanoza.base.util.ConfigPropertiesUtil;
import cn.quanoza.mq.util.NetUtil;
import cn.quanoza.mq.util.ProjectInfoUtil;
import cn.quanoza.post.PostManUtil;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.SendResult;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class QuanozaProducer {
    /**
     * Shared by both getters: action names and "PID_"+topic keys live in the same map.
     */
    private static final ConcurrentHashMap<String, Producer> producerMap = new ConcurrentHashMap<String, Producer>();
    /**
     * Must stay declared above PID_PREFIX and TOPIC_PREFIX; otherwise their initializers would see
     * null and fall back to the underscore forms.
     */
    private static final String split = ConfigPropertiesUtil.getValue("aliyun.mq.split");
    private static Logger logger = LoggerFactory.getLogger(QuanozaProducer.class);
    private static final String PID_PREFIX = getPidPrefix(split);
    private static final String TOPIC_PREFIX = getTopicPrefix(split);

    /**
     * Returns false and mails an alert when the inner send gives null, that is when the message
     * was not sent.
     */
    public static boolean send(Message message, String actionName, String bizInfo) {
        try {
            // Null covers both the wrong-environment case and any Throwable the inner send caught
            // and logged.
            if (send(message, actionName) == null) {
                throw new RuntimeException("mq消息未发送，原因见日志");
            }
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage());
            // The mail subject is bizInfo followed by a fixed suffix, and the body is the
            // exception message.
            PostManUtil.sendMail(bizInfo + "后向mq发送消息时异常", e.getMessage(), "alerts@company.example");
            return false;
        }
    }

    public static SendResult send(Message message, String actionName) {
        SendResult result = null;
        try {
            // When false, nothing is sent and the method returns null.
            if (NetUtil.envRight) {
                // The cache key is the bare action name, but the producer is created with id
                // PID_PREFIX + actionName.
                Producer producer = getProducer(actionName);
                // 设置topic
                if (StringUtils.isEmpty(message.getTopic()))
                    message.setTopic(TOPIC_PREFIX + actionName);
                // With no userId in the body and a null or non-numeric key, getUserId throws
                // NumberFormatException. A key of "0" passes the fallback and then fails this
                // check. Both end as a logged null result.
                if (MessageHelper.getUserId(message) == 0L) {
                    throw new RuntimeException("tag 和 body 不能同时为空，请传入正确的userId");
                }
                // Each outgoing message carries the sender's project path as a user property.
                message.putUserProperties("projectPath", ProjectInfoUtil.getProjectPath(QuanozaProducer.class));
                result = producer.send(message);
            } else {
                logger.error("由于当前环境与配置文件中的环境不匹配，所以该条消息未发送");
            }
        } catch (Throwable throwable) {
            logger.error("发送mq消息时出错：", throwable);
        }
        return result;
    }

    public static SendResult send(long userId, String actionName) {
        // The new message gets a timestamp tag and the user id as both key and body field, and has
        // no topic, so the action-based default applies.
        Message message = MessageHelper.createMessage(userId);
        return send(message, actionName);
    }

    /**
     * 向主题topic发送消息
     * @param message  待发送消息
     */
    public static SendResult sendInnerTopicMessage(Message message) {
        SendResult result = null;
        // The topic is read from configuration on every call. Unlike send, it always overwrites
        // any topic already set on the message.
        String topic = ConfigPropertiesUtil.getValue("aliyun.mq.topic");
        try {
            if(NetUtil.envRight) {
                Producer producer = getInnerTopicProducer(topic);
                // 设置topic
                message.setTopic(topic);
                message.putUserProperties("projectPath", ProjectInfoUtil.getProjectPath(QuanozaProducer.class));
                result = producer.send(message);
            } else {
                logger.error("由于当前环境与配置文件中的环境不匹配，所以该条消息未发送");
            }
        } catch (Throwable throwable) {
            logger.error("发送mq消息时出错：", throwable);
        }
        return result;
    }

    /**
     * Uses a double-checked lookup: a lock-free read first, then a re-read under the class lock,
     * so concurrent first calls create only one producer per id.
     */
    private static Producer getInnerTopicProducer(String topic) {
        // This id always uses an underscore and ignores the configured split.
        String producerId = "PID_"+topic;
        Producer producer = producerMap.get(producerId);
        if (producer != null) {
            // A cached producer that has been closed is restarted before reuse.
            if(producer.isClosed()) {
                producer.start();
            }
            return producer;
        } else {
            synchronized (QuanozaProducer.class) {
                producer = producerMap.get(producerId);
                if (producer == null) {
                    Properties properties = new Properties();
                    properties.put(PropertyKeyConst.ProducerId, producerId);
                    properties.put(PropertyKeyConst.AccessKey, ConfigPropertiesUtil.getValue("aliyun.mq.access.key"));
                    properties.put(PropertyKeyConst.SecretKey, ConfigPropertiesUtil.getValue("aliyun.mq.secret.key"));
                    producer = ONSFactory.createProducer(properties);
                    producer.start();
                    // The producer is stored only after start, so the lock-free read never sees an
                    // unstarted producer.
                    producerMap.put(producerId, producer);
                }
            }
            return producer;
        }
    }

    /**
     * Follows the same caching pattern as getInnerTopicProducer, but keyed by action name and
     * named with PID_PREFIX.
     */
    private static Producer getProducer(String actionName) {
        Producer producer = producerMap.get(actionName);
        if (producer != null) {
            if(producer.isClosed()) {
                producer.start();
            }
            return producer;
        } else {
            synchronized (QuanozaProducer.class) {
                producer = producerMap.get(actionName);
                if (producer == null) {
                    Properties properties = new Properties();
                    properties.put(PropertyKeyConst.ProducerId, PID_PREFIX + actionName);
                    properties.put(PropertyKeyConst.AccessKey, ConfigPropertiesUtil.getValue("aliyun.mq.access.key"));
                    properties.put(PropertyKeyConst.SecretKey, ConfigPropertiesUtil.getValue("aliyun.mq.secret.key"));
                    producer = ONSFactory.createProducer(properties);
                    producer.start();
                    producerMap.put(actionName, producer);
                }
            }
            return producer;
        }
    }

    /**
     * With split "-" this gives "PID-quanoza-"; with no split configured it falls back to
     * underscores.
     */
    private static String getPidPrefix(String split) {
        // isEmpty treats both null and "" as unset.
        if (StringUtils.isEmpty(split)) {
            return "PID_quanoza_";
        } else {
            return "PID" + split + "quanoza" + split;
        }
    }

    /**
     * With split "-" this gives "quanoza-", so action "bindingCard" becomes topic
     * "quanoza-bindingCard".
     */
    private static String getTopicPrefix(String split) {
        if (StringUtils.isEmpty(split)) {
            return "quanoza_";
        } else {
            return "quanoza" + split;
        }
    }
}
