package com.callevik.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callevik.vkmessenger.service.DataCache;
import com.callevik.vkmessenger.ui.AudioManager;
import com.callevik.vkmessenger.ui.Conversation;
import com.callevik.vkmessenger.ui.Map;
import com.callevik.vkmessenger.ui.PickUser;
import com.callevik.vkmessenger.ui.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;


/**
 * The Robolectric runner supplies the shadows the tests inspect afterwards: started activities,
 * alert dialogs, toasts, the media player and notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    /**
     * The tests call pause() before steps that must fail to reach the server and listen() before
     * the retry that must succeed.
     */
    @Rule
    public final Host.StandIn api = new Host.StandIn();

    /**
     * Runs before every test, so each conversation opens with a session already in place for the
     * first test account.
     */
    @Before
    public void logIn() {
        Host.logIn("79001000001", "secret1");
    }

    /**
     * The only extra is the partner's user id under UID; the group-chat extras are absent.
     */
    private static Conversation open(int uid) {
        return Host.start(Conversation.class, new Intent().putExtra("UID", uid));
    }

    /**
     * Passes the same extras the conversation list test expects for this chat: the title, the
     * member ids as one comma-separated string, and a users_count of 4.
     */
    private static Conversation openChat() {
        return Host.start(Conversation.class, new Intent().putExtra("chat_id", 7).putExtra("title", "Weekend trip")
                .putExtra("chat_active", "100002,100003,100004").putExtra("users_count", 4));
    }

    /** The message views from top to bottom. */
    private static List<View> messages(Activity conversation) {
        // Only children tagged with a VKMessage are kept, so other children of the content layout
        // are skipped. The order is the layout's child order, top first.
        LinearLayout content = conversation.findViewById(R.id.layout_conversation_content);
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i).getTag() instanceof VKMessage)
                views.add(content.getChildAt(i));
        return views;
    }

    /**
     * Only valid for views taken from messages(); on any other tag the cast throws.
     */
    private static VKMessage message(View view) {
        return (VKMessage) view.getTag();
    }

    /**
     * Returns the first row whose body equals the text, or null. Tests use it both to wait for a
     * message to appear and to check that it has gone.
     */
    private static View withBody(Activity conversation, String body) {
        for (View view : messages(conversation))
            if (body.equals(message(view).body))
                return view;
        return null;
    }

    /**
     * Depth-first search that checks the root before its children and returns the first view whose
     * tag is an instance of tagType, or null when none matches.
     */
    private static View find(View root, Class<?> tagType) {
        if (tagType.isInstance(root.getTag()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), tagType);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Searches only below the row's content layout, so the first VKAttachment-tagged view there is
     * the one clicked.
     */
    private static View attachment(View message) {
        return find(message.findViewById(R.id.layout_covitem_content), VKAttachment.class);
    }

    /**
     * Throws if the id is absent from root or does not name a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void historyShowsTheNewestPageOldestFirstAndLoadsMoreAbove() {
        Conversation chat = openChat();
        // A first page is 20 messages, and the chat's newest text is the last row on screen.
        Host.waitFor("first page", () -> messages(chat).size() == 20);
        List<View> views = messages(chat);
        // Mids strictly rise from top to bottom, so the oldest message on the page comes first.
        for (int i = 1; i < views.size(); i++)
            assertTrue(message(views.get(i - 1)).mid < message(views.get(i)).mid);
        assertEquals("Do not forget the map", message(views.get(19)).body);

        // The load button shows only while older messages remain. One click brings the single
        // message left, and it goes above all the others.
        View load = chat.findViewById(R.id.btn_conversation_load);
        Host.waitFor("load more", load::isShown);
        load.performClick();
        Host.waitFor("second page", () -> messages(chat).size() == 21);
        assertEquals("Who is coming on Saturday?", message(messages(chat).get(0)).body);
        // Once the full history is on screen, the whole load area hides.
        assertFalse(chat.findViewById(R.id.layout_conversation_load).isShown());
    }

    @Test
    public void unreadIncomingMessagesAreMarkedReadOnTheServerAndInTheCache() throws Exception {
        Conversation anna = open(100002);
        Host.waitFor("history", () -> withBody(anna, "Here is a photo from yesterday") != null);
        int mid = message(withBody(anna, "Here is a photo from yesterday")).mid;
        // The cached copy, looked up by mid, must switch to read_state 1 just from the
        // conversation being opened.
        Host.waitFor("read in cache", () -> DataCache.getInstance().getById(mid) != null
                && DataCache.getInstance().getById(mid).read_state == 1);
        // Asks as Anna, the sender, so the check reads the server's stored state. The message sits
        // at index 1 of the reply array.
        JsonArray onServer = Peer.login("79001000002", "secret2").call("messages.getById", "mid", "" + mid).getAsJsonArray();
        assertEquals(1, onServer.get(1).getAsJsonObject().get("read_state").getAsInt());
    }

    @Test
    public void aForwardedMessageShowsItsAuthorAndText() {
        Conversation boris = open(100003);
        Host.waitFor("history", () -> withBody(boris, "Look who wrote to me") != null);
        View forwarded = withBody(boris, "Look who wrote to me");
        // The forwarded block names the original author, Anna, even though the message came from
        // Boris.
        assertEquals("Anna Smirnova", text(forwarded, R.id.tv_fwd_title));
        assertEquals("Me!", text(forwarded, R.id.tv_fwd_body));
    }

    @Test
    public void anEmptyConversationSaysSo() {
        Conversation olga = open(100013);
        // The no-messages label showing is the sign that loading ended with nothing.
        Host.waitFor("empty label", () -> olga.findViewById(R.id.tv_conversation_no_messages).isShown());
        assertEquals(0, messages(olga).size());
    }

    @Test
    public void thePartnersStatusShowsOnlineOrWhenSheOrHeWasOnline() {
        Conversation anna = open(100002);
        TextView header = anna.findViewById(R.id.tv_header_text);
        // An online partner is marked by a drawable at index 2 of the header's compound drawables,
        // the right end. Her status line stays empty.
        Host.waitFor("online mark", () -> header.getCompoundDrawables()[2] != null);
        assertEquals("", text(anna.getWindow().getDecorView(), R.id.tv_conversation_status));

        // Offline partners get a "was online" prefix chosen by gender, then a space and the time.
        // Galina gets the female string and Boris the male one.
        Conversation galina = open(100005);
        Host.waitFor("status", () -> text(galina.getWindow().getDecorView(), R.id.tv_conversation_status).length() > 0);
        assertTrue(text(galina.getWindow().getDecorView(), R.id.tv_conversation_status)
                .startsWith(galina.getString(R.string.was_online_female) + " "));
        Conversation boris = open(100003);
        Host.waitFor("status", () -> text(boris.getWindow().getDecorView(), R.id.tv_conversation_status).length() > 0);
        assertTrue(text(boris.getWindow().getDecorView(), R.id.tv_conversation_status)
                .startsWith(boris.getString(R.string.was_online_male) + " "));
    }

    /**
     * Counts updates in a long-poll reply whose first element is code 61, the code the send test
     * counts as typing notices.
     */
    private static int typingEvents(JsonObject poll) {
        int count = 0;
        for (int i = 0; i < poll.getAsJsonArray("updates").size(); i++)
            if (poll.getAsJsonArray("updates").get(i).getAsJsonArray().get(0).getAsInt() == 61)
                count++;
        return count;
    }

    @Test
    public void sentTextAppearsWhenTheUpdateStreamBringsItBack() throws Exception {
        Peer anna = Peer.login("79001000002", "secret2");
        // Takes Anna's poll position before anything happens, so poll(ts) later returns only the
        // updates this test caused.
        long ts = anna.poll(0).get("ts").getAsLong();
        Conversation conversation = open(100002);
        // a history that came after the send would hold the message already, with no sent mark
        Host.waitFor("history", () -> messages(conversation).size() == 3);
        Button send = conversation.findViewById(R.id.btn_conversation_send);
        EditText text = conversation.findViewById(R.id.et_conversation_text);
        // Send stays disabled while the text field is empty.
        assertFalse(send.isEnabled());
        // Two quick edits, the second within the typing window of the first, must produce only one
        // typing notice.
        text.setText("Hello");
        text.setText("Hello Anna");
        assertTrue(send.isEnabled());

        // The field clears and the button disables at once on click, before any server answer.
        send.performClick();
        assertEquals("", text.getText().toString());
        assertFalse(send.isEnabled());
        // The row appears only once the update stream brings the message back, and only that path
        // gives it the visible sent mark.
        Host.waitFor("sent message", () -> withBody(conversation, "Hello Anna") != null);
        View sent = withBody(conversation, "Hello Anna");
        assertEquals(View.VISIBLE, sent.findViewById(R.id.iv_convitem_sent).getVisibility());
        // the cached copy is the same message, in a hash set too
        assertEquals(1, new HashSet<VKMessage>(List.of(message(sent), DataCache.getInstance().getById(message(sent).mid))).size());
        // two edits within 7 s told Anna once that we were typing
        assertEquals(1, typingEvents(anna.poll(ts)));
    }

    @Test
    public void aSendThatFailsOffersRetryWhichSendsIt() throws Exception {
        Conversation conversation = open(100002);
        Host.waitFor("history", () -> messages(conversation).size() == 3);
        api.pause();
        ((EditText) conversation.findViewById(R.id.et_conversation_text)).setText("Are you there?");
        conversation.findViewById(R.id.btn_conversation_send).performClick();
        Host.waitFor("retry dialog", () -> conversation.getString(R.string.send_message_error).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();

        // Back online, the dialog's positive button resends the same text, which then shows as a
        // row.
        api.listen();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("sent message", () -> withBody(conversation, "Are you there?") != null);
    }

    /**
     * The media store's part: a picked content Uri whose DATA column names the picked file, and a
     * scanned file that keeps its own Uri.
     */
    public static class Gallery extends Host.ReadOnlyProvider {
        /**
         * Static so the test can set the file path that query reports before the provider is
         * registered.
         */
        static String path;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Answers any method with a file Uri built from the path argument, which shadows the
            // static field, placed under EXTRA_STREAM.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row whose DATA column is the static path, so any content Uri
            // under this provider resolves to that file.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a PNG image.
            return "image/png";
        }
    }

    /**
     * Writes a 40x30 PNG at quality 100, creating the parent directories first, so the app finds a
     * real image file at the path.
     */
    private static void writePhoto(String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The row of outgoing attachments waiting to be sent.
     */
    private static ViewGroup strip(Activity conversation) {
        return conversation.findViewById(R.id.layout_out_attaches);
    }

    @Test
    public void photosFromCameraAndGalleryAndAPickedPointAreSentAndReceived() throws Exception {
        Conversation conversation = open(100002);
        Host.waitFor("history", () -> messages(conversation).size() == 3);
        // Opens the attach menu whose camera, gallery and location buttons are clicked below.
        conversation.findViewById(R.id.btn_conversation_attach).performClick();

        // camera: the camera app writes the photo where the app asked
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // The camera intent carries the output Uri where the photo must appear. The test writes a
        // PNG there and returns RESULT_OK with an empty intent, as a camera app would.
        conversation.findViewById(R.id.btn_attach_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(output.getPath());
        shadowOf(conversation).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // After one photo the strip holds 4 children. The steps below are checked by how they
        // change this count: the gallery photo adds one (5), the picked point replaces its
        // placeholder (still 5), and removing the gallery photo takes one away (4).
        assertEquals(4, strip(conversation).getChildCount());

        // gallery: a content Uri resolved to its file
        Gallery.path = RuntimeEnvironment.getApplication().getCacheDir() + "/picked.png";
        writePhoto(Gallery.path);
        // Registered under the authority of the Uri returned next, so resolving that Uri reaches
        // Gallery.query and its DATA column.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        conversation.findViewById(R.id.btn_attach_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(conversation).getNextStartedActivityForResult();
        shadowOf(conversation).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        assertEquals(5, strip(conversation).getChildCount());

        // the location picked on the map takes the place of the location placeholder
        conversation.findViewById(R.id.btn_attach_location).performClick();
        ShadowActivity.IntentForResult map = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(Map.class.getName(), map.intent.getComponent().getClassName());
        assertTrue(map.intent.getBooleanExtra("PICK", false));
        // The map result returns the coordinates as doubles under LAT and LNG.
        shadowOf(conversation).receiveResult(map.intent, Activity.RESULT_OK,
                new Intent().putExtra("LAT", 56.84).putExtra("LNG", 60.61));
        assertEquals(5, strip(conversation).getChildCount());

        // the gallery photo is taken back before sending
        View galleryItem = strip(conversation).getChildAt(1);
        galleryItem.findViewById(R.id.btn_attachesgal_remove).performClick();
        Host.waitFor("removed", () -> strip(conversation).getChildCount() == 4);

        conversation.findViewById(R.id.btn_conversation_send).performClick();
        // The sent message is the fourth row, after the three messages of the history.
        Host.waitFor("sent message", () -> messages(conversation).size() == 4);
        VKMessage sent = message(messages(conversation).get(3));
        assertEquals("photo", sent.attachments[0].type);
        // The geo coordinates are the two picked values joined by a single space.
        assertEquals("56.84 60.61", sent.geo.coordinates);

        // Anna's history with uid 100001, count 1 from offset 0, is the newest message. It carries
        // exactly one photo because the removed gallery photo was not sent.
        JsonArray history = Peer.login("79001000002", "secret2").call("messages.getHistory", "uid", "100001",
                "offset", "0", "count", "1").getAsJsonArray();
        JsonObject received = history.get(1).getAsJsonObject();
        assertEquals(1, received.getAsJsonArray("attachments").size());
        assertEquals("photo", received.getAsJsonArray("attachments").get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("56.84 60.61", received.getAsJsonObject("geo").get("coordinates").getAsString());

        // a photo attached after the send shows in the strip again
        conversation.findViewById(R.id.btn_conversation_attach).performClick();
        conversation.findViewById(R.id.btn_attach_camera).performClick();
        ShadowActivity.IntentForResult again = shadowOf(conversation).getNextStartedActivityForResult();
        writePhoto(((Uri) again.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(conversation).receiveResult(again.intent, Activity.RESULT_OK, new Intent());
        // After a send, attaching a new photo must make the strip visible again.
        assertTrue(strip(conversation).isShown());
    }

    @Test
    public void attachmentsOpenTheirViewers() {
        Conversation anna = open(100002);
        Host.waitFor("photo", () -> withBody(anna, "Here is a photo from yesterday") != null);
        attachment(withBody(anna, "Here is a photo from yesterday")).performClick();
        // A photo opens as ACTION_VIEW of its image URL.
        Intent photo = shadowOf(anna).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, photo.getAction());
        assertTrue(photo.getData().toString().endsWith("/photo/p301.png"));

        Conversation galina = open(100005);
        Host.waitFor("doc", () -> withBody(galina, "Here is the report") != null);
        attachment(withBody(galina, "Here is the report")).performClick();
        // A document opens its file URL.
        assertTrue(shadowOf(galina).getNextStartedActivity().getData().toString().endsWith("/files/report.pdf"));

        Conversation chat = openChat();
        Host.waitFor("video", () -> withBody(chat, "Here is the lake") != null);
        attachment(withBody(chat, "Here is the lake")).performClick();
        // The video viewer does not start at once, so the test waits for a started activity before
        // checking that it opens the 240 file.
        Host.waitFor("video url", () -> shadowOf(chat).peekNextStartedActivity() != null);
        assertTrue(shadowOf(chat).getNextStartedActivity().getData().toString().endsWith("/files/lake_240.mp4"));

        // The geo point is found by its VKGeo tag and opens Map with its coordinates as LAT and
        // LNG doubles.
        find(withBody(chat, "The camp site"), VKGeo.class).performClick();
        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        assertEquals(56.8391, map.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(60.6082, map.getDoubleExtra("LNG", 0), 1e-9);
    }

    @Test
    public void anAudioPlaysAndPausesWithItsNotification() {
        Conversation dmitry = open(100006);
        Host.waitFor("audio", () -> messages(dmitry).size() == 1);
        View audio = messages(dmitry).get(0);
        assertEquals("The Quiet", text(audio, R.id.tv_audio_artist));
        VKAudio track = message(audio).attachments[0].audio;
        // ShadowMediaPlayer keys the exception and the media info below by this DataSource, so
        // both must be built from the same track URL.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(track.url));
        NotificationManager notifications = (NotificationManager) dmitry.getSystemService(Context.NOTIFICATION_SERVICE);
        Button play = audio.findViewById(R.id.btn_audio_play);

        // a track the player refuses is prepared again on the next tap
        ShadowMediaPlayer.addException(source, new IllegalStateException("refused"));
        // This tap hits the refused source. The later taps show the track is prepared again rather
        // than left in a failed state.
        play.performClick();

        // the media framework's part: now it knows the track, ready after 500 ms; a pause before
        // that holds
        ShadowMediaPlayer.resetStaticState();
        // The reset clears the refusal. The track then lasts 184000 ms and takes 500 ms to
        // prepare.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(184000, 500));
        // Play and then pause, both before preparation ends. Idling 600 ms runs past the 500 ms,
        // and because the pause holds, nothing plays and no notification is posted.
        play.performClick();
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertFalse(AudioManager.getInstance(dmitry).isPlaying());

        // A third tap plays. One notification appears whose title is "The Quiet", the text shown
        // in the artist field.
        play.performClick();
        Host.waitFor("playing", () -> shadowOf((NotificationManager) dmitry.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size() == 1);
        // The play button's tag holds the state as a number: 1 while playing, 0 after a pause.
        assertEquals(1, Integer.parseInt(play.getTag().toString()));
        assertTrue(AudioManager.getInstance(dmitry).isPlaying());
        assertEquals("The Quiet", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        // Pausing removes the notification as well.
        play.performClick();
        assertEquals(0, Integer.parseInt(play.getTag().toString()));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void selectedMessagesAreForwardedOrDeleted() throws Exception {
        Conversation anna = open(100002);
        Host.waitFor("history", () -> messages(anna).size() == 3);
        View first = withBody(anna, "Are we still meeting?");
        View second = withBody(anna, "Of course");
        // Tapping rows selects them. The actions bar appears, and the forward button's label ends
        // with the count, here 2.
        first.performClick();
        second.performClick();
        assertTrue(anna.findViewById(R.id.layout_conversation_actions).isShown());
        assertEquals(anna.getString(R.string.forward) + " 2", text(anna.getWindow().getDecorView(), R.id.btn_conversation_forward));

        // Forwarding picks the recipient through PickUser. Returning UID 100003 sends both
        // messages to Boris, which is confirmed by the forward_sent toast and the actions bar
        // hiding.
        anna.findViewById(R.id.btn_conversation_forward).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(anna).getNextStartedActivityForResult();
        assertEquals(PickUser.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(anna).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("UID", 100003));
        Host.waitFor("forwarded", () -> anna.getString(R.string.forward_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(anna.findViewById(R.id.layout_conversation_actions).isShown());
        // Boris's newest message from 100001 carries both selected messages as fwd_messages.
        JsonObject toBoris = Peer.login("79001000003", "secret3").call("messages.getHistory", "uid", "100001",
                "offset", "0", "count", "1").getAsJsonArray().get(1).getAsJsonObject();
        assertEquals(2, toBoris.getAsJsonArray("fwd_messages").size());

        int mid = message(first).mid;
        // Selecting one message and confirming the dialog's positive button deletes it.
        first.performClick();
        anna.findViewById(R.id.btn_conversation_delete).performClick();
        AlertDialog really = ShadowAlertDialog.getLatestAlertDialog();
        really.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion removes both the row and the cached copy.
        Host.waitFor("deleted", () -> withBody(anna, "Are we still meeting?") == null);
        assertNull(DataCache.getInstance().getById(mid));
        // The server lookup must throw an IOException that has a message; a normal return means
        // the message is still stored.
        try {
            Peer.login("79001000002", "secret2").call("messages.getById", "mid", "" + mid);
            throw new AssertionError("still on the server");
        } catch (java.io.IOException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
