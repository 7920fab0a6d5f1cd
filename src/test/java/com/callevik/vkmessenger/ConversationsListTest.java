package com.callevik.vkmessenger;

import static com.callevik.vkmessenger.Host.rowView;
import static com.callevik.vkmessenger.Host.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callevik.vkmessenger.service.DataCache;
import com.callevik.vkmessenger.service.MessageService;
import com.callevik.vkmessenger.ui.Conversation;
import com.callevik.vkmessenger.ui.MainScreen;
import com.callevik.vkmessenger.ui.MessageActivity;
import com.callevik.vkmessenger.ui.PickUser;
import com.callevik.vkmessenger.ui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;


@RunWith(RobolectricTestRunner.class)
public class ConversationsListTest {
    @Rule
    public final Host.StandIn api = new Host.StandIn();

    private static ListView list(Activity main) {
        return main.findViewById(R.id.lst_convlist);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the row count and the single footer together, so a test starts with the page fully
     * shown and the loading row still at the end.
     */
    private static Activity mainWithList(String phone, String password, int rows) {
        Activity main = Host.logIn(phone, password);
        Host.waitFor(rows + " conversations", () -> rows(list(main)).size() == rows && list(main).getFooterViewsCount() == 1);
        return main;
    }

    @Test
    public void listShowsTheNewestConversationsAndPagesToTheServersTotal() {
        Activity main = mainWithList("79001000001", "secret1", 20);
        ListView list = list(main);
        List<VKDialog> rows = rows(list);
        // Rows go newest first, so mid strictly falls down the list.
        for (int i = 1; i < rows.size(); i++)
            assertTrue(rows.get(i - 1).mid > rows.get(i).mid);

        View anna = rowView(list, 0);
        assertEquals("Anna Smirnova", text(anna, R.id.tv_dialog_item_title));
        assertEquals("Here is a photo from yesterday", text(anna, R.id.tv_dialog_item_text));
        assertEquals(rows.get(0).dateString, text(anna, R.id.tv_dialog_item_date));
        // An unread conversation gets dialog_not_read_drawable as its background, while a read
        // one, such as Dmitry's, gets transparent_drawable.
        assertEquals(R.drawable.dialog_not_read_drawable, shadowOf(anna.getBackground()).getCreatedFromResId());

        View chat = rowView(list, 2);
        assertEquals("Weekend trip", text(chat, R.id.tv_dialog_item_title));
        assertEquals(3, rows.get(2).chatUsers.size());
        View dmitry = rowView(list, 3);
        assertEquals("Dmitry Sokolov", text(dmitry, R.id.tv_dialog_item_title));
        // Dmitry's last message shows "1 attachment" as its text.
        assertEquals("1 attachment", text(dmitry, R.id.tv_dialog_item_text));
        assertEquals(R.drawable.transparent_drawable, shadowOf(dmitry.getBackground()).getCreatedFromResId());

        // scrolling to the end asks for the next page; the server's total is 21
        list.setSelection(list.getCount() - 1);
        // The 21st row matches the server's total, so the footer goes.
        Host.waitFor("second page", () -> rows(list).size() == 21 && list.getFooterViewsCount() == 0);

        // a restart shows the list from the cache, with the server out of reach
        api.pause();
        // MainScreen started again with the server paused must still show the first 20 rows, from
        // the cache.
        Activity again = Host.start(MainScreen.class, null);
        Host.waitFor("cached page", () -> rows(list(again)).size() == 20);
        assertEquals("Anna Smirnova", text(rowView(list(again), 0), R.id.tv_dialog_item_title));
    }

    @Test
    public void anAccountWithNoConversationsSaysSo() {
        // This account has no conversations, so the empty label shows and the list has no rows.
        Activity main = Host.logIn("79001000011", "secret11");
        Host.waitFor("empty label", () -> main.findViewById(R.id.tv_convlist_no_messages).isShown());
        assertEquals(0, rows(list(main)).size());
    }

    @Test
    public void aFailedFirstLoadOffersRetryAndRetryLoads() throws Exception {
        Activity login = Host.launch();
        ((EditText) login.findViewById(R.id.et_login_phone)).setText("79001000001");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret1");
        login.findViewById(R.id.btn_login_login).performClick();
        Host.waitFor("login", login::isFinishing);
        api.pause();
        Activity main = Host.follow(login);
        Host.waitFor("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is error_loading, and its positive button retries the load.
        assertEquals(main.getString(R.string.error_loading), shadowOf(retry).getMessage().toString());

        api.listen();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("loaded", () -> rows(list(main)).size() == 20);
    }

    @Test
    public void aTapOpensTheConversationOrTheGroupChat() {
        Activity main = mainWithList("79001000001", "secret1", 20);
        ListView list = list(main);
        // Item positions count the headers, so the first row sits at getHeaderViewsCount().
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent oneToOne = shadowOf(main).getNextStartedActivity();
        assertEquals(Conversation.class.getName(), oneToOne.getComponent().getClassName());
        assertEquals(100002, oneToOne.getIntExtra("UID", 0));

        // Row 2 is the group chat. Its intent carries chat_id, the title, the member ids and the
        // count, and no UID.
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(7, chat.getIntExtra("chat_id", 0));
        assertEquals("Weekend trip", chat.getStringExtra("title"));
        assertEquals("100002,100003,100004", chat.getStringExtra("chat_active"));
        assertEquals(4, chat.getIntExtra("users_count", 0));
        assertFalse(chat.hasExtra("UID"));

        // the loading row at the end opens nothing
        list.performItemClick(null, list.getCount() - 1, 0);
        // The loading row at the end starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void dialogsThatTheServerNoLongerHasLeaveTheCache() throws Exception {
        mainWithList("79001000001", "secret1", 20);
        // A dialog with mid 9999 that only the cache holds.
        VKDialog gone = new VKDialog();
        gone.mid = 9999;
        gone.uid = 100010;
        gone.body = "not on the server";
        ArrayList<VKDialog> fake = new ArrayList<VKDialog>();
        fake.add(gone);
        DataCache.getInstance().upsertDialogs(RuntimeEnvironment.getApplication(), fake);

        ArrayList<VKDialog> toDelete = new ArrayList<VKDialog>();
        List<Message> answers = new ArrayList<Message>();
        // Copies each message with Message.obtain, because the looper recycles the original once
        // handleMessage returns.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(Message.obtain(msg));
            }
        };
        // getDialogs runs on its own thread and posts to the main-looper handler. The join
        // followed by Host.idle lets those posts be delivered before the asserts.
        Thread load = new Thread(() -> MessageService.getDialogs(RuntimeEnvironment.getApplication(), toDelete, handler,
                0, 0, 0, 20, 0));
        load.start();
        load.join();
        Host.idle();
        // Two answers arrive. The first carries the cached rows, still including the fake dialog,
        // and the second carries 21, the server's total, in arg1. The fake then ends up in
        // toDelete and out of the cache.
        assertEquals(2, answers.size());
        assertTrue(((List<?>) answers.get(0).obj).contains(gone));
        assertEquals(21, answers.get(1).arg1);
        assertEquals(1, toDelete.size());
        assertFalse(DataCache.getInstance().getDialogs(RuntimeEnvironment.getApplication(), 0, 0, 30).contains(gone));
    }

    /**
     * The search box is looked up inside the list view's own tree.
     */
    private static void search(Activity main, String text) {
        ((EditText) list(main).findViewById(R.id.et_search_search)).setText(text);
    }

    @Test
    public void searchFindsChatsAndFriendsThenMessagesWhichOpenWithTheirAttachments() {
        Activity main = mainWithList("79001000001", "secret1", 20);
        // Search results show in a separate list, lst_convlist_serach.
        ListView found = main.findViewById(R.id.lst_convlist_serach);

        // "wee" matches one chat by its title, "ann" lists friend 100002 first, and "zzz" matches
        // nothing, which shows as the progress ending with no rows.
        search(main, "wee");
        Host.waitFor("chat found", () -> found.isShown() && rows(found).size() == 1);
        assertEquals("Weekend trip", ((VKDialog) rows(found).get(0)).title);
        search(main, "ann");
        Host.waitFor("friend found", () -> rows(found).size() > 0);
        assertEquals(100002, ((VKDialog) rows(found).get(0)).user.uid);
        search(main, "zzz");
        Host.waitFor("nothing found", () -> !main.findViewById(R.id.big_progress).isShown());
        assertEquals(0, rows(found).size());

        // the header row switches to the messages that hold the text
        search(main, "report");
        // "report" matches no chat or friend, so the header row that offers a message search is
        // clicked, and the matches then fill the main list.
        Host.waitFor("header", () -> rows(found).size() == 0 && !main.findViewById(R.id.big_progress).isShown());
        main.findViewById(R.id.tv_dialog_search_header).performClick();
        ListView list = list(main);
        Host.waitFor("message found", () -> rows(list).size() == 1);
        VKDialog message = (VKDialog) rows(list).get(0);
        assertEquals("Here is the report", message.body);
        // Opening a found message passes its mid under MID, and MessageActivity started with that
        // intent shows the document's title.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(message.mid, open.getIntExtra("MID", 0));
        Activity shown = Host.start(MessageActivity.class, open);
        Host.waitFor("message shown", () -> shown.findViewById(R.id.tv_doc_title) != null);
        assertEquals("report.pdf", text(shown.getWindow().getDecorView(), R.id.tv_doc_title));

        // clearing the text brings the conversations back
        search(main, "");
        assertFalse(found.isShown());
        assertEquals(20, rows(list).size());
    }

    @Test
    public void searchFindsOnTheServerAChatThatTheCacheLacks() {
        Activity main = mainWithList("79001000001", "secret1", 20);
        ArrayList<VKDialog> chat = new ArrayList<VKDialog>();
        chat.add((VKDialog) rows(list(main)).get(2));
        // With the chat deleted from the cache, it can only be found through the server.
        DataCache.getInstance().deleteDialogs(chat);
        ListView found = main.findViewById(R.id.lst_convlist_serach);
        search(main, "trip");
        Host.waitFor("chat found", () -> rows(found).size() == 1);
        assertEquals(7, ((VKDialog) rows(found).get(0)).chat_id);
        assertEquals("Weekend trip", ((VKDialog) rows(found).get(0)).title);
    }

    @Test
    public void aMessageSearchReplyForTextSinceChangedIsDropped() throws Exception {
        Activity main = mainWithList("79001000001", "secret1", 20);
        search(main, "lake");
        main.findViewById(R.id.tv_dialog_search_header).performClick();
        ListView list = list(main);
        Host.waitFor("lake found", () -> rows(list).size() == 1);

        // the reply for "report" is in before the text changes again, and handled after
        search(main, "report");
        // The empty list after "zzz" finishes shows that the "report" results, which hold one
        // message, were never put in the list.
        Thread.sleep(2500);
        search(main, "zzz");
        Thread.sleep(1500);
        Host.waitFor("zzz searched", () -> !main.findViewById(R.id.big_progress).isShown());
        assertEquals(0, rows(list).size());
    }

    @Test
    public void messageSearchFallsBackToTheCacheWhenTheServerFails() throws Exception {
        Activity main = mainWithList("79001000001", "secret1", 20);
        // opening a conversation keeps its history in the cache
        Activity galina = Host.start(Conversation.class, new Intent().putExtra("UID", 100005));
        // A history size above 0 for user 100005 means the cache now holds her messages, the
        // report among them.
        Host.waitFor("history", () -> DataCache.getInstance().getHistorySize(100005, 0) > 0);

        // With the server paused the message search fails, and a message with what 0 carries the
        // matches from the cache.
        api.pause();
        AtomicReference<List<VKDialog>> cached = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0)
                    cached.set((List<VKDialog>) msg.obj);
            }
        };
        Thread search = new Thread(() -> MessageService.searchMessages(main, handler, "report", 0));
        search.start();
        search.join();
        Host.idle();
        assertNotNull(cached.get());
        assertEquals("Here is the report", cached.get().get(0).body);
        assertNotNull(galina);
    }

    @Test
    public void composeOpensTheExistingConversationOrANewOne() {
        Activity main = mainWithList("79001000001", "secret1", 20);
        main.findViewById(R.id.btn_compose).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PickUser.class.getName(), pick.intent.getComponent().getClassName());

        // PickUser is started with the intent the main screen sent, and it lists 8 friends.
        Activity picker = Host.start(PickUser.class, pick.intent);
        ListView friends = picker.findViewById(R.id.lst_contacts_friends);
        Host.waitFor("friends", () -> rows(friends).size() == 8);
        // Finds the row for uid 100013, who has no conversation, so picking her opens a new one
        // without chat_id.
        int olga = -1;
        for (int i = 0; i < rows(friends).size(); i++)
            if (((VKUser) rows(friends).get(i)).uid == 100013)
                olga = i;
        friends.performItemClick(null, olga + friends.getHeaderViewsCount(), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent fresh = shadowOf(main).getNextStartedActivity();
        assertEquals(Conversation.class.getName(), fresh.getComponent().getClassName());
        assertEquals(100013, fresh.getIntExtra("UID", 0));
        assertFalse(fresh.hasExtra("chat_id"));

        main.findViewById(R.id.btn_compose).performClick();
        pick = shadowOf(main).getNextStartedActivityForResult();
        // Anna already has a conversation, so the intent carries a chat_id extra as well as her
        // UID.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("UID", 100002));
        Intent existing = shadowOf(main).getNextStartedActivity();
        assertEquals(100002, existing.getIntExtra("UID", 0));
        assertTrue(existing.hasExtra("chat_id"));
    }
}
