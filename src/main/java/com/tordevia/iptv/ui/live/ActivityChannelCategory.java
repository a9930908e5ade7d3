/*
 * Shows the live channels of one category by reusing the all-channels grid with a
 * category-specific URL. The category comes from the fragment arguments and is stored before the
 * parent's onViewCreated runs, because that method calls refresh and the load reads the field.
 * Playback from this grid passes the same category on to the player.
 */
package com.tordevia.iptv.ui.live;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.callador.tv.R;
import com.tordevia.core.ui.base.SingleFragmentActivity;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.iptv.api.BaseAPI;
import com.tordevia.iptv.po.POLive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 频道、分类
 */
public class ActivityChannelCategory extends SingleFragmentActivity {

    @Override
    protected Fragment onCreatePane() {
        return new FragmentChannelCategory();
    }

    public static final class FragmentChannelCategory extends ActivityChannelAll.FragmentChannelAll {
        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            // Arguments are required here: they are read without the null check the parent uses.
            category = getArguments().getString("category");
            super.onViewCreated(v, savedInstanceState);
            // Only cctv and satetv get their own title; other categories keep whatever title the
            // parent set.
            if("cctv".equals(category)){
                titleText.setText(R.string.live_channel_category_1);
                
            }else if("satetv".equals(category)){
                titleText.setText(R.string.live_channel_category_2);
                
            }
        }

        @Override
        protected List<POLive> loadData() {
            ArrayList<POLive> result = new ArrayList<POLive>();
            // Parsing matches the parent, with catalog set to the category; a null category puts
            // the text "catalog=null" in the URL.
            mJsonData = BaseAPI.getRequestString("http://api.example/tvlive.php?catalog="+category, null);
            try {
                if (!StringUtils.isEmpty(mJsonData)) {
                    JSONArray list = new JSONObject(mJsonData).optJSONArray("list");
                    if (list != null) {
                        POLive movie;
                        JSONObject item;
                        for (int i = 0, j = list.length(); i < j; i++) {
                            item = list.optJSONObject(i);
                            movie = new POLive();
                            movie.name = item.optString("zhname");
                            movie.icon = item.optString("icon");
                            movie.vid = item.optString("vid");
                            movie.url = item.optString("url");
                            movie.category = item.optString("catalog");
                            result.add(movie);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }
    }
    
   
}
