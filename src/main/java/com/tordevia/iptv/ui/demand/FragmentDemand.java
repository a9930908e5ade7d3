/*
 * Shows the on-demand catalogue: a category list at the side and a list of movie tiles loaded from
 * the pagination endpoint for the chosen category. Picking a category stores its query string in
 * mQuery and calls refresh, which runs the FragmentList hooks onPreLoad and loadData; getView then
 * draws each POMovie. Entry 0 of the category list opens search instead of filtering. Tapping a
 * tile opens VideoDetailActivity with the tile's vid and the catalog taken from the current query.
 */
package com.tordevia.iptv.ui.demand;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.core.ui.base.fragment.FragmentList;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.iptv.api.BaseAPI;
import com.tordevia.iptv.po.POMovie;
import com.tordevia.iptv.ui.movie.VideoDetailActivity;
import com.tordevia.iptv.ui.other.SearchActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 点播
 */
public class FragmentDemand extends FragmentList<POMovie> implements AdapterView.OnItemClickListener{
    
    /**
     * Query string appended to the pagination URL and read again by onItemClick, so changing it
     * and refreshing changes both what is loaded and which category the detail screen receives.
     */
    private String mQuery;
    /**
     * Tile height in pixels; it stays 0 until the category list has been laid out, and getView
     * reads it for every newly inflated tile.
     */
    protected int mGridHeight;
    protected int mGridSpace;
    private ListView mCategoryListView;
    /**
     * Query values indexed like the labels in the category list, so the two string arrays must
     * keep the same order and length.
     */
    private String[] mCategoryQuery;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGridSpace = getResources().getDimensionPixelSize(R.dimen.dip_5);
        mCategoryQuery = getResources().getStringArray(R.array.demand_category_value);
        // Index 0 belongs to the search entry, so the first real category, index 1, is the
        // default; the value array therefore needs at least two entries.
        mQuery = mCategoryQuery[1];
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_demand, container, false);
    }
    
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {  
        super.onViewCreated(v, savedInstanceState);
        mCategoryListView = (ListView)v.findViewById(R.id.demand_category);
        mCategoryListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener on its first call means the height is computed once, not
                // on every later layout pass.
                mCategoryListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Two tiles and one gap fill the list's height: a 600 px list with a 5 px gap
                // gives (600 - 5) / 2 = 297 px.
                mGridHeight =( mCategoryListView.getHeight()-mGridSpace)/2;
            }
        });
        mCategoryListView.setOnItemClickListener(mCategoryOnItemClickListener);
        mListView.setOnItemClickListener(this);
        fillCategory();
        refresh();
    }
    
    private void fillCategory() {
        mCategoryListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item_demand_category, getResources().getStringArray(R.array.demand_category)));
    }
    
    private AdapterView.OnItemClickListener mCategoryOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the search entry rather than a category, so it leaves mQuery unchanged
            // and does not reload.
            if(position==0){
                startActivity(SearchActivity.class);
            }else{
                mQuery = mCategoryQuery[position];
                refresh();
            }
        }  
    };
    
    @Override
    protected void onPreLoad() {
        super.onPreLoad();
        // Only a full refresh hides the old tiles and shows the progress view; other loads keep
        // the current list visible.
        if (isRefresh) {
            mListView.setVisibility(View.GONE);
            if (mProgressView != null) {
                mProgressView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    protected List<POMovie> loadData() {
        ArrayList<POMovie> result = new ArrayList<POMovie>();
        // The response is expected to be a JSON object whose "results" array holds one object per
        // movie.
        String body = BaseAPI.getRequestString("http://api.example/pagination.php?" + mQuery, null);
        try {
            if (!StringUtils.isEmpty(body)) {
                JSONArray list = new JSONObject(body).optJSONArray("results");
                if (list != null) {
                    POMovie movie;
                    JSONObject item;
                    for (int i = 0, j = list.length(); i < j; i++) {
                        // optString gives an empty string for a missing key; an element that is
                        // not an object leaves item null, and the resulting exception is handled
                        // by the catch below.
                        item = list.optJSONObject(i);
                        movie = new POMovie();
                        movie.cname = item.optString("zhname");
                        movie.thumbnail = item.optString("poster");
                        movie.vid = item.optString("vid");
                        result.add(movie);
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure stores a message; the list shows it and keeps its earlier items.
            mErrorMsg = getString(R.string.maybe_know_load_failed);
        }
        return result;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_damend, null);
            // The height is fixed when a tile is inflated, and recycled tiles keep the height they
            // were created with.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, mGridHeight));
            holder=new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
      
        POMovie item = getItem(position);
        // Clearing the image when there is no thumbnail keeps a recycled tile from showing the
        // previous movie's poster.
        if (mImageFetcher != null && !StringUtils.isEmpty(item.thumbnail)) {
            mImageFetcher.loadImage(item.thumbnail, holder.icon);
        } else {
            holder.icon.setImageDrawable(null);
        }
        holder.title.setText(item.cname);
        return convertView;
    }
    
    public static class ViewHolder {
        public ImageView icon;
        public TextView title;

        public ViewHolder(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.icon);
            title = (TextView) convertView.findViewById(R.id.title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(),VideoDetailActivity.class);
        // The category is cut from mQuery by StringUtils.substring with the markers "catalog=" and
        // "&".
        intent.putExtra("category",StringUtils.substring(mQuery, "catalog=", "&"));
        intent.putExtra("vid",getItem(position).vid);
        startActivity(intent);
    }

}
