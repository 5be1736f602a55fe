/*
 * Base type for queued payloads. getMessageClassName reports the runtime subclass name, and
 * Jackson leaves it out of serialized JSON.
 */
package cn.quanoza.mq.message;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * mq 队列操作消息父类 任何消息队列消息都需要继承该类
 */
@SuppressWarnings("serial")
public abstract class MQMessage {

    @JsonIgnore
    public final String getMessageClassName() {
        return this.getClass().getName();
    }
}
