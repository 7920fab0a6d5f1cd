/*
 * Shows the user's conversation list with paged loading and an inline search that first matches
 * dialogs and can then switch to searching message text. Loading and searching run through
 * Service.execute, and the results come back through three Handler subclasses. Those handlers are
 * built in onCreate, so they run on that thread; they append to the backing lists and refresh the
 * adapters. The mode field decides which list and adapter are live: typing enters dialog search,
 * tapping the search header enters message search, and clearing the field returns to the standard
 * list. UpdateService pushes live changes to onUpdate, which patches the dialogs list in place.
 */
package com.callevik.vkmessenger.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.vkmessenger.VKDialog;
import com.callevik.vkmessenger.VKMessage;
import com.callevik.vkmessenger.service.DataCache;
import com.callevik.vkmessenger.service.MessageService;
import com.callevik.vkmessenger.service.Service;
import com.callevik.vkmessenger.service.UpdateEvent;
import com.callevik.vkmessenger.service.UpdateListener;
import com.callevik.vkmessenger.service.UpdateService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The fragment is its own listener for scrolling, item clicks, button clicks, search-field edits
 * and UpdateService events, so each callback has to check mode or the view id to know which list
 * it concerns.
 */
public class ConversationsList extends BaseFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, UpdateListener, View.OnClickListener, TextWatcher {

    View fragmentView;
    ListView lstDialogs;
    /**
     * The loading footer is inflated once and then added to or removed from lstDialogs by the
     * handlers and onTextChanged; it is never attached to lstSearchDialogs.
     */
    View footer;
    EditText etSearch;
    TextView tvDialogSearchHeader;
    TextView tvNoMessages;
    View bigProgress;
    Button btnSearchCancel;

    GetDialogsHandler getDialogsHandler;
    SearchDialogsHandler searchDialogsHandler;
    SearchMessagesHandler searchMessagesHandler;

    DialogAdapter dialogAdapter;
    DialogSearchAdapter dialogSearchAdapter;
    MessageSearchAdapter messageSearchAdapter;

    /**
     * Stays -1 until the first successful getDialogs response raises it. Until then the check
     * dialogs.size() < totalDialogs in onScroll can never pass, so no paging starts before the
     * first page has arrived.
     */
    int totalDialogs = -1;
    /**
     * Largest total reported by any message-search response for the current query; it only grows
     * and is reset to 0 when the query changes or is cleared.
     */
    int totalSearchResult = 0;
    /**
     * Offset of the page last requested. onScroll requests a page only while this differs from
     * dialogs.size(), so a request whose reply has not arrived yet is not repeated.
     */
    int currentLoadingOffset;
    int searchMesssagesOffset;
    /**
     * Time of the last paging request, shared by dialog paging and message-search paging to allow
     * at most one request per second.
     */
    long lastLoading;

    /**
     * Static, so it reflects whichever instance was resumed or paused most recently; onResume sets
     * it and onPause clears it.
     */
    public static boolean onTop = false;

    ArrayList<VKDialog> dialogs;
    /**
     * Passed to MessageService.getDialogs; whatever it holds when a successful response arrives is
     * removed from dialogs and the list is then cleared.
     */
    ArrayList<VKDialog> dialogsToDelete;

    ArrayList<VKDialog> messageSearchResults;
    ArrayList<VKDialog> dialogSearchResults;
    ListView lstSearchDialogs;
    /**
     * mode_standard shows dialogs in lstDialogs, mode_search_dialogs overlays lstSearchDialogs,
     * and mode_search_messages puts message results into lstDialogs instead of dialogs.
     */
    private static final int mode_standard = 0;
    private static final int mode_search_dialogs = 1;
    private static final int mode_search_messages = 2;
    private int mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("VKM", "On create view");
        fragmentView = inflater.inflate(R.layout.conversations_list, container, false);
        lstDialogs = (ListView) fragmentView.findViewById(R.id.lst_convlist);

        View search_bar = inflater.inflate(R.layout.search_bar, null);

        etSearch = (EditText) search_bar.findViewById(R.id.et_search_search);
        etSearch.setTypeface(VKApplication.helvetica);
        etSearch.setHint(R.string.serach);
        etSearch.addTextChangedListener(this);

        search_bar.findViewById(R.id.tv_search_hint).setVisibility(View.GONE);

        bigProgress = fragmentView.findViewById(R.id.big_progress);

        // dialogs is created in onCreate and outlives the view, so when the view is rebuilt with
        // data already loaded the spinner is hidden and no reload happens.
        if (dialogs.size() > 0)
            bigProgress.setVisibility(View.GONE);

        // The search bar becomes the list's first row, so every click position on lstDialogs is
        // shifted by the header count. It is added before setAdapter, which older ListView
        // versions require.
        lstDialogs.addHeaderView(search_bar);
        footer = inflater.inflate(R.layout.list_progress, null);
        lstDialogs.setAdapter(dialogAdapter);
        lstDialogs.setOnScrollListener(this);
        lstDialogs.setOnItemClickListener(this);

        tvDialogSearchHeader = (TextView) inflater.inflate(R.layout.dialog_search_header, null);
        tvDialogSearchHeader.setTypeface(VKApplication.myriadPro_Bold);
        tvDialogSearchHeader.setOnClickListener(this);

        lstSearchDialogs = (ListView) fragmentView.findViewById(R.id.lst_convlist_serach);
        lstSearchDialogs.addHeaderView(tvDialogSearchHeader);
        lstSearchDialogs.setAdapter(dialogSearchAdapter);
        lstSearchDialogs.setOnItemClickListener(this);

        btnSearchCancel = (Button) fragmentView.findViewById(R.id.btn_convlist_search_cancel);
        btnSearchCancel.setTypeface(VKApplication.helvetica);
        btnSearchCancel.setOnClickListener(this);

        tvNoMessages = (TextView) fragmentView.findViewById(R.id.tv_convlist_no_messages);
        tvNoMessages.setTypeface(VKApplication.myriadPro_Bold);

        fragmentView.findViewById(R.id.btn_compose).setOnClickListener(this);

        // Only the first page, at offset 0, is requested here; later pages come from onScroll.
        if (dialogs.size() == 0)
            loadDialogs(0);

        return fragmentView;
    }

    /**
     * Runs before onCreateView, which reads dialogs and binds the adapters built here. The
     * handlers are created on the calling thread, so their handleMessage runs there. The listener
     * registered with UpdateService is never removed in this class.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("VKM", "On create");
        dialogs = new ArrayList<VKDialog>();
        dialogsToDelete = new ArrayList<VKDialog>();
        dialogAdapter = new DialogAdapter(getActivity().getApplicationContext(), R.layout.dialog_item, dialogs,
                ((VKApplication) getActivity().getApplication()).currentUser);

        dialogSearchResults = new ArrayList<VKDialog>();
        dialogSearchAdapter = new DialogSearchAdapter(getActivity(), R.layout.friend_item, dialogSearchResults);

        messageSearchResults = new ArrayList<VKDialog>();
        messageSearchAdapter = new MessageSearchAdapter(getActivity(), R.layout.message_search_item, messageSearchResults,
                ((VKApplication) getActivity().getApplication()).currentUser);

        getDialogsHandler = new GetDialogsHandler();
        searchDialogsHandler = new SearchDialogsHandler();
        searchMessagesHandler = new SearchMessagesHandler();

        UpdateService.getInstance().addUpdateListener(this);

        mode = mode_standard;
    }

    /**
     * Requests one page of 20 dialogs starting at offset on a worker thread; the reply goes to
     * getDialogsHandler.
     */
    private void loadDialogs(final int offset) {

        Service.execute(new Runnable() {

            @Override
            public void run() {
                Log.d("VKM", "Load dialogs, offset: " + offset);
                MessageService.getDialogs(getActivity().getApplicationContext(), dialogsToDelete, getDialogsHandler, 0,
                        0, offset, 20, 0);

            }
        });

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (mode == mode_standard) {
            // Example: with 40 dialogs loaded, a total of 95 and a previous request at offset 20,
            // the check passes. Then the scroll position is tested: first visible item 30 plus 12
            // visible items gives 42, which is at least 44 total rows minus 6, so offset 40 is
            // requested.
            if (dialogs.size() < totalDialogs && currentLoadingOffset != dialogs.size()) {
                long now = System.currentTimeMillis();
                if (now - lastLoading >= 1000 && firstVisibleItem + visibleItemCount >= totalItemCount - 6) {
                    Log.d("VKM", "need to load more");
                    currentLoadingOffset = dialogs.size();
                    loadDialogs(currentLoadingOffset);
                    lastLoading = System.currentTimeMillis();
                }
            }
        } else if (mode == mode_search_messages) {

            // Uses the same throttle and the same near-the-end test as dialog paging.
            // searchMessages takes its offset from the current size of messageSearchResults, so
            // searchMesssagesOffset only serves to stop a repeat request.
            if (messageSearchResults.size() < totalSearchResult && searchMesssagesOffset != messageSearchResults.size()) {
                long now = System.currentTimeMillis();
                if (now - lastLoading >= 1000 && firstVisibleItem + visibleItemCount >= totalItemCount - 6) {
                    searchMesssagesOffset = messageSearchResults.size();
                    searchMessages(etSearch.getText().toString());
                    lastLoading = System.currentTimeMillis();
                }

            }

        }

    }

    /**
     * Request code 123 is the one the compose button uses to open PickUser. If the picked user
     * already has a dialog, that dialog is opened with its title and chat data; otherwise
     * Conversation gets only the UID. A missing extra gives uid 0.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123 && data != null) {
            int uid = data.getIntExtra("UID", 0);

            for (VKDialog dialog : dialogs) {
                if (dialog.uid == uid) {
                    showConversation(dialog);
                    return;
                }
            }
            Intent intent = new Intent(getActivity(), Conversation.class);
            intent.putExtra("UID", uid);
            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Both lists share this listener and are told apart by view id. lst_convlist shows dialogs
        // or message results depending on mode; in dialog search mode its clicks are ignored.
        // The search bar header and the loading footer hold no item.
        if (adapterView.getItemAtPosition(position) == null)
            return;
        if (adapterView.getId() == R.id.lst_convlist) {
            if (mode == mode_standard) {
                VKMessage message = dialogs.get(position - lstDialogs.getHeaderViewsCount());
                showConversation(message);
            } else if (mode == mode_search_messages) {
                Intent intent = new Intent(getActivity(), MessageActivity.class);
                intent.putExtra("MID", messageSearchResults.get(position - lstDialogs.getHeaderViewsCount()).mid);
                startActivity(intent);
            }
        } else if (adapterView.getId() == R.id.lst_convlist_serach) {
            VKDialog dlg = dialogSearchResults.get(position - lstSearchDialogs.getHeaderViewsCount());
            showConversation(dlg);
        }

    }

    /**
     * Private dialogs, with chat_id 0, need a user and pass a UID, taking user.uid when the
     * message's own uid is 0. If user is null nothing opens. Group chats pass no UID, so chat_id
     * together with the extras below identifies them.
     */
    private void showConversation(VKMessage message) {
        Intent intent = new Intent(getActivity(), Conversation.class);
        if (message.chat_id == 0) {
            if (message.user == null)
                return;
            intent.putExtra("UID", message.uid == 0 ? message.user.uid : message.uid);
        }

        intent.putExtra("title", message.title);

        intent.putExtra("chat_active", message.chat_active);
        intent.putExtra("chat_id", message.chat_id);
        intent.putExtra("users_count", message.users_count);
        getActivity().startActivity(intent);
    }

    @Override
    public void onUpdate(ArrayList<UpdateEvent> events) {
        // Events can arrive after the fragment has been detached; they are ignored then, because
        // getActivity() and the views would no longer be usable.
        if (!attached)
            return;
        // The changes are collected, and the adapter is refreshed once after the whole batch
        // instead of once per event.
        boolean needUpdate = false;
        for (UpdateEvent event : events) {
            // An event that fails is skipped; the rest of the batch is still applied.
            try {
                switch (event.code) {
                    case UpdateEvent.TYPE_UPDATE_ALL: // own user info changed
                        dialogAdapter.setOwner(((VKApplication) getActivity().getApplication()).currentUser);
                        needUpdate = true;
                        break;
                    case UpdateEvent.TYPE_USER_ONLINE: // user went online
                        // The online flag is changed only for a private dialog with that user; a
                        // group chat with the same uid is left alone.
                        for (int i = 0; i < dialogs.size(); i++) {
                            if (dialogs.get(i).uid == event.user_id && dialogs.get(i).chat_id == 0) {
                                dialogs.get(i).user.online = 1;
                                break;
                            }
                        }

                        needUpdate = true;
                        break;
                    case UpdateEvent.TYPE_USER_OFFLINE: // user went offline
                        for (int i = 0; i < dialogs.size(); i++) {
                            if (dialogs.get(i).uid == event.user_id && dialogs.get(i).chat_id == 0) {
                                dialogs.get(i).user.online = 0;
                                break;
                            }
                        }
                        needUpdate = true;
                        break;
                    case UpdateEvent.TYPE_RESET_FLAGS: // message flags changed
                        // Only the lowest bit of the mask is acted on: when it is set, the dialog
                        // whose last message matches is marked read. Any other bit still causes a
                        // refresh.
                        if ((event.mask & 1) == 1) {
                            for (int i = 0; i < dialogs.size(); i++) {
                                if (dialogs.get(i).mid == event.message_id) {
                                    dialogs.get(i).read_state = VKMessage.READ_STATE_READ;
                                    break;
                                }
                            }
                        }
                        needUpdate = true;
                        break;

                    case UpdateEvent.TYPE_CHAT_CHANGED: { // chat changed
                        for (int i = 0; i < dialogs.size(); i++) {
                            // The chat_id != 0 test keeps an event for chat 0 from matching every
                            // private dialog.
                            if (dialogs.get(i).chat_id == event.chat_id && dialogs.get(i).chat_id != 0) {
                                // The chat's last message is fetched again by its mid and turned
                                // into a new dialog. That dialog replaces the old entry, gets its
                                // users filled in and is written to DataCache, so the cached list
                                // matches what is shown.
                                ArrayList<VKMessage> newChat = MessageService.getById(null, true, dialogs.get(i).mid,
                                        null, 0);
                                if (newChat.size() > 0) {
                                    VKDialog newDialog = new VKDialog(newChat.get(0));
                                    dialogs.set(i, newDialog);
                                    ArrayList<VKDialog> toUpsert = new ArrayList<VKDialog>();
                                    toUpsert.add(newDialog);
                                    MessageService.fillDialogUsers(toUpsert);
                                    DataCache.getInstance().upsertDialogs(getActivity(), toUpsert);
                                    needUpdate = true;

                                }
                                break;
                            }
                        }
                        break;
                    }

                    case UpdateEvent.TYPE_MESSAGE_DELETE: { // message deleted
                        for (int i = 0; i < dialogs.size(); i++) {
                            if (dialogs.get(i).mid == event.message_id) {
                                // The replacement dialog is fetched here; only the list change is
                                // posted to the UI thread.
                                final VKDialog newDialog = MessageService.getAfterDelete(getActivity(), dialogs.get(i).uid,
                                        dialogs.get(i).chat_id);
                                // The dialog, not its index, is kept: other events may move it
                                // before the runnable runs.
                                final VKDialog oldDialog = dialogs.get(i);
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        int pos = dialogs.indexOf(oldDialog);
                                        if (pos < 0)
                                            return;
                                        if (newDialog != null) {
                                            Log.d("VKM", "new dialog: " + newDialog);
                                            dialogs.set(pos, newDialog);
                                        } else {
                                            ArrayList<VKDialog> toDelete = new ArrayList<VKDialog>();
                                            toDelete.add(dialogs.get(pos));
                                            DataCache.getInstance().deleteDialogs(toDelete);
                                            dialogs.remove(pos);
                                            if (dialogs.size() == 0 && tvNoMessages != null)
                                                tvNoMessages.setVisibility(View.VISIBLE);
                                        }
                                        dialogAdapter.notifyDataSetChanged();
                                    }
                                });

                                break;
                            }
                        }
                        break;

                    }
                    case UpdateEvent.TYPE_NEW_MESSAGE: { // new message
                        boolean newMessage = true;
                        // The new dialog gets its users and body title before the search, so it is
                        // already complete when it takes the old entry's slot or is added to the
                        // list.
                        final VKDialog newDlg = new VKDialog(event.message);
                        ArrayList<VKDialog> tofill = new ArrayList<VKDialog>();
                        tofill.add(newDlg);
                        MessageService.fillDialogUsers(tofill);
                        newDlg.bodyTitle = newDlg.getBody(getActivity());
                        for (int i = 0; i < dialogs.size(); i++) {
                            // Group messages match the dialog with the same non-zero chat_id;
                            // private messages match the private dialog with the same uid.
                            // Example: a message with chat_id 0 and uid 7 replaces the dialog with
                            // uid 7 and chat_id 0 but not a chat whose uid field is 7.
                            if ((event.message.chat_id != 0 && dialogs.get(i).chat_id == event.message.chat_id && dialogs
                                    .get(i).chat_id != 0)
                                    || (event.message.chat_id == 0 && dialogs.get(i).uid == event.message.uid && dialogs
                                    .get(i).chat_id == 0)) {
                                dialogs.set(i, newDlg);
                                newMessage = false;
                                break;
                            }
                        }
                        // No existing conversation matched, so the dialog is put at the head of
                        // the list on the UI thread.
                        if (newMessage) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    dialogs.add(0, newDlg);
                                }
                            });
                        }
                        // Views change on the UI thread only.
                        if (tvNoMessages != null && tvNoMessages.getVisibility() == View.VISIBLE)
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    tvNoMessages.setVisibility(View.GONE);
                                }
                            });
                        // Re-sorting by VKDialog's natural order moves a replaced dialog from its
                        // old slot to its new place.
                        Collections.sort(dialogs);
                        needUpdate = true;
                    }
                        break;

                }
            } catch (Exception ex) {
                Log.d("VKM", "error while update in convlist");
                ex.printStackTrace();
            }
        }
        if (needUpdate) {
            // Posting through the list view runs the refresh on the UI thread, because onUpdate
            // may be called from another thread.
            lstDialogs.post(new Runnable() {

                @Override
                public void run() {
                    dialogAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_compose:
                Intent intent = new Intent(getActivity(), PickUser.class);
                // The result comes back in onActivityResult under code 123.
                startActivityForResult(intent, 123);
                break;
            case R.id.btn_convlist_search_cancel:
                // Setting empty text fires onTextChanged with length 0, and that resets every
                // search state; this line does nothing more than that.
                etSearch.setText("");
                break;

            case R.id.tv_dialog_search_header:
                // The dialog-search overlay is hidden and lstDialogs is rebound to the
                // message-search adapter. Any footer left over from dialog search is dropped until
                // SearchMessagesHandler decides whether more pages exist.
                mode = mode_search_messages;
                lstDialogs.setAdapter(messageSearchAdapter);
                searchMessages(etSearch.getText().toString());
                lstSearchDialogs.setVisibility(View.INVISIBLE);
                if (lstDialogs.getFooterViewsCount() > 0)
                    lstDialogs.removeFooterView(footer);
                break;
            default:
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        onTop = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        onTop = true;
        UpdateService.getInstance().removeNotify();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the first character typed moves from mode_standard into dialog search. Later edits
        // stay in whatever search mode is active, so editing while message results are shown
        // restarts the message search instead of going back to dialog search.
        if (s.length() > 0) {
            if (mode == mode_standard) {
                mode = mode_search_dialogs;
                lstSearchDialogs.setVisibility(View.VISIBLE);
            }

            if (mode == mode_search_dialogs) {
                btnSearchCancel.setVisibility(View.VISIBLE);
                btnSearchCancel.bringToFront();
                // Old matches are cleared first, so results for the previous query do not stay on
                // screen during the 800 ms delay in searchDialogs.
                dialogSearchResults.clear();
                dialogSearchAdapter.notifyDataSetChanged();
                tvDialogSearchHeader.setText(String.format(getString(R.string.search_messages), s.toString()));
                searchDialogs(s.toString());
            }
            if (mode == mode_search_messages) {
                // Count, offset and results are reset together, so the first new page is requested
                // at offset 0 and paging starts over for the new text.
                messageSearchResults.clear();
                totalSearchResult = 0;
                searchMesssagesOffset = 0;
                messageSearchAdapter.notifyDataSetChanged();
                bigProgress.setVisibility(View.VISIBLE);
                searchMessages(s.toString());
            }

        } else {
            // An empty field returns to the standard list and rebinds lstDialogs to the dialog
            // adapter. The footer is shown again only if more dialogs remain to load, and hidden
            // once everything known is already loaded.
            mode = mode_standard;
            btnSearchCancel.setVisibility(View.GONE);
            lstSearchDialogs.setVisibility(View.INVISIBLE);
            dialogSearchResults.clear();
            messageSearchResults.clear();
            totalSearchResult = 0;
            dialogSearchAdapter.notifyDataSetChanged();
            messageSearchAdapter.notifyDataSetChanged();
            lstDialogs.setAdapter(dialogAdapter);
            bigProgress.setVisibility(View.INVISIBLE);
            if (dialogs.size() < totalDialogs && lstDialogs.getFooterViewsCount() == 0) {
                lstDialogs.addFooterView(footer);
            } else if (lstDialogs.getFooterViewsCount() > 0 && dialogs.size() >= totalDialogs) {
                lstDialogs.removeFooterView(footer);
            }

        }

    }

    /**
     * Debounced search: the worker waits 800 ms and sends the request only if the field still
     * holds q, so a burst of typing produces one request for its final text. The offset is the
     * current number of results, so the same call serves both a fresh query and paging.
     */
    private void searchMessages(final String q) {
        // The full-screen spinner is used only for the first page; later pages rely on the footer.
        if (messageSearchResults.size() == 0)
            bigProgress.setVisibility(View.VISIBLE);
        Service.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                }

                if (q.equals(etSearch.getText().toString())) {
                    MessageService.searchMessages(getActivity().getApplicationContext(), searchMessagesHandler, q,
                            messageSearchResults.size());
                }
            }
        });
    }

    /**
     * Uses the same 800 ms debounce as searchMessages. The footer is added here and is left in
     * place by SearchDialogsHandler.
     */
    private void searchDialogs(final String q) {

        if (lstDialogs.getFooterViewsCount() == 0) {
            lstDialogs.addFooterView(footer);
        }
        bigProgress.setVisibility(View.VISIBLE);
        Service.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                }

                if (q.equals(etSearch.getText().toString())) {
                    MessageService.searchDialogs(searchDialogsHandler, q);
                }
            }
        });
    }

    /**
     * Success is msg.what == 0, with msg.obj holding the new page and msg.arg1 the total used as
     * the paging bound. msg.arg2 == 1 decides whether the spinner is hidden, whether the footer
     * can be removed and whether the error dialog appears.
     */
    private class GetDialogsHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!attached)
                return;
            Log.d("VKM", "Convlist getDialogs handler: what: " + msg.what + " arg1:" + msg.arg1 + " arg2:" + msg.arg2);
            if (msg.what != 0) {
                // show error
                if (dialogs.size() == 0 && msg.arg2 == 1) {
                    Dialog dlg = DialogFactory.getTwoButtonDialog(getActivity(),
                            getString(R.string.error_loading), getString(R.string.retry), getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int which) {
                                    loadDialogs(currentLoadingOffset);
                                    dlg.dismiss();
                                }
                            }, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    dlg.dismiss();
                                    getActivity().finish();
                                }
                            });
                    dlg.show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_loading_inet), Toast.LENGTH_LONG).show();
                    // Moves the offset back so onScroll can request the same page again. Example:
                    // 40 dialogs loaded and a failed request at 40 leaves the offset at 20, which
                    // no longer equals the size, so the next scroll near the end asks for offset
                    // 40 again.
                    if (currentLoadingOffset == dialogs.size())
                        currentLoadingOffset -= 20;
                    if (dialogs.size() > 0) {
                        bigProgress.setVisibility(View.GONE);
                    }
                }

            } else {
                if (msg.obj != null) {
                    ArrayList<VKDialog> newDialogs = (ArrayList<VKDialog>) msg.obj;
                    dialogs.addAll(newDialogs);
                }
                // Removing after adding means an entry from the new page that is also in
                // dialogsToDelete is dropped as well.
                if (dialogsToDelete.size() > 0) {
                    dialogs.removeAll(dialogsToDelete);
                    dialogsToDelete.clear();
                }
                Collections.sort(dialogs);
                dialogAdapter.notifyDataSetChanged();
                if (msg.arg2 == 1 && bigProgress != null)
                    bigProgress.setVisibility(View.GONE);

                // The total only ever grows, so a smaller count in a later page cannot cut paging
                // short.
                if (totalDialogs < msg.arg1)
                    totalDialogs = msg.arg1;

                if (dialogs.size() >= totalDialogs && msg.arg2 == 1) {
                    lstDialogs.removeFooterView(footer);
                } else if (lstDialogs.getFooterViewsCount() == 0) {
                    lstDialogs.addFooterView(footer);
                }

                // A total of 0 means the account has no conversations: the empty-state text is
                // shown and the footer is dropped.
                if (msg.arg1 == 0 && msg.arg2 == 1) {
                    tvNoMessages.setVisibility(View.VISIBLE);
                    lstDialogs.removeFooterView(footer);
                }
            }

        }
    }

    /**
     * msg.obj holds a page of results, msg.arg1 the total match count and the "Q" string in the
     * data the query it answers. A reply that arrives after a switch to another mode is dropped.
     */
    private class SearchMessagesHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!attached)
                return;
            // Results for a query that no longer matches the field are dropped, as in
            // SearchDialogsHandler.
            if (mode != mode_search_messages || !msg.getData().getString("Q").equals(etSearch.getText().toString()))
                return;

            if (msg.obj != null) {
                messageSearchResults.addAll((Collection<? extends VKDialog>) msg.obj);
                Collections.sort(messageSearchResults);
                messageSearchAdapter.notifyDataSetChanged();
                if (msg.arg1 > totalSearchResult)
                    totalSearchResult = msg.arg1;

                // Example: with a total of 57 and 40 results loaded, the footer stays and onScroll
                // can request offset 40; at 57 results it is removed.
                if (messageSearchResults.size() >= totalSearchResult) {
                    if (lstDialogs.getFooterViewsCount() > 0)
                        lstDialogs.removeFooterView(footer);
                } else {
                    if (lstDialogs.getFooterViewsCount() == 0)
                        lstDialogs.addFooterView(footer);
                }
            }
            if (msg.what != 0) {

                Toast.makeText(getActivity(), getString(R.string.error_loading_inet), Toast.LENGTH_LONG).show();
            }

            // The spinner is hidden on success and on failure alike; on failure the partial
            // results stay listed.
            bigProgress.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Dialog search has no paging: each matching reply is appended and sorted, and the footer
     * added by searchDialogs stays in the list.
     */
    private class SearchDialogsHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!attached)
                return;

            if (mode != mode_search_dialogs || !msg.getData().getString("Q").equals(etSearch.getText().toString()))
                return;

            if (msg.obj != null) {
                dialogSearchResults.addAll((Collection<? extends VKDialog>) msg.obj);
                Collections.sort(dialogSearchResults);
                dialogSearchAdapter.notifyDataSetChanged();
            }
            if (msg.what != 0) {

                Toast.makeText(getActivity(), getString(R.string.error_loading_inet), Toast.LENGTH_LONG).show();
            }

            bigProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onUpdateFriendsList() {
        if (!attached)
            return;
        try {
            // getActivity() returns null once the fragment is detached, here or by the time the
            // runnable runs; the NullPointerException catch and the attached check cover that.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (!attached)
                        return;
                    // The adapter is given the current user again, so rows that depend on the
                    // owner are redrawn with the updated user data.
                    dialogAdapter.setOwner(((VKApplication) getActivity().getApplication()).currentUser);
                    dialogAdapter.notifyDataSetChanged();
                }
            });
        } catch (NullPointerException e) {

        }
    }

}
