/*
 * Shows a selectable list of either the episodes of an on-demand item or the channels of a live
 * category, and asks the player to reopen the chosen stream. setData only stores the context.
 * Making the view visible after it was GONE starts a background load. That load fetches or reuses
 * cached JSON, builds POEpisode rows and marks the row matching the current episode number or
 * channel name. mEpisodePosition, mEpisodeIndex, mCategory and mJson are shared by the loaders,
 * the click handlers and the next/previous methods, which move through the list or through the
 * live categories and reload.
 */
package com.tordevia.iptv.ui.player;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.core.log.Logger;
import com.tordevia.core.utils.IsUtils;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.core.utils.ToastUtils;
import com.tordevia.iptv.api.BaseAPI;
import com.tordevia.iptv.po.POEpisode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoEpisodeView extends LinearLayout {

    /**
     * Progress view shown while a load runs; it is hidden once a live list is displayed, or a
     * demand list loaded with show set to true.
     */
    private View mLoading;
    private TextView mTitle;
    private ListView mEpisodeListView;
    /**
     * 当前剧集列表
     */
    private EpisodeArrayAdapter mEpisodeArrayAdapter;
    /**
     * 当前剧集列表正在播放的位置
     */
    public int mEpisodePosition;
    /**
     * 当前剧集列表正在播放的集数
     */
    public int mEpisodeIndex;
    /**
     * 当前正在播放的影片名称
     */
    private String mDisplayName;
    /**
     * Receives reOpen calls from row clicks and nextEpisode; both check it for null before
     * calling.
     */
    private IPlayer mVideoActivity;

    /**
     * Catalog sent with each request; for live lists it must equal an entry of mLiveValues for the
     * title lookup and channel stepping to find it.
     */
    private String mCategory;
    /**
     * Item id, sent only with the on-demand episode request.
     */
    private String mVid;
    /**
     * Selects the loader: "show" loads episodes, "live" loads channels, and any other value loads
     * nothing.
     */
    private String mType;
    /**
     * Cached JSON text: the episode array for on-demand lists, the whole response body for live
     * lists; an empty value makes the next load fetch from the network.
     */
    private String mJson;
    /**
     * Parallel to mLiveValues: entry i is the title shown for category mLiveValues[i]; the
     * stepping loops bound on this array's length and index both arrays.
     */
    private String[] mLiveKeys;
    private String[] mLiveValues;

    public VideoEpisodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_video_episode, this);
        mLoading = findViewById(R.id.loading);
        mEpisodeListView = (ListView) findViewById(android.R.id.list);
        mTitle = (TextView) findViewById(R.id.title);

        // Any failure reading the arrays or setting the choice mode is swallowed.
        try {
            mLiveKeys = getResources().getStringArray(R.array.live_keys);
            mLiveValues = getResources().getStringArray(R.array.live_values);
            mEpisodeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } catch (Exception e) {

        }
    }

    /**
     * Only stores the arguments; no load starts until the view turns visible from GONE. A
     * non-empty json skips the first network fetch, and an episodeIndex of -1 makes getTitle show
     * the name alone.
     */
    public void setData(IPlayer activity, String category, String vid, String json, String type, int episodeIndex, String displayName) {
        mVideoActivity = activity;
        mCategory = category;
        mVid = vid;
        mJson = json;
        mType = type;
        mEpisodeIndex = episodeIndex;
        mDisplayName = displayName;
    }

    @Override
    public void setVisibility(int visibility) {
        // The state before the change decides the action: coming from GONE starts a fresh load,
        // which selects the row when done; any other previous state just reselects the current
        // row. The new value is not checked.
        int visibe = getVisibility();
        super.setVisibility(visibility);
        if (visibe == GONE) {
            loadEpisodes();
        } else {
            setSelection(mEpisodePosition);
        }
    }

    private void setSelection(int position) {
        if (mEpisodeListView != null && mEpisodeListView.getSelectedItemPosition() != position) {
            // Read before setSelection moves the list, so the old scroll offset can be restored
            // when the target row is above the last visible row, e.g. target 2 with rows 0 to 7 on
            // screen keeps the view where it was.
            int lastPostion = mEpisodeListView.getLastVisiblePosition();
            int oldScollY = mEpisodeListView.getScrollY();
            mEpisodeListView.setVisibility(View.VISIBLE);
            mEpisodeListView.setSelection(position);
            if (position < lastPostion) {
                mEpisodeListView.scrollTo(0, oldScollY);
            }
        }
        // Focus is requested even when the selection already matched.
        mEpisodeListView.requestFocus();
    }

    private void loadEpisodes() {
        // The demand load passes true so its list is shown once ready.
        if ("show".equals(mType)) {
            loadDemandEpisode(true);
        } else if ("live".equals(mType)) {
            loadLiveEpisode();
        }
    }

    public void nextLiveChannel() {
        // Finds the index of the current category and steps forward, wrapping at the end: with
        // three categories, index 2 moves to index 0. Clearing mJson forces a fetch for the new
        // category; if mCategory matches no entry, nothing changes.
        int j = mLiveKeys.length;
        for (int i = 0; i < j; i++) {
            if (IsUtils.equals(mLiveValues[i], mCategory)) {
                if (i + 1 >= j) {
                    mCategory = mLiveValues[0];
                } else {
                    mCategory = mLiveValues[i + 1];
                }
                mJson = "";
                loadLiveEpisode();
                break;
            }
        }
    }

    public void preLiveChannel() {
        // Mirrors nextLiveChannel but steps backward: index 0 wraps to the last entry, j - 1.
        int j = mLiveKeys.length;
        for (int i = 0; i < j; i++) {
            if (IsUtils.equals(mLiveValues[i], mCategory)) {
                if (i - 1 < 0) {
                    mCategory = mLiveValues[j - 1];
                } else {
                    mCategory = mLiveValues[i - 1];
                }
                mJson = "";
                loadLiveEpisode();
                break;
            }
        }
    }

    /**
     * 播放下一集
     */
    public void nextEpisode() {
        // Stops at the last row without wrapping: with 10 rows and position 9, nothing happens.
        // Position and episode number advance before the player null check.
        if (mEpisodeArrayAdapter != null && (mEpisodePosition + 1) < mEpisodeArrayAdapter.getCount()) {
            mEpisodePosition++;
            POEpisode epside = mEpisodeArrayAdapter.getItem(mEpisodePosition);
            if (epside != null) {
                // mEpisodeIndex takes the row's own episode number, which may differ from its
                // 1-based list position.
                mEpisodeIndex = epside.episode;
                if (mVideoActivity != null) {
                    mVideoActivity.reOpen(Uri.parse(epside.url), epside.name, true, mEpisodeIndex);
                }
            }
        }
    }

    public String getTitle() {
        // -1 means no episode number; otherwise the name is followed by a tab and the number
        // formatted into the episode label, e.g. index 3 yields the name, a tab and the label for
        // 3.
        return mEpisodeIndex == -1 ? mDisplayName : String.format("%s\t第%d集", mDisplayName, mEpisodeIndex);
    }

    /**
     * 加载影视列表
     */
    public void loadDemandEpisode(final boolean show) {
        // show decides whether the finished list is displayed; with false the adapter is still
        // replaced but the progress view stays and the list stays GONE.
        new AsyncTask<Void, Void, ArrayList<POEpisode>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mLoading.setVisibility(View.VISIBLE);
                mEpisodeListView.setVisibility(View.GONE);
                mTitle.setText(R.string.video_detail_episode);
            }

            @Override
            protected ArrayList<POEpisode> doInBackground(Void... params) {
                // Only the "episode_list" array is cached in mJson, so later loads parse it
                // directly; a missing array throws on toString and is logged, leaving mJson empty.
                if (StringUtils.isEmpty(mJson)) {
                    String url = String.format("http://tv1.media.example/tvdramalist.php?catalog=%s&id=%s", mCategory, mVid);
                    String body = BaseAPI.getRequestString(url, null);
                    if (!StringUtils.isEmpty(body)) {
                        try {
                            JSONObject json = new JSONObject(body);
                            if (json != null) {
                                mJson = json.optJSONArray("episode_list").toString();
                            }
                        } catch (Exception e) {
                            Logger.e("[VideoPiodeView]loadDemandEpisode..." + url);
                            Logger.e(e);
                        }
                    }
                }

                // Rows are labelled by 1-based position but keep their episode number; the last
                // row whose number equals mEpisodeIndex sets mEpisodePosition, and with no match
                // the previous position remains.
                if (!StringUtils.isEmpty(mJson)) {
                    try {
                        JSONArray list = new JSONArray(mJson);
                        if (list != null) {
                            ArrayList<POEpisode> result = new ArrayList<>();
                            int j = list.length();
                            for (int i = 0; i < j; i++) {
                                JSONObject item = list.optJSONObject(i);
                                int episode = item.optInt("episode");
                                if (episode == mEpisodeIndex) {
                                    mEpisodePosition = i;
                                }
                                String title = String.format("第%d集", i + 1);
                                result.add(new POEpisode(title, mDisplayName, item.optString("url"), episode));
                            }
                            return result;
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
                // Null covers a failed fetch, unparsable JSON and a null array, and leads to the
                // network toast.
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<POEpisode> result) {
                super.onPostExecute(result);
                if (result != null) {
                    // Each successful load builds a new adapter and click listener over the fresh
                    // rows.
                    mEpisodeArrayAdapter = new EpisodeArrayAdapter(getContext(), R.layout.list_item_demand_category, android.R.id.text1, result);
                    mEpisodeListView.setAdapter(mEpisodeArrayAdapter);
                    mEpisodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (mEpisodeArrayAdapter != null) {
                                POEpisode live = mEpisodeArrayAdapter.getItem(position);
                                if (mVideoActivity != null) {
                                    // Position and episode number are updated only when a player
                                    // is set, then passed to reOpen.
                                    mEpisodePosition = position;
                                    mEpisodeIndex = live.episode;
                                    mVideoActivity.reOpen(Uri.parse(live.url), live.name, true, mEpisodeIndex);
                                }
                            }
                        }
                    });
                    if (show) {
                        // Selection runs before the list is made visible; setSelection itself also
                        // makes the list visible when the row differs.
                        setSelection(mEpisodePosition);
                        mLoading.setVisibility(View.GONE);
                        mEpisodeListView.setVisibility(View.VISIBLE);
                        mEpisodeListView.requestFocus();
                    }
                } else {
                    ToastUtils.showToast(com.tordevia.core.R.string.checknetwork);
                }
            }
        }.execute();
    }

    /**
     * 加载频道列表
     */
    private void loadLiveEpisode() {
        new AsyncTask<Void, Void, ArrayList<POEpisode>>() {
            // The category this load is for. Its reply is cached only while it is still current.
            private final String category = mCategory;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mLoading.setVisibility(View.VISIBLE);
                mEpisodeListView.setVisibility(View.GONE);
                // The title comes from the live key paired with the current category; with no
                // match the previous title stays.
                int j = mLiveKeys.length;
                for (int i = 0; i < j; i++) {
                    if (IsUtils.equals(mLiveValues[i], mCategory)) {
                        mTitle.setText(mLiveKeys[i]);
                        break;
                    }
                }
            }

            @Override
            protected ArrayList<POEpisode> doInBackground(Void... params) {
                // mJson is read once into a local, so the fetch check and the parse use the same
                // text.
                String json = mJson;
                if (StringUtils.isEmpty(json)) {
                    // The whole response body is cached while its category is still current; the
                    // channel array is read from its "list" field below.
                    String body = BaseAPI.getRequestString("http://tv1.media.example/tvlive.php?catalog=" + category, null);
                    if (!StringUtils.isEmpty(body)) {
                        json = body;
                        // E.g. if a second channel step changes mCategory before this reply
                        // arrives, this body still fills this list but is not stored as the new
                        // category's cache.
                        if (IsUtils.equals(category, mCategory)) {
                            mJson = body;
                        }
                    }
                }
                if (!StringUtils.isEmpty(json)) {
                    try {
                        // Unlike the demand cache, live text is a whole object, and its "list"
                        // array is read on every parse.
                        JSONArray list = new JSONObject(json).optJSONArray("list");
                        if (list != null) {
                            ArrayList<POEpisode> result = new ArrayList<>();
                            int j = list.length();
                            for (int i = 0; i < j; i++) {
                                JSONObject item = list.optJSONObject(i);
                                String name = item.optString("zhname");
                                // The channel whose name equals mDisplayName sets
                                // mEpisodePosition; with no match the previous position remains.
                                if (IsUtils.equals(mDisplayName, name)) {
                                    mEpisodePosition = i;
                                }

                                // Row title is the 1-based number, a tab and the channel name,
                                // e.g. "3\tName" for the third item.
                                String title = String.format("%d\t%s", i + 1, name);
                                // Built without an episode number, since live rows are reopened
                                // without one.
                                result.add(new POEpisode(title, name, item.optString("url")));
                            }
                            return result;
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<POEpisode> result) {
                super.onPostExecute(result);
                if (result != null) {
                    mEpisodeArrayAdapter = new EpisodeArrayAdapter(getContext(), R.layout.list_item_demand_category, android.R.id.text1, result);
                    mEpisodeListView.setAdapter(mEpisodeArrayAdapter);
                    mEpisodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (mEpisodeArrayAdapter != null) {
                                POEpisode live = mEpisodeArrayAdapter.getItem(position);
                                if (mVideoActivity != null) {
                                    mEpisodePosition = position;
                                    Logger.e("[VideoEpisodeView]name:" + live.name + " url:" + live.url);
                                    // Live rows reopen without an episode index and leave
                                    // mEpisodeIndex as it was.
                                    mVideoActivity.reOpen(Uri.parse(live.url), live.name, true);
                                }
                            }
                        }
                    });
                    // Unlike the demand loader, the live list is always displayed and focused once
                    // loaded.
                    setSelection(mEpisodePosition);
                    mLoading.setVisibility(View.GONE);
                    mEpisodeListView.setVisibility(View.VISIBLE);
                    mEpisodeListView.requestFocus();

                } else {
                    ToastUtils.showToast(com.tordevia.core.R.string.checknetwork);
                }
            }
        }.execute();
    }

    /**
     * Binds each POEpisode's title into text1 of a list_item_episode row, reusing convertView when
     * one is given.
     */
    private class EpisodeArrayAdapter extends ArrayAdapter<POEpisode> {
        public EpisodeArrayAdapter(Context context, int resource, int textViewResourceId, List<POEpisode> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // getView inflates this layout itself, so rows use it rather than the layout
                // passed to the constructor.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_episode, null);
            }
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            POEpisode live = getItem(position);
            text.setText(live.title);
            return convertView;
        }
    }
}
