package cn.quanoza.mq.message;

/**
 * 
 * 内部topic消息,消息需要指定所属的topic
 */
@SuppressWarnings("rawtypes")
public abstract class MessageInnerTopic<M extends MQMessage> {
	/**
	 * A subscriber fills a new instance for each consumed message.
	 */
	private M message;
	public abstract String getTopic();

	public abstract String getTopicDesc();

	public final void setMessage(M message) {
		this.message = message;
	}

	public final M getMessage() {
		return message;
	}
}
