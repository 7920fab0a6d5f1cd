/*
 * Shows a screen whose list starts with pending friend requests followed by friend suggestions,
 * and switches to paged user-search results once text is typed. onCreate builds the adapter over
 * the shared listItems and starts a background fetch of suggestions, whose reply lands in
 * SuggestionsHandler. Typing schedules a delayed search whose pages arrive in UserSearchHandler
 * and are appended to listItems, and scrolling near the end asks for the next page at an offset
 * equal to the items already shown. Returning from a profile that accepted or declined a request
 * removes it and rebuilds the default list.
 */
package com.callevik.vkmessenger.ui;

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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.vkmessenger.VKUser;
import com.callevik.vkmessenger.service.FriendsService;
import com.callevik.vkmessenger.service.ToolsService;
import com.callevik.vkmessenger.service.UpdateService;

import java.util.ArrayList;

public class Search extends BaseFragment implements AdapterView.OnItemClickListener,
        TextWatcher, AbsListView.OnScrollListener {

    View fragmentView;

    ListView lstSearch;

    EditText etSearch;

    SuggestionsHandler suggestionsHandler;

    UserSearchHandler userSearchHandler;

    View bigProgress;

    /**
     * Kept apart from listItems so the default list of requests plus suggestions can be rebuilt
     * whenever the search box is emptied.
     */
    private ArrayList<VKUser> suggestions = new ArrayList<VKUser>();

    /**
     * The same list instance is handed to SearchAdapter, so changing it and calling
     * notifyDataSetChanged is how every path here updates the screen.
     */
    private ArrayList<VKUser> listItems = new ArrayList<VKUser>();

    private SearchAdapter searchAdapter;

    /**
     * Offset of the last page requested; onScroll compares it with listItems.size() so a page is
     * not requested again before the previous one has arrived.
     */
    private int currentSearchOffset = 0;

    /**
     * Total match count from the latest result message; paging stops once listItems reaches it,
     * and it stays 0 until the first page arrives.
     */
    private int totalSearchCount = 0;

    /**
     * Time in milliseconds of the last page request, used to allow at most one paging request per
     * second.
     */
    private long lastLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.search, container, false);

        // The search bar is a list header, so it scrolls with the rows and shifts every item
        // position by the header count, which onItemClick subtracts.
        View listHeader = LayoutInflater.from(getActivity()).inflate(
                R.layout.search_bar, null);
        ((TextView) listHeader.findViewById(R.id.tv_search_hint))
                .setTypeface(VKApplication.helvetica);
        etSearch = (EditText) listHeader.findViewById(R.id.et_search_search);
        etSearch.setTypeface(VKApplication.helvetica);
        etSearch.addTextChangedListener(this);

        lstSearch = (ListView) fragmentView.findViewById(R.id.lst_search_users);

        // The header is added before setAdapter, which older Android versions require.
        lstSearch.addHeaderView(listHeader);
        lstSearch.setAdapter(searchAdapter);

        lstSearch.setOnItemClickListener(this);
        lstSearch.setOnScrollListener(this);

        bigProgress = fragmentView.findViewById(R.id.big_progress);

        // The view is being rebuilt after data was already loaded. The list is refilled with
        // requests and suggestions and the progress indicator is hidden, because no load is
        // pending.
        if (listItems.size() > 0) {
            bigProgress.setVisibility(View.INVISIBLE);
            listItems.clear();
            listItems.addAll(UpdateService.getInstance().getFriendsRequests());
            listItems.addAll(suggestions);
            searchAdapter.notifyDataSetChanged();
        }

        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchAdapter = new SearchAdapter(getActivity(),
                R.layout.friend_item, listItems);

        suggestionsHandler = new SuggestionsHandler();
        userSearchHandler = new UserSearchHandler();

        // Suggestions are fetched off the main thread; the handler was created in onCreate on the
        // main thread, so its handleMessage runs there.
        new Thread() {
            @Override
            public void run() {
                FriendsService.getSuggestions(suggestionsHandler);
            }
        }.start();

    }

    /**
     * Requests up to 50 users matching the current box text, starting at offset, with photo and
     * online fields; the reply goes to userSearchHandler.
     */
    private void searchUsers(int offset) {
        ToolsService.usersSearch(userSearchHandler, etSearch.getText()
                        .toString(), "photo_medium_rec,photo_big,online", 50,
                offset);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // Typing clears the list and shows the progress indicator at once, before any result
        // exists.
        if (s.length() > 0) {
            final String text = s.toString();
            listItems.clear();
            searchAdapter.notifyDataSetChanged();
            currentSearchOffset = 0;
            bigProgress.setVisibility(View.VISIBLE);
            // Each keystroke starts its own thread; after one second only a thread whose captured
            // text still equals the box text searches, so typing "abc" quickly sends a single
            // search for "abc".
            new Thread() {
                @Override
                public void run() {
                    // Wait a second and search only if the text has not changed meanwhile
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                    if (etSearch.getText().toString().equals(text))
                        searchUsers(currentSearchOffset);
                }
            }.start();
        } else {
            // An empty box resets paging state and restores requests followed by suggestions.
            currentSearchOffset = 0;
            totalSearchCount = 0;
            bigProgress.setVisibility(View.INVISIBLE);
            listItems.clear();
            listItems.addAll(UpdateService.getInstance().getFriendsRequests());
            listItems.addAll(suggestions);
            searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        try {
            // Positions count the header rows; with one header, tapping position 1 reads index 0,
            // while tapping the header gives index -1 and the exception is swallowed.
            VKUser user = listItems.get(position
                    - lstSearch.getHeaderViewsCount());
            Intent profileIntent = new Intent(getActivity(), Profile.class);
            profileIntent.putExtra("FULLNAME", user.getFullname());
            profileIntent.putExtra("PHOTO", user.photo_big);
            profileIntent.putExtra("UID", user.uid);
            // Users tagged 2 or 3 open the profile with the REQUEST extra set.
            if (user.tag == 3
                    || user.tag == 2)
                profileIntent.putExtra("REQUEST", true);
            startActivityForResult(profileIntent, Profile.REQUEST_CODE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (Profile.REQUEST_CODE):
                if (data != null) {
                    // A missing ACTION extra yields -1, which matches none of the actions below.
                    int action = data.getIntExtra("ACTION", -1);
                    Log.d("VKM", "Profile retur action: " + action);
                    // Deleting or accepting changes the friend list, so the friends updater is
                    // restarted.
                    if (action == Profile.ACTION_DELETED || action == Profile.ACTION_ACCEPTED) {
                        UpdateService.getInstance().startFriendsUpdater();
                    }
                    // Accepting or declining removes the request by UID from UpdateService and
                    // rebuilds the default list without it.
                    if (action == Profile.ACTION_ACCEPTED
                            || action == Profile.ACTION_DECLINED) {
                        int uid = data.getIntExtra("UID", 0);
                        UpdateService.getInstance().deleteFriendRequest(uid);
                        listItems.clear();
                        listItems.addAll(UpdateService.getInstance()
                                .getFriendsRequests());
                        listItems.addAll(suggestions);
                        searchAdapter.notifyDataSetChanged();
                    }
                }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads more only while the box has text, fewer items are shown than the reported total, and
     * the last requested offset differs from the current size, meaning the previous page was
     * appended.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        //Loading more
        if (etSearch.length() > 0 && listItems.size() < totalSearchCount
                && currentSearchOffset != listItems.size()) {
            long currentTimeStamp = System.currentTimeMillis();
            // With 50 items plus one header and rows 30 to 39 visible, 30 + 10 = 40 is at least 51
            // - 15 = 36, so a page is fetched once a second has passed.
            if ((currentTimeStamp - lastLoading) >= 1000
                    && (firstVisibleItem + visibleItemCount >= totalItemCount - 15)) {
                Log.d("VKM", "need to load more");
                // Setting the offset to the current size before requesting blocks the offset check
                // above from repeating this page until it arrives.
                currentSearchOffset = listItems.size();
                searchUsers(currentSearchOffset);
                lastLoading = System.currentTimeMillis();
            }
        }
    }

    /**
     * Receives search pages on the main thread; messages arriving while the fragment is not
     * attached are ignored.
     */
    private class UserSearchHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (attached) {
                bigProgress.setVisibility(View.INVISIBLE);
                if (msg.what == 0) {
                    // When the box text no longer matches the query this page was fetched for,
                    // the page is dropped.
                    if (!etSearch.getText().toString()
                            .equals(msg.getData().getString("SEARCH"))) {
                        return;
                    }
                    // arg1 carries the total match count and obj the page of users, which is
                    // appended rather than replacing earlier pages.
                    totalSearchCount = msg.arg1;
                    listItems.addAll((ArrayList<VKUser>) msg.obj);
                    searchAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.error_loading_inet),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Receives the suggestions fetched in onCreate; the reply can arrive before onCreateView has
     * run, hence the null check on bigProgress.
     */
    private class SuggestionsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (attached) {
                if (bigProgress != null)
                    bigProgress.setVisibility(View.INVISIBLE);
                if (msg.what == 0) {
                    suggestions.addAll((ArrayList<VKUser>) msg.obj);
                    // Mark the first suggestion so the adapter shows the group header
                    if (suggestions.size() > 0)
                        suggestions.get(0).tag = 5;
                    // The list is rebuilt as requests first, then suggestions, matching the order
                    // used everywhere else in this class.
                    listItems.clear();
                    listItems.addAll(UpdateService.getInstance()
                            .getFriendsRequests());
                    listItems.addAll(suggestions);
                    searchAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.error_loading_inet),
                            Toast.LENGTH_LONG).show();
                }

            }
        }

    }
}
