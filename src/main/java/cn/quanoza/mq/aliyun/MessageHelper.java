/*
 * Builds and reads messages whose body is a UTF-8 JSON object and whose key holds the user id.
 * createMessage sets a millisecond timestamp tag, then setUserId writes the id both as the key and
 * as the "userId" body field. add2Body rewrites the whole body each time: it parses it, adds one
 * entry and serializes it again. getUserId reads the id back, preferring the body field over the
 * key, while the isEmpty checks treat a null message, a null or "" key and a null or zero-length
 * body as empty.
 */
package cn.quanoza.mq.aliyun;

import cn.quanoza.base.util.JsonUtil;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.shade.com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class MessageHelper {

    /**
     * 校验消息是否为空
     */
    public static boolean isEmpty(Message message) {
        if (message == null || message.getKey() == null
                || "".equals(message.getKey()) || message.getBody() == null
                || (message.getBody().length == 0)) {
            return true;
        }
        return false;
    }

    /**
     * 检验消息key是否为空
     */
    public static boolean isKeyEmpty(Message message) {
        if (message == null || message.getKey() == null
                || "".equals(message.getKey())
                ) {
            return true;
        }
        return false;
    }

    /**
     * 检验消息body是否为空
     */
    public static boolean isBodyEmpty(Message message) {
        if (message == null || message.getBody() == null
                || (message.getBody().length == 0)) {
            return true;
        }
        return false;
    }

    /**
     * 获取消息的body数据，并转换成JSONObject
     */
    public static JSONObject getBody(Message message) {
        if (isBodyEmpty(message))
            return null;
        // Decoding uses the same UTF-8 charset that add2Body writes with, so non-ASCII values such
        // as Chinese text survive the round trip.
        return JSONObject.parseObject(new String(message.getBody(), StandardCharsets.UTF_8));
    }

    /**
     * 获取用户id,首先在message的body中获取，其次从message的key中获取
     */
    public static long getUserId(Message message) {
        JSONObject body = getBody(message);
        // A body without a userId field gives null here, which goes to the key fallback below.
        Long userId = body == null ? null : body.getLong("userId");
        if (userId == null || userId == 0L) {
            // Key fallback when the body has no userId or userId 0; a non-numeric key throws
            // NumberFormatException.
            userId = Long.parseLong(message.getKey());
        }
        return userId;
    }

    /**
     * 将key，value 添加到消息的body内
     */
    public static void add2Body(Message message, String key, String value) {
        try {
            // A null body starts from an empty JSON object, so the first add2Body on a new message
            // yields a one-entry object.
            String bodyStr = (message.getBody() == null ? "{}" : new String(message.getBody(), "utf-8"));
            HashMap map = JsonUtil.load(bodyStr, HashMap.class);
            // Existing entries are kept; adding a key that is already present replaces its value.
            map.put(key, value);
            message.setBody(JsonUtil.dump(map).getBytes("utf-8"));
        } catch (Exception e) {
            // Wraps checked encoding and parse exceptions so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static void add2Body(Message message, String key, long value) {
        // Stores the number as a decimal string, so userId 374810 is written as "374810", not as a
        // JSON number.
        add2Body(message, key, value + "");
    }

    public static void setUserId(Message message, long userId) {
        message.setKey(userId + "");
        add2Body(message, "userId", userId);
    }

    public static Message createMessage(long userId) {
        Message message = new Message();
        // 设置tag
        message.setTag(System.currentTimeMillis() + "");
        // The tag is set before the user id; setUserId then writes both the key and the body
        // field.
        MessageHelper.setUserId(message, userId);
        return message;
    }
}
