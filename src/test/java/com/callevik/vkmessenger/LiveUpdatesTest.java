/*
 * Checks that changes made outside the app while it is open reach its screens: messages, read
 * marks, deletions, online state, typing, chat edits, friend removals, the user's avatar,
 * notifications and push registration. Before each test the local API server starts with the lapse
 * property set to 1500, the first account logs in, and the conversation list must reach 20
 * dialogs. After each test the property is cleared, every started activity is closed, and then the
 * server stops. Most tests act as another account through Peer, then run the main looper with
 * Host.waitFor until the change shows in views, list rows or caches.
 */
package com.callevik.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callevik.vkmessenger.service.DataCache;
import com.callevik.vkmessenger.service.ImageCache;
import com.callevik.vkmessenger.service.MessageService;
import com.callevik.vkmessenger.service.UpdateService;
import com.callevik.vkmessenger.ui.C2DMReceiver;
import com.callevik.vkmessenger.ui.Conversation;
import com.callevik.vkmessenger.ui.R;
import com.callevik.vkmessenger.ui.VKApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;

/**
 * The update stream, with a second account acting on the stand-in while the app is open.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesTest {
    /**
     * Started in logIn and stopped in stopApi for every test.
     */
    private ApiServer api;
    private Activity main;

    @Before
    public void logIn() throws Exception {
        // a user who stops calling goes off line after 1.5 s here
        System.setProperty("standin.lapse", "1500");
        api = Host.startApi();
        main = Host.logIn("79001000001", "secret1");
        // The list must hold exactly 20 dialog rows before any test starts; later lookups read
        // rows from it.
        Host.waitFor("conversations", () -> dialogs().size() == 20);
    }

    @After
    public void stopApi() {
        // The lapse setting is a system property, so it is cleared after each test rather than
        // left for later ones.
        System.clearProperty("standin.lapse");
        // The finally block makes the server stop even if closing the activities throws.
        try {
            Host.closeAll();
        } finally {
            api.stop();
        }
    }

    private ListView list() {
        return main.findViewById(R.id.lst_convlist);
    }

    /**
     * Rows between the header and footer views, read as VKDialog items. The list is read anew on
     * each call, so waits see its latest data.
     */
    private List<VKDialog> dialogs() {
        ListView list = list();
        List<VKDialog> rows = new ArrayList<VKDialog>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
            rows.add((VKDialog) list.getItemAtPosition(i));
        return rows;
    }

    /**
     * Matches only one-to-one dialogs: a row with a non-zero chat_id is skipped even if its uid
     * matches. Returns null when no row matches.
     */
    private VKDialog dialogWith(int uid) {
        for (VKDialog dialog : dialogs())
            if (dialog.chat_id == 0 && dialog.uid == uid)
                return dialog;
        return null;
    }

    /**
     * Opens a one-to-one conversation by UID and returns only once at least one message is shown.
     */
    private static Conversation open(int uid) {
        Conversation conversation = Host.start(Conversation.class, new Intent().putExtra("UID", uid));
        Host.waitFor("history", () -> messages(conversation).size() > 0);
        return conversation;
    }

    /**
     * Collects the tagged messages of the content layout in view order, in both directions.
     */
    private static List<VKMessage> messages(Activity conversation) {
        LinearLayout content = conversation.findViewById(R.id.layout_conversation_content);
        List<VKMessage> messages = new ArrayList<VKMessage>();
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i).getTag() instanceof VKMessage)
                messages.add((VKMessage) content.getChildAt(i).getTag());
        return messages;
    }

    private static VKMessage withBody(Activity conversation, String body) {
        for (VKMessage message : messages(conversation))
            if (body.equals(message.body))
                return message;
        return null;
    }

    @Test
    public void aMessageFromThemShowsReadInTheOpenConversationAndTopsTheList() throws Exception {
        Conversation conversation = open(100003);
        Peer boris = Peer.login("79001000003", "secret3");
        // messages.send returns the new message's id, which is kept to check its read state on the
        // server and its presence in the cache.
        int mid = boris.call("messages.send", "uid", "100001", "message", "News from Boris").getAsInt();

        Host.waitFor("shown", () -> withBody(conversation, "News from Boris") != null);
        // A message arriving in the open conversation shows as read (read_state 1). The next wait
        // checks that this read mark also reached the server.
        assertEquals(1, withBody(conversation, "News from Boris").read_state);
        Host.waitFor("read on the server", () -> {
            try {
                // Element 1 of the returned array holds the message. An exception becomes an
                // assertion failure because a BooleanSupplier cannot throw checked exceptions.
                return boris.call("messages.getById", "mid", "" + mid).getAsJsonArray().get(1).getAsJsonObject()
                        .get("read_state").getAsInt() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The sender's dialog must move to row 0 with the new text as its bodyTitle. The message
        // must also be kept in DataCache under its id.
        Host.waitFor("on top of the list", () -> dialogs().get(0).uid == 100003);
        assertEquals("News from Boris", dialogs().get(0).bodyTitle);
        assertNotNull(DataCache.getInstance().getById(mid));
    }

    @Test
    public void theirReadingOurMessageClearsItsUnreadMark() throws Exception {
        Conversation conversation = open(100002);
        ((EditText) conversation.findViewById(R.id.et_conversation_text)).setText("Did you see it?");
        conversation.findViewById(R.id.btn_conversation_send).performClick();
        Host.waitFor("sent", () -> withBody(conversation, "Did you see it?") != null);
        VKMessage sent = withBody(conversation, "Did you see it?");
        // The message view's id is the message id, so the view can be found directly. Its
        // background colour carries the read state.
        View view = conversation.findViewById(R.id.layout_conversation_content).findViewById(sent.mid);
        int unread = conversation.getResources().getColor(R.color.message_not_read);
        assertEquals(unread, ((ColorDrawable) view.getBackground()).getColor());
        // Waits until the row for 100002 shows this message as its latest, then expects it unread
        // (read_state 0).
        Host.waitFor("unread in the list", () -> dialogWith(100002).mid == sent.mid);
        assertEquals(0, dialogWith(100002).read_state);

        // The recipient marking the message read on the server must change both the message colour
        // and the list row's read_state to 1.
        Peer.login("79001000002", "secret2").call("messages.markAsRead", "mids", "" + sent.mid);
        Host.waitFor("read", () -> ((ColorDrawable) view.getBackground()).getColor() != unread);
        Host.waitFor("read in the list", () -> dialogWith(100002).read_state == 1);
    }

    @Test
    public void theirDeletingTheLastMessageBringsThePreviousOneToTheList() throws Exception {
        // Deleting this latest message as the other side must bring the one before it, "Of
        // course", back into the row.
        assertEquals("Here is a photo from yesterday", dialogWith(100002).body);
        Peer.login("79001000002", "secret2").call("messages.delete", "mids", "" + dialogWith(100002).mid);
        Host.waitFor("replaced", () -> "Of course".equals(dialogWith(100002).body));
    }

    @Test
    public void theirComingOnAndOffLineShowsInTheHeaderAndTheList() throws Exception {
        Conversation conversation = open(100003);
        TextView header = conversation.findViewById(R.id.tv_header_text);
        // Index 2 of the compound drawables is the header's right-hand drawable, used here as the
        // online mark. Both it and the list row must first read offline.
        Host.waitFor("offline", () -> header.getCompoundDrawables()[2] == null && dialogWith(100003).user.online == 0);

        // After account.setOnline, both the mark and online 1 must appear. With the 1500 ms lapse
        // and no further calls from that account, both must then return to offline.
        Peer.login("79001000003", "secret3").call("account.setOnline");
        Host.waitFor("online", () -> header.getCompoundDrawables()[2] != null && dialogWith(100003).user.online == 1);
        // nothing more from Boris: he goes off line
        Host.waitFor("offline again", () -> header.getCompoundDrawables()[2] == null && dialogWith(100003).user.online == 0);
    }

    @Test
    public void theirTypingShowsInTheConversation() throws Exception {
        Conversation conversation = open(100002);
        // A typing activity from uid 100002 must show in the status line as a name followed by the
        // typing string.
        Peer.login("79001000002", "secret2").call("messages.setActivity", "uid", "100001", "type", "typing");
        TextView status = conversation.findViewById(R.id.tv_conversation_status);
        Host.waitFor("typing", () -> status.getText().toString().equals("Anna " + conversation.getString(R.string.typing)));
    }

    @Test
    public void aRenameOrANewMemberReloadsTheChatsMembersAndRow() throws Exception {
        // Starts the chat on top of the main screen with 4 members.
        Conversation chat = Host.start(Conversation.class, new Intent().putExtra("chat_id", 7).putExtra("title", "Weekend trip")
                .putExtra("chat_active", "100002,100003,100004").putExtra("users_count", 4));
        TextView members = chat.findViewById(R.id.btn_conversation_edit);
        Host.waitFor("members", () -> "4".equals(members.getText().toString()) && members.isShown());

        Peer anna = Peer.login("79001000002", "secret2");
        // Another member renames the chat and adds a user. The member button must go from 4 to 5,
        // and the list row for chat 7 must pick up both the title and users_count.
        anna.call("messages.editChat", "chat_id", "7", "title", "Trip to the lake");
        anna.call("messages.addChatUser", "chat_id", "7", "uid", "100008");
        Host.waitFor("members reloaded", () -> "5".equals(members.getText().toString()));
        Host.waitFor("row reloaded", () -> {
            // Returns at the first chat-7 row, which passes only when it shows both changes; with
            // no such row it keeps waiting.
            for (VKDialog dialog : dialogs())
                if (dialog.chat_id == 7)
                    return "Trip to the lake".equals(dialog.title) && dialog.users_count == 5;
            return false;
        });
    }

    @Test
    public void theFriendsUpdaterDropsAFriendThatTheServerNoLonger() throws Exception {
        // Switches the main screen to contacts, where 8 friends are expected beyond the header
        // views.
        main.findViewById(R.id.rb_main_contacts).performClick();
        ListView friends = main.findViewById(R.id.lst_contacts_friends);
        Host.waitFor("friends", () -> friends.getCount() - friends.getHeaderViewsCount() == 8);

        // Account 100002 drops 100001 as a friend, and then the updater is started by hand. The
        // list must fall to 7, and the cached friends must no longer include 100002.
        Peer.login("79001000002", "secret2").call("friends.delete", "uid", "100001");
        UpdateService.getInstance().startFriendsUpdater();
        Host.waitFor("friend gone", () -> friends.getCount() - friends.getHeaderViewsCount() == 7);
        assertEquals(7, DataCache.getInstance().getFriends().size());
        for (VKUser friend : DataCache.getInstance().getFriends())
            assertTrue(friend.uid != 100002);
    }

    @Test
    public void aNewAvatarBecomesTheCurrentUsersPhotoAndTheListsOwn() throws Exception {
        VKApplication application = (VKApplication) RuntimeEnvironment.getApplication();
        // currentUser can still be null right after login, so the old photo address is read only
        // once it is set.
        Host.waitFor("current user", () -> application.currentUser != null);
        String before = application.currentUser.photo_medium_rec;

        // A 20x20 PNG written to the cache directory is the file that gets uploaded.
        File photo = new File(application.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<Integer> answers = new ArrayList<Integer>();
        // Records the what of each message that changeAvatar posts. They are handled on the main
        // looper, so they arrive only while Host.waitFor runs it.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                answers.add(msg.what);
            }
        };
        // changeAvatar runs on its own thread, which is joined first. Its answer still needs the
        // looper to run, so the test then waits for it.
        Thread upload = new Thread(() -> MessageService.changeAvatar(handler, photo.getPath()));
        upload.start();
        upload.join();
        Host.waitFor("answer", () -> answers.size() == 1);
        // A what of 0 is treated as success. The current user's photo address must then point at
        // an uploaded photo and differ from the old one.
        assertEquals(0, (int) answers.get(0));
        String after = application.currentUser.photo_medium_rec;
        assertTrue(after.contains("/photo/upload/") && !after.equals(before));

        // the list draws its own user's photo beside our last messages
        ListView list = list();
        // The row index plus the header count gives the adapter position used to build the row's
        // view.
        int viktor = dialogs().indexOf(dialogWith(100004));
        View row = list.getAdapter().getView(viktor + list.getHeaderViewsCount(), null, list);
        ImageView own = row.findViewById(R.id.iv_dialog_item_selfpic);
        // the row loads the photo more than once, so it may hold an equal copy of the cached one
        Host.waitFor("own photo", () -> own.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) own.getDrawable()).getBitmap().sameAs(ImageCache.getInstance().getBitmapFromCache(after)));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aMessageNoScreenShowsIsNotifiedUntilTheListOpens() throws Exception {
        Peer anna = Peer.login("79001000002", "secret2");
        // While the list is in front, a new message updates its row and posts no notification.
        anna.call("messages.send", "uid", "100001", "message", "Are you there?");
        Host.waitFor("shown in the list", () -> dialogWith(100002).body.equals("Are you there?"));
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        // Once the list is paused, the next message must post exactly one notification. Its text
        // is "1" with new_message_1, and tapping it opens MainScreen.
        Host.pause(main);
        anna.call("messages.send", "uid", "100001", "message", "Call me");
        Host.waitFor("notification", () -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("1 " + main.getString(R.string.new_message_1), shadowOf(notification).getContentText());
        assertEquals("com.callevik.vkmessenger.ui.MainScreen",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A message from a third account must change the first notification's text to "2" with
        // new_message_2.
        Peer.login("79001000003", "secret3").call("messages.send", "uid", "100001", "message", "Me too");
        Host.waitFor("two", () -> ("2 " + main.getString(R.string.new_message_2)).equals(String.valueOf(
                shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentText())));

        // Resuming the list must clear the notification.
        Host.resume(main);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void theOpenConversationsPartnerIsNotNotified() throws Exception {
        // The list is paused, but the conversation with 100002 is open. A message from 100002 then
        // reaches the list row without raising a notification.
        Host.pause(main);
        open(100002);
        Peer.login("79001000002", "secret2").call("messages.send", "uid", "100001", "message", "Look here");
        Host.waitFor("delivered", () -> dialogWith(100002).body.equals("Look here"));
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void thePushRegistrationStartedAtTheLoginScreenReachesTheServer() throws Exception {
        // The registration request started at the login screen is read back from the application's
        // started services. It must carry the REGISTER action and a sender extra.
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("c2dm-sender@mail.example", register.getStringExtra("sender"));

        // the push service answers with this device's registration id
        Robolectric.buildIntentService(C2DMReceiver.class,
                new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-42"))
                .create().handleIntent();
        // Running the receiver with a REGISTRATION intent and a registration id must make the
        // server log that id against uid 100001.
        Host.waitFor("registered", () -> api.log().contains("device registered for 100001: device-42"));
    }
}
