/*
 * Robolectric tests of the contacts tab, the people search, profiles and the user picker, run
 * against the api rule with a logged-in account. Each test logs in, waits until UpdateService
 * holds eight friends, then drives the views by clicks and typed text, reads rows through
 * Host.rows and Host.rowView, and checks the Intents that activities start or return. AddressBook
 * serves a fixed address book to the synchronize step once it is registered as the contacts
 * provider. Peer.login checks each outcome on the server side, as the account that made or
 * received a change.
 */
package com.callevik.vkmessenger;

import static com.callevik.vkmessenger.Host.rowView;
import static com.callevik.vkmessenger.Host.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callevik.vkmessenger.service.DataCache;
import com.callevik.vkmessenger.service.UpdateEvent;
import com.callevik.vkmessenger.service.UpdateListener;
import com.callevik.vkmessenger.service.UpdateService;
import com.callevik.vkmessenger.ui.Conversation;
import com.callevik.vkmessenger.ui.PickUser;
import com.callevik.vkmessenger.ui.Profile;
import com.callevik.vkmessenger.ui.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;


@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Rule
    public final Host.StandIn api = new Host.StandIn();

    private Activity main;

    @Before
    public void logIn() throws Exception {
        // Later tests depend on the count of eight, so the friends list must be fully loaded
        // before any tab is opened.
        main = Host.logIn("79001000001", "secret1");
        Host.waitFor("friends", () -> UpdateService.getInstance().getFilteredFriendsList(0, "").size() == 8);
    }

    /** The device's address book: id, name and phones of each contact. */
    public static class AddressBook extends Host.ReadOnlyProvider {
        /**
         * Each row holds an id, a display name and phone numbers. Contact 2 has two numbers and
         * contact 4 has none.
         */
        static final Object[][] CONTACTS = {
                { 1L, "Anna S.", new String[] { "+7 900 100-00-02" } },
                { 2L, "Uncle Kirill", new String[] { "+7 (900) 100-00-10", "+7 495 000-00-00" } },
                { 3L, "Plumber", new String[] { "+7 999 000-11-22" } },
                { 4L, "No phone", new String[0] } };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The contacts URI returns id and name for every row; any other query is treated as
            // the phone lookup for one contact.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME });
                for (Object[] contact : CONTACTS)
                    cursor.addRow(new Object[] { contact[0], contact[1] });
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
            // The contact id is whatever follows the first '=' in the selection, so a selection
            // ending in "= 2" returns both phones of contact 2, and an unknown id returns an empty
            // cursor.
            long id = Long.parseLong(selection.substring(selection.indexOf('=') + 1).trim());
            for (Object[] contact : CONTACTS)
                if ((Long) contact[0] == id)
                    for (String phone : (String[]) contact[2])
                        cursor.addRow(new Object[] { phone });
            return cursor;
        }
    }

    /**
     * Casts each row to VKUser, so this helper only suits lists whose rows are users.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (Object user : rows(list))
            names.add(((VKUser) user).getFullname());
        return names;
    }

    private ListView contactsList() {
        main.findViewById(R.id.rb_main_contacts).performClick();
        ListView list = main.findViewById(R.id.lst_contacts_friends);
        // The click only switches the tab, so the wait covers the list becoming visible and
        // filling with all eight friends.
        Host.waitFor("friends", () -> list.isShown() && rows(list).size() == 8);
        return list;
    }

    /**
     * performItemClick counts header views, so the header count is added to the row index; with
     * one header, row 3 is position 4.
     */
    private static int position(ListView list, int uid) {
        List<VKUser> rows = rows(list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).uid == uid)
                return i + list.getHeaderViewsCount();
        throw new AssertionError("no " + uid);
    }

    @Test
    public void friendsComeTopFirstThenByNameUnderLettersAndFilter() {
        ListView list = contactsList();
        assertEquals(List.of("Anna Smirnova", "Boris Volkov", "Viktor Orlov", "Galina Ivanova", "Dmitry Sokolov",
                "Mikhail Zaitsev", "Nikolai Fedorov", "Olga Belova"), names(list));
        // The first five rows come in an order of their own, without letter headings. The last
        // three are in name order, each showing its first letter.
        for (int i = 0; i < 5; i++)
            assertEquals(View.GONE, rowView(list, i).findViewById(R.id.tv_friend_group).getVisibility());
        for (int i = 5; i < 8; i++) {
            TextView letter = rowView(list, i).findViewById(R.id.tv_friend_group);
            assertEquals(View.VISIBLE, letter.getVisibility());
            assertEquals(((VKUser) rows(list).get(i)).getFirstLetter(), letter.getText().toString());
        }

        // The online button narrows the same list to three rows; switching back to friends
        // restores all eight before the search checks.
        main.findViewById(R.id.rb_contacts_online).performClick();
        assertEquals(List.of("Anna Smirnova", "Viktor Orlov", "Olga Belova"), names(list));
        main.findViewById(R.id.rb_contacts_friends).performClick();

        EditText search = list.findViewById(R.id.et_search_search);
        // Lower-case fragments match inside first names and last names alike.
        search.setText("bor");
        assertEquals(List.of("Boris Volkov"), names(list));
        search.setText("iva");
        assertEquals(List.of("Galina Ivanova"), names(list));
        search.setText("zzz");
        assertEquals(0, rows(list).size());
        // Clearing the field brings back the full list, which position() below searches.
        search.setText("");

        // Tapping a friend opens Conversation with that friend's uid in the UID extra.
        list.performItemClick(null, position(list, 100005), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Conversation.class.getName(), open.getComponent().getClassName());
        assertEquals(100005, open.getIntExtra("UID", 0));
    }

    private ListView synchronize() {
        ListView list = contactsList();
        main.findViewById(R.id.rb_contacts_contacts).performClick();
        // Before a sync the contacts tab shows only the synchronize button. The provider must be
        // registered before the click so the sync reads AddressBook.
        assertTrue(main.findViewById(R.id.btn_synchronize).isShown());
        assertFalse(list.isShown());
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        main.findViewById(R.id.btn_synchronize).performClick();
        return list;
    }

    @Test
    public void syncedContactsShowTheirAccountsFilterAndOpenProfiles() {
        ListView list = synchronize();
        // Three of the four contacts are listed, in name order; the contact without phones is
        // missing.
        Host.waitFor("contacts", () -> list.isShown() && rows(list).size() == 3);
        assertEquals(List.of("Anna S.", "Plumber", "Uncle Kirill"), names(list));
        View anna = rowView(list, 0);
        // A contact matched to an account shows the account's name on a second line, and a contact
        // without one has that line hidden.
        assertEquals("Anna Smirnova", ((TextView) anna.findViewById(R.id.tv_multiedit_user_alt)).getText().toString());
        assertEquals(View.GONE, rowView(list, 1).findViewById(R.id.tv_multiedit_user_alt).getVisibility());
        // The third row is matched to uid 100010 by a number written with brackets and spaces.
        assertEquals(100010, ((VKUser) rows(list).get(2)).uid);
        assertEquals(3, DataCache.getInstance().getLocalContacts().size());
        EditText search = list.findViewById(R.id.et_search_search);
        search.setText("plu");
        assertEquals(List.of("Plumber"), names(list));
        // passes over Plumber, who has no account, and finds Anna S. by her account's last name
        search.setText("smirn");
        assertEquals(List.of("Anna S."), names(list));
        search.setText("");
        assertEquals(3, rows(list).size());

        // Position headers+2 is the third row, the contact with two phones. Its Profile opens in
        // local mode with both numbers in their original order.
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("LOCAL", false));
        assertArrayEquals(new String[] { "+7 (900) 100-00-10", "+7 495 000-00-00" }, profile.getStringArrayExtra("PHONES"));

        // The invite button starts an SMS composer with the invite text in sms_body.
        list.findViewById(R.id.btn_invite_friend).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(main.getString(R.string.invate_message), sms.getStringExtra("sms_body"));
    }

    @Test
    public void aFailedSyncSaysSoAndShowsThePanelAgain() {
        // Pausing the api rule before the sync makes it fail. The error toast then appears, the
        // synchronize button returns and the list stays hidden.
        api.pause();
        ListView list = synchronize();
        Host.waitFor("error", () -> main.getString(R.string.error_loading_inet).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.findViewById(R.id.btn_synchronize).isShown());
        assertFalse(list.isShown());
    }

    private ListView searchList() {
        main.findViewById(R.id.rb_main_search).performClick();
        ListView list = main.findViewById(R.id.lst_search_users);
        // Waits until UpdateService holds exactly one friend request.
        Host.waitFor("requests", () -> list.isShown() && UpdateService.getInstance().getFriendsRequests().size() == 1);
        // the empty field lists the requests and the suggestions as they are now
        ((EditText) list.findViewById(R.id.et_search_search)).setText("");
        // The three rows are the single request and two suggestions.
        Host.waitFor("requests and suggestions", () -> rows(list).size() == 3);
        return list;
    }

    private static String group(ListView list, int row) {
        TextView group = rowView(list, row).findViewById(R.id.tv_friend_group);
        // Returns the heading text, or null when the row's heading is hidden.
        return group.getVisibility() == View.VISIBLE ? group.getText().toString() : null;
    }

    private Profile openProfile(ListView list, int position) {
        list.performItemClick(null, position, 0);
        // Profile is started for a result, so its intent is taken from the for-result queue and
        // handed to Host.start to get the activity itself.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Host.start(Profile.class, intent);
    }

    private void answerRequest(int button, int action) throws Exception {
        ListView list = searchList();
        assertEquals(List.of("Elena Kuznetsova", "Zhanna Popova", "Igor Lebedev"), names(list));
        // A heading shows only on the first row of its group, so the second suggestion has none.
        assertEquals(main.getString(R.string.requests), group(list, 0));
        assertEquals(main.getString(R.string.possible_friends), group(list, 1));
        assertEquals(null, group(list, 2));

        Profile elena = openProfile(list, list.getHeaderViewsCount());
        assertTrue(elena.getIntent().getBooleanExtra("REQUEST", false));
        elena.findViewById(button).performClick();
        Host.waitFor("answered", elena::isFinishing);
        // The finished profile's result Intent carries the chosen action in ACTION.
        Intent result = shadowOf(elena).getResultIntent();
        assertEquals(action, result.getIntExtra("ACTION", 0));
        // Delivering that result to the main activity removes the answered request from the list
        // right away, leaving two rows.
        shadowOf(main).receiveResult(new Intent(main, Profile.class), Activity.RESULT_OK, result);
        assertEquals(List.of("Zhanna Popova", "Igor Lebedev"), names(list));
    }

    /**
     * Asks the server for the friends of the account the tests log in with and looks for uid among
     * them.
     */
    private static boolean friendOfIvan(int uid) throws Exception {
        for (JsonElement friend : Peer.login("79001000001", "secret1").call("friends.get").getAsJsonArray())
            if (friend.getAsJsonObject().get("uid").getAsInt() == uid)
                return true;
        return false;
    }

    @Test
    public void anAcceptedRequestMakesAFriend() throws Exception {
        answerRequest(R.id.btn_profile_add, Profile.ACTION_ACCEPTED);
        // Accepting makes uid 100007 a friend on the server, and after a refresh the new friend
        // also appears in the friends tab.
        assertTrue(friendOfIvan(100007));
        main.findViewById(R.id.rb_main_contacts).performClick();
        ListView friends = main.findViewById(R.id.lst_contacts_friends);
        Host.waitFor("the friends tab", () -> names(friends).contains("Elena Kuznetsova"));
    }

    @Test
    public void aDeclinedRequestLeavesNoFriend() throws Exception {
        answerRequest(R.id.btn_profile_delete, Profile.ACTION_DECLINED);
        assertFalse(friendOfIvan(100007));
        // Declining also clears the request on the server, so the requests query returns an empty
        // array.
        assertEquals(0, Peer.login("79001000001", "secret1").call("execute", "code",
                "var uids=API.friends.getRequests({\"offset\":0});").getAsJsonArray().size());
    }

    @Test
    public void peopleSearchPagesByFiftyAndAFoundUserCanBeAsked() throws Exception {
        ListView list = searchList();
        EditText field = list.findViewById(R.id.et_search_search);
        View progress = ((View) list.getParent()).findViewById(R.id.big_progress);
        // the page for "semenov" is in before the text changes, and handled after: it is dropped
        field.setText("semenov");
        // The sleeps put the text change between the first request going out and its page being
        // handled, so the list must end empty, which is the result for "zzzz".
        Thread.sleep(2500);
        field.setText("zzzz");
        Thread.sleep(1500);
        Host.waitFor("zzzz searched", () -> !progress.isShown());
        assertEquals(0, rows(list).size());

        // keys typed quickly are searched once, when the text rests
        field.setText("semeno");
        field.getText().append("v");
        // One search for the completed word returns a first page of 50.
        Host.waitFor("first page", () -> rows(list).size() == 50);
        Thread.sleep(1500);
        // Waiting past the pause and idling checks that no second search for the same text added
        // rows.
        Host.idle();
        assertEquals(50, rows(list).size());
        // Scrolling to the last row loads the next page, 5 more rows for 55 in all.
        list.setSelection(list.getCount() - 1);
        Host.waitFor("second page", () -> rows(list).size() == 55);

        Profile found = openProfile(list, list.getHeaderViewsCount());
        assertEquals(((VKUser) rows(list).get(0)).getFullname(),
                ((TextView) found.findViewById(R.id.tv_header_text)).getText().toString());
        found.findViewById(R.id.btn_profile_add).performClick();
        Host.waitFor("asked", found::isFinishing);
        assertEquals(Profile.ACTION_REQUESTED, shadowOf(found).getResultIntent().getIntExtra("ACTION", 0));
        int uid = ((VKUser) rows(list).get(0)).uid;
        // The found user's login is built from the uid: "790010" plus uid minus 100000,
        // zero-padded to five digits, and the secret carries the same number. So uid 100042 logs
        // in as 79001000042 with secret42. By the same scheme, 100001 is the account the tests log
        // in with.
        JsonArray requests = Peer.login("790010" + String.format("%05d", uid - 100000), "secret" + (uid - 100000))
                .call("execute", "code", "var uids=API.friends.getRequests({\"offset\":0});").getAsJsonArray();
        assertEquals(100001, requests.get(0).getAsJsonObject().get("uid").getAsInt());
    }

    @Test
    public void aFriendDeletedFromTheProfileLeavesTheFriends() throws Exception {
        ListView list = synchronize();
        Host.waitFor("contacts", () -> rows(list).size() == 3);
        Profile anna = openProfile(list, list.getHeaderViewsCount());
        // The first synced row is contact 1, and its profile shows its single phone.
        assertEquals("+7 900 100-00-02", ((TextView) anna.findViewById(R.id.tv_profile_phones)).getText().toString());
        anna.findViewById(R.id.btn_profile_write).performClick();
        // Write opens a conversation with the contact's matched account, uid 100002.
        assertEquals(100002, shadowOf(anna).getNextStartedActivity().getIntExtra("UID", 0));

        anna.findViewById(R.id.btn_profile_delete).performClick();
        Host.waitFor("deleted", anna::isFinishing);
        Intent result = shadowOf(anna).getResultIntent();
        assertEquals(Profile.ACTION_DELETED, result.getIntExtra("ACTION", 0));
        // The listener is registered before the result is delivered, so the friends-list refresh
        // it waits for cannot be missed.
        CountDownLatch refreshed = new CountDownLatch(1);
        UpdateService.getInstance().addUpdateListener(new UpdateListener() {
            public void onUpdate(ArrayList<UpdateEvent> events) {
            }

            public void onUpdateFriendsList() {
                refreshed.countDown();
            }
        });
        shadowOf(main).receiveResult(new Intent(main, Profile.class), Activity.RESULT_OK, result);
        // Right after the result the row's account line is hidden, and the friend count drops to
        // seven once UpdateService reports the refresh.
        assertEquals(View.GONE, rowView(list, 0).findViewById(R.id.tv_multiedit_user_alt).getVisibility());
        Host.waitFor("friends refreshed", () -> refreshed.getCount() == 0);
        assertEquals(7, UpdateService.getInstance().getFilteredFriendsList(0, "").size());
        Host.idle();
        // The contact itself stays in the synced list, now without an account.
        assertEquals(List.of("Anna S.", "Plumber", "Uncle Kirill"), names(list));
        assertFalse(friendOfIvan(100002));
    }

    @Test
    public void pickUserListsFriendsOnlyAndReturnsTheTappedOne() {
        // PickUser reuses the contacts layout with the contacts tab hidden. Tapping a friend
        // finishes it with RESULT_OK and that friend's uid in UID.
        Activity picker = Host.start(PickUser.class, null);
        assertEquals(View.GONE, picker.findViewById(R.id.rb_contacts_contacts).getVisibility());
        ListView list = picker.findViewById(R.id.lst_contacts_friends);
        list.performItemClick(null, position(list, 100003), 0);
        assertTrue(picker.isFinishing());
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(100003, shadow.getResultIntent().getIntExtra("UID", 0));
    }
}
