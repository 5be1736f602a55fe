/*
 * Base listener for messages on one configured topic, where each message key names a logical
 * sub-topic. The constructor instantiates the type argument T to learn its sub-topic name. execute
 * creates a consumer with id "CID_" plus the subclass simple name, subscribes it to the configured
 * topic with every tag, and starts it. consume commits messages whose key names another sub-topic.
 * It decodes matching ones from the MessageBody envelope into the named MQMessage subclass, wraps
 * the result in a fresh T and hands it to doConsume. A failure or a null result becomes
 * ReconsumeLater.
 */
package cn.quanoza.mq.subscriber;

import cn.quanoza.base.util.ConfigPropertiesUtil;
import cn.quanoza.base.util.JsonUtil;
import cn.quanoza.mq.factory.ConsumerFactory;
import cn.quanoza.mq.message.MQMessage;
import cn.quanoza.mq.message.MessageBody;
import cn.quanoza.mq.message.MessageInnerTopic;
import cn.quanoza.post.PostManUtil;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 内部topic消息订阅者
 */
public abstract class BaseInnerTopicSubscriber<T extends MessageInnerTopic> implements MessageListener {

    private final static Logger logger = LoggerFactory
            .getLogger(BaseInnerTopicSubscriber.class);

    /**
     * Used only for its topic name and description; payloads go into a new instance per message.
     */
    private final T innerTopic;

    private static final String CID_PREFIX = "CID_";

    /**
     * If the setting is missing, the IllegalArgumentException is thrown during class
     * initialization, so the first subclass load fails with ExceptionInInitializerError.
     */
    private static final String topicName = getTopicName();

    /**
     * Returning null is treated as ReconsumeLater.
     */
    protected abstract Action doConsume(T t);

    protected BaseInnerTopicSubscriber() {
        // Requires the runtime class to extend this class directly with a concrete type argument,
        // and T to have an accessible no-arg constructor; otherwise construction throws.
        innerTopic = getActualInnerTopicType();

    }

    @SuppressWarnings("unused")
    public void execute() {
        // A subclass named OrderSubscriber gets consumer id "CID_OrderSubscriber", so each
        // subclass forms its own consumer group and receives every message on the topic.
        String subscriberClaName = this.getClass().getSimpleName();
        logger.info("订阅者：[{}],订阅的主题[{}] 启动...", subscriberClaName,
                innerTopic.getTopic());
        Consumer consumer = ConsumerFactory.createConsumer(CID_PREFIX
                + subscriberClaName);
        // 订阅1个topic
        consumer.subscribe(topicName, "*", this);
        // Subscribe must come before start so the listener is registered when consumption begins.
        consumer.start();
        logger.info("订阅者：[{}],订阅的主题[{}] 启动完成", subscriberClaName,
                innerTopic.getTopic());
    }

    private T getActualInnerTopicType() {
        // getGenericSuperclass sees only the immediate superclass; index 0 is its single type
        // argument, T.
        Class clazz = (Class) ((ParameterizedType) this.getClass()
                .getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            return (T) clazz.newInstance();
        } catch (InstantiationException e) {
            logger.error("获取订阅者订阅的主题类型报错", e);
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            logger.error("获取订阅者订阅的主题类型报错", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Action consume(final Message message, final ConsumeContext context) {
        final String msgId = message.getMsgID();
        String subscriber = this.getClass().getSimpleName();
        logger.info("msgId:{} topic:{} 订阅者:[{}] 订阅的主题:[{}] 主题描述:[{}]",
                msgId, message.getKey(), subscriber, innerTopic.getTopic(),
                innerTopic.getTopicDesc());
        //首先判断订阅的主题
        if (innerTopic.getTopic().equals(message.getKey())) {
            logger.debug("msgId:{} topic:{} 订阅者[{}] 是我订阅的主题，我要进行业务处理",
                    msgId, message.getKey(), subscriber);
        } else {
            logger.debug(
                    "msgId:{} topic:{} 订阅者[{}] 不是我订阅的主题 直接返回成功, 我订阅的主题是 {}",
                    msgId, message.getKey(), subscriber, innerTopic.getTopic());
            // Committing acknowledges messages meant for other sub-topics, so they are not
            // redelivered to this subscriber.
            return Action.CommitMessage;
        }
        Action result = null;
        byte[] bytes = message.getBody();
        try {
            String body = new String(bytes, "UTF-8");
            MessageBody messageBody = JsonUtil.load(body,MessageBody.class);
            String messageClaName = messageBody.getMessageClassName();
            String messageData = messageBody.getMessageData();
            // Passing false loads the class without running its static initializers; the lookup
            // uses this base class's class loader.
            Class cla = Class.forName(messageClaName, false,
                    BaseInnerTopicSubscriber.class.getClassLoader());
            if (!MQMessage.class.isAssignableFrom(cla)) {
                logger.error("msgId:{} 消息类型[{}]不是MQMessage的子类", msgId,
                        messageClaName);
                // The finally block still runs and keeps this ReconsumeLater as the result.
                return Action.ReconsumeLater;
            }
            MQMessage mqMessage = (MQMessage) JsonUtil.load(messageData,
                    cla);
            // A fresh T per message keeps the shared innerTopic field free of payloads when
            // several messages are consumed at once.
            T topic = getActualInnerTopicType();
            topic.setMessage(mqMessage);
            result = doConsume(topic);
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage(), e);
            // Only a missing message class triggers an error mail; other failures are just logged.
            PostManUtil.sendErrorMail("消息队列发生严重错误", e);
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
        } finally {
            // 处理失败时稍后重新消费，任何异常都不向外抛出
            if (result == null) {
                result = Action.ReconsumeLater;
            }
            // An unchecked exception from parsing or doConsume is logged above and becomes
            // ReconsumeLater; returning from finally discards an Error without a log.
            return result;
        }
    }

    /**
     * Reads the setting once; a null or empty value fails.
     */
    private static final String getTopicName() {
        String topic = ConfigPropertiesUtil.getValue("aliyun.mq.topic");
        if (StringUtils.isEmpty(topic)) {
            throw new IllegalArgumentException(
                    "config.properties [aliyun.mq.topic] is null");
        }
        return topic;
    }

}
