package com.callevik.vkmessenger;

import java.util.HashMap;

/**
 * A conversation in the list: its last message plus what the list shows of it. Equality and order
 * stay VKMessage's (mid).
 */
public class VKDialog extends VKMessage {
    public String bodyTitle;
    public HashMap<Integer, VKUser> chatUsers;

    public VKDialog() {
    }

    public VKDialog(VKMessage message) {
        mid = message.mid;
        uid = message.uid;
        from_id = message.from_id;
        chat_id = message.chat_id;
        date = message.date;
        dateString = message.dateString;
        title = message.title;
        body = message.body;
        chat_active = message.chat_active;
        admin_id = message.admin_id;
        users_count = message.users_count;
        read_state = message.read_state;
        out = message.out;
        sent = message.sent;
        user = message.user;
        geo = message.geo;
        attachments = message.attachments;
        fwd_messages = message.fwd_messages;
    }
}
