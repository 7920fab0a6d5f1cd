/*
 * Drives the group chat with chat_id 7 through the conversation and member-editing screens under
 * Robolectric, against the local API server that the api rule starts and stops around each test.
 * Each test logs in through the launcher, opens the chat from an intent carrying its title, member
 * ids and member count, and then runs the main looper with Host.waitFor until server replies reach
 * the views. Helpers read state back from the UI: message views are tagged with a VKMessage, and
 * list rows hold VKUser items. A member's tag is expected to be 1 while an add or remove is
 * pending and 0 once it has settled. Renames, additions and removals are cross-checked by calling
 * the server as another account through Peer.
 */
package com.callevik.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callevik.vkmessenger.service.DataCache;
import com.callevik.vkmessenger.ui.Conversation;
import com.callevik.vkmessenger.ui.ConversationMultiEdit;
import com.callevik.vkmessenger.ui.PickUser;
import com.callevik.vkmessenger.ui.R;
import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    /**
     * JUnit runs this rule around every test: the server is started first, and afterwards every
     * activity started through Host is closed before the server stops.
     */
    @Rule
    public final Host.StandIn api = new Host.StandIn();

    /**
     * chat_id selects a group chat instead of a single user. chat_active lists three member ids
     * while users_count is 4, and the tests expect the header button to show that 4.
     */
    private static Conversation openChat() {
        return Host.start(Conversation.class, new Intent().putExtra("chat_id", 7).putExtra("title", "Weekend trip")
                .putExtra("chat_active", "100002,100003,100004").putExtra("users_count", 4));
    }

    /**
     * Keeps only children of the content layout whose tag is a VKMessage with out == 0, which are
     * the messages from others. Children without such a tag are skipped.
     */
    private static List<View> incoming(Activity conversation) {
        LinearLayout content = conversation.findViewById(R.id.layout_conversation_content);
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i).getTag() instanceof VKMessage && ((VKMessage) content.getChildAt(i).getTag()).out == 0)
                views.add(content.getChildAt(i));
        return views;
    }

    /**
     * True only when the photo view holds a drawable that Robolectric records as made from the
     * contact_nophoto resource. A bitmap loaded from a sender's photo has no such resource id, so
     * it reads false.
     */
    private static boolean hasPlaceholder(View message) {
        ImageView photo = message.findViewById(R.id.iv_convitem_photo);
        return photo.getDrawable() != null
                && shadowOf(photo.getDrawable()).getCreatedFromResId() == R.drawable.contact_nophoto;
    }

    /**
     * A sender's photo counts as shown only when the view is visible, holds a drawable, and that
     * drawable is not the placeholder. A hidden or empty view fails.
     */
    private static boolean hasSendersPhoto(View message) {
        ImageView photo = message.findViewById(R.id.iv_convitem_photo);
        return photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null && !hasPlaceholder(message);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aGroupChatShowsItsMembersCountAndEachSendersPhoto() {
        Host.logIn("79001000001", "secret1");
        Conversation chat = openChat();
        // The count is read only once the edit button is shown, so the assertion below does not
        // run before the button has its text.
        Host.waitFor("history", () -> incoming(chat).size() > 0 && chat.findViewById(R.id.btn_conversation_edit).isShown());
        // The edit button's text is the member count, here the users_count of 4 from the intent.
        assertEquals("4", text(chat, R.id.btn_conversation_edit));
        // The loop returns false at the first incoming message still lacking a photo, so the wait
        // ends only when every one of them has its sender's photo.
        Host.waitFor("photos", () -> {
            for (View message : incoming(chat))
                if (!hasSendersPhoto(message))
                    return false;
            return true;
        });
    }

    @Test
    public void theCacheHandsEveryMemberOfChatActiveToTheMessagesWithoutTheServer() {
        Host.logIn("79001000001", "secret1");
        Conversation first = openChat();
        Host.waitFor("history", () -> incoming(first).size() > 0);
        // Closing the first conversation leaves the cache holding the users that its history
        // loaded.
        Host.closeAll();
        // an id whose end is a cached one is still left for the server
        HashMap<Integer, VKUser> cached = new HashMap<Integer, VKUser>();
        // With 100002 cached, only "1100002" is returned as the ids still to fetch, and the
        // trailing comma adds no empty entry. The cached user is put into the map under its uid.
        assertEquals("1100002", DataCache.getInstance().getUsers("1100002,100002,", cached));
        assertTrue(cached.containsKey(100002));

        // After the server is paused, every incoming message must still show a photo that is not
        // the placeholder. This is what ties the senders to the cache.
        api.pause();
        Conversation again = openChat();
        Host.waitFor("cached history", () -> incoming(again).size() > 0);
        for (View message : incoming(again))
            assertFalse(hasPlaceholder(message));
    }

    /**
     * The member-count button must start ConversationMultiEdit for a result. Robolectric only
     * records that start, so the screen is built here from the recorded intent.
     */
    private static ConversationMultiEdit openEdit(Conversation chat) {
        Host.waitFor("members", () -> chat.findViewById(R.id.btn_conversation_edit).isShown());
        chat.findViewById(R.id.btn_conversation_edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ConversationMultiEdit.class.getName(), edit.intent.getComponent().getClassName());
        return Host.start(ConversationMultiEdit.class, edit.intent);
    }

    /**
     * Reads positions 0 up to the footer views as VKUser items; header views are not skipped here.
     */
    private static List<VKUser> members(ConversationMultiEdit edit) {
        ListView list = edit.findViewById(R.id.lst_multiedit);
        List<VKUser> users = new ArrayList<VKUser>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
            users.add((VKUser) list.getItemAtPosition(i));
        return users;
    }

    /**
     * Asks for one message of chat 7 as the given peer. Element 0 of the returned array is
     * skipped, and the title is read from element 1.
     */
    private static String chatTitle(Peer peer) throws Exception {
        JsonArray history = peer.call("messages.getHistory", "chat_id", "7", "offset", "0", "count", "1").getAsJsonArray();
        return history.get(1).getAsJsonObject().get("title").getAsString();
    }

    @Test
    public void aRenameGoesBackToTheHeaderAndARefusedOneRestoresTheName() throws Exception {
        Host.logIn("79001000001", "secret1");
        Conversation chat = openChat();
        ConversationMultiEdit edit = openEdit(chat);
        // With 4 members the header pairs the number with the multi_size_2 string. Later tests
        // expect multi_size_5 with 5 members and multi_size_2 again with 3.
        assertEquals("4 " + edit.getString(R.string.multi_size_2), text(edit, R.id.tv_header_text));
        EditText name = edit.findViewById(R.id.et_multiedit_name);

        // An empty name is refused. The test waits for the error toast and then expects the field
        // to hold the previous title again.
        name.setText("");
        edit.findViewById(R.id.btn_multiedit_change_name).performClick();
        Host.waitFor("refused", () -> edit.getString(R.string.error_change_chat_name).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Weekend trip", name.getText().toString());

        name.setText("Lake weekend");
        edit.findViewById(R.id.btn_multiedit_change_name).performClick();
        // The latest dialog closing marks the rename as finished. The new title is then confirmed
        // from another account's view of the chat.
        Host.waitFor("renamed", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Lake weekend", chatTitle(Peer.login("79001000002", "secret2")));
        // Leaving the editor must set RESULT_OK. Its result intent is handed to the conversation
        // by hand, since Robolectric does not deliver it, and the header must then show the new
        // title.
        edit.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(chat).receiveResult(new Intent(chat, ConversationMultiEdit.class), Activity.RESULT_OK,
                shadowOf(edit).getResultIntent());
        assertEquals("Lake weekend", text(chat, R.id.tv_header_text));
    }

    /**
     * The add button must start PickUser for a result. The UID extra is then fed straight back to
     * the editor as if the picker had finished.
     */
    private static void pick(ConversationMultiEdit edit, int uid) {
        edit.findViewById(R.id.btn_multiedit_add_user).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(PickUser.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("UID", uid));
    }

    /**
     * Returns the listed member with this uid, or null once that member has left the list.
     */
    private static VKUser member(ConversationMultiEdit edit, int uid) {
        for (VKUser user : members(edit))
            if (user.uid == uid)
                return user;
        return null;
    }

    @Test
    public void anAddedFriendBecomesAMemberWhileRepeatsAndRefusalsDoNot() throws Exception {
        Host.logIn("79001000001", "secret1");
        ConversationMultiEdit edit = openEdit(openChat());

        pick(edit, 100005);
        // Right after the pick the new member is already listed with tag 1. It turns to tag 0 once
        // the server accepts, giving 5 members.
        assertEquals(1, member(edit, 100005).tag);
        Host.waitFor("added", () -> member(edit, 100005).tag == 0);
        assertEquals("5 " + edit.getString(R.string.multi_size_5), text(edit, R.id.tv_header_text));

        // 100003 is already in chat_active. The refusal toast is checked at once, without waiting,
        // and the list keeps 5 members.
        pick(edit, 100003);
        assertEquals(edit.getString(R.string.error_add_chat_user_repeat), ShadowToast.getTextOfLatestToast());
        assertEquals(5, members(edit).size());

        // not a friend: the server refuses
        pick(edit, 100007);
        // The refused user must end up absent from the list, with the error toast shown and the
        // member count still 5.
        Host.waitFor("refused", () -> member(edit, 100007) == null);
        assertEquals(edit.getString(R.string.error_add_chat_user), ShadowToast.getTextOfLatestToast());
        assertEquals(5, members(edit).size());
        // The server's member list, read by the newly added member, also holds 5, so the refused
        // add changed nothing there.
        JsonArray users = Peer.login("79001000005", "secret5").call("messages.getChatUsers", "chat_id", "7").getAsJsonArray();
        assertEquals(5, users.size());
    }

    /**
     * Builds the row for the member's position from the adapter and clicks its delete button. The
     * member must turn pending (tag 1), and a second view built for the same position must show
     * the delete progress bar.
     */
    private static void removeRow(ConversationMultiEdit edit, int uid) {
        ListView list = edit.findViewById(R.id.lst_multiedit);
        int position = members(edit).indexOf(member(edit, uid));
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.btn_multiedit_delete).performClick();
        assertEquals(1, member(edit, uid).tag);
        View again = list.getAdapter().getView(position, null, list);
        assertTrue(again.findViewById(R.id.pb_multiedit_delete).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theAdminRemovesAMember() throws Exception {
        Host.logIn("79001000001", "secret1");
        ConversationMultiEdit edit = openEdit(openChat());
        // The logged-in account removes 100004. The row goes only after the server agrees, leaving
        // 3 members both in the header and on the server.
        removeRow(edit, 100004);
        Host.waitFor("removed", () -> member(edit, 100004) == null);
        assertEquals("3 " + edit.getString(R.string.multi_size_2), text(edit, R.id.tv_header_text));
        JsonArray users = Peer.login("79001000002", "secret2").call("messages.getChatUsers", "chat_id", "7").getAsJsonArray();
        assertEquals(3, users.size());
    }

    @Test
    public void aRefusedRemovalRestoresTheRow() {
        // Logs in as the account with uid 100002, so 100001 appears in chat_active instead.
        // Removing 100003 is then refused by the server.
        Host.logIn("79001000002", "secret2");
        ConversationMultiEdit edit = openEdit(Host.start(Conversation.class, new Intent().putExtra("chat_id", 7)
                .putExtra("title", "Weekend trip").putExtra("chat_active", "100001,100003,100004").putExtra("users_count", 4)));
        removeRow(edit, 100003);
        Host.waitFor("refused", () -> edit.getString(R.string.error_delete_chat_user).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the row is back to tag 0, all 4 members are still listed, and the
        // editor stays open.
        assertEquals(0, member(edit, 100003).tag);
        assertEquals(4, members(edit).size());
        assertFalse(edit.isFinishing());
    }
}
