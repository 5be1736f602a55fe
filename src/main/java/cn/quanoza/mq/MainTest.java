/*
 * Sends sample messages: it builds a message for user 374810, adds a "test" text field to its JSON
 * body, then passes that message, and separately the bare user id, to SyncSendMsg.send with an
 * action name and business text.
 */
package cn.quanoza.mq;

import cn.quanoza.mq.aliyun.MessageHelper;
import cn.quanoza.mq.sync.SyncSendMsg;

import com.aliyun.openservices.ons.api.Message;

import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TransferQueue;

public class MainTest {
    final static TransferQueue<String> transferQueue = new LinkedTransferQueue<>();

    public static void main(String[] args) throws Exception {
        Message message = MessageHelper.createMessage(374810L);
        MessageHelper.add2Body(message, "test", "测试插入数据");
        SyncSendMsg.send(message, "moneyReturn", "新手标购买成功");
        SyncSendMsg.send(374810L, "bindingCard", "新手标购买成功");
    }
}
