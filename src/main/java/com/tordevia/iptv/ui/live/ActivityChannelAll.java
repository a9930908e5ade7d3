/*
 * Shows a grid of every live channel, loaded as JSON from the tvlive endpoint and drawn as square
 * tiles. Tapping a tile plays the channel in the live player or, when opened with from=favorite,
 * writes it into a given favourites slot and closes. A long press, or the menu key on a selected
 * tile, adds or removes the channel as a favourite in the local database, keyed by vid; new
 * favourites take the lowest free position. Subclasses set category before refresh to narrow the
 * list.
 */
package com.tordevia.iptv.ui.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.core.db.DbHelper;
import com.tordevia.core.log.Logger;
import com.tordevia.core.ui.base.SingleFragmentActivity;
import com.tordevia.core.ui.base.fragment.FragmentList;
import com.tordevia.core.utils.DeviceUtils;
import com.tordevia.core.utils.StringUtils;
import com.tordevia.core.utils.ToastUtils;
import com.tordevia.iptv.api.BaseAPI;
import com.tordevia.iptv.po.POLive;
import com.tordevia.iptv.ui.help.VideoHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts FragmentChannelAll as its single pane.
 */
public class ActivityChannelAll extends SingleFragmentActivity {

    @Override
    protected Fragment onCreatePane() {
        return new FragmentChannelAll();
    }
    
    public static class FragmentChannelAll extends FragmentList<POLive> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        /** 类型 **/
        protected String category;
        /**
         * Raw body of the last response, written by loadData here and in the category subclass.
         */
        protected String mJsonData;
        /**row height **/
        protected int mGridHeight;
        /** row space **/
        protected int mGridSpace;
        
        /**
         * Favourites slot to fill when mFrom is "favorite"; it stays 0 when no arguments were
         * given.
         */
        private int mTargetPosition;
        /**
         * Switches tile clicks from playback to filling a favourites slot; null when the fragment
         * has no arguments.
         */
        private String mFrom;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 获取间隔
            mGridSpace = getResources().getDimensionPixelSize(R.dimen.dip_5);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_live_channel_all, container, false);
        }
        
        @Override
        protected void onComplate(List<POLive> mTempValues, String errorMsg) {
            super.onComplate(mTempValues, errorMsg);
            // The load can finish after the fragment has left its activity, so the views are
            // touched only while it is still added.
            if(isAdded()){
                mListView.setVisibility(View.VISIBLE);
                // Focus moves to the grid so remote-control navigation starts on the channels.
                mListView.requestFocus();
            }

        }
        
        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            if(getArguments()!=null){
                mFrom = getArguments().getString("from");
                mTargetPosition = getArguments().getInt("position");
            }
            int w = DeviceUtils.getScreenWidth(getActivity());
            int sideWidth = getResources().getDimensionPixelSize(R.dimen.dip_80) * 2;
            // Width left after two dip_80 side margins and five gaps, split into six square cells:
            // a 1280 px screen with 80 px margins and 5 px gaps gives (1280 - 160 - 25) / 6 = 182
            // px.
            int dpw = w - sideWidth - mGridSpace * 5;
            mGridHeight = dpw / 6;
            mListView.setOnItemClickListener(this);
            mListView.setOnItemLongClickListener(this);
            
            mListView.setOnKeyListener(new View.OnKeyListener() {
                /**
                 * return true:表示不回传操作
                 * return false:表示继续回传操作
                 */
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on key up keeps one press from toggling twice.
                    if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction()==KeyEvent.ACTION_UP){
                        int position = mListView.getSelectedItemPosition();
                        // getSelectedItemPosition is negative when nothing is selected; the event
                        // then goes on to other handlers.
                        if(position>= 0 && position < getCount()){
                            favoriteItem(position);
                            return true;
                        }else{
                            return false;//界面无焦点，不执行
                        }             
                    }
                    return false;
                }
            });
            refresh();
        }
        
        /**
         * Asks for confirmation first; the database changes only when the yes button is pressed.
         */
        final void favoriteItem(final int position) {
            final POLive item = getItem(position);
            final DbHelper<POLive> dbHelper = new DbHelper<POLive>();
            // A stored row with the same vid means the channel is already a favourite.
            final POLive old = dbHelper.query(POLive.class, "vid", item.vid);
            if (old != null) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.app_favorite_cancel)
                .setMessage(R.string.app_favorite_cancel_dialog)
                .setPositiveButton(com.tordevia.core.R.string.dialog_yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dbHelper.remove(old);
                        ToastUtils.showToast(R.string.live_channel_favorite_cancel);
                    }
                }).setNeutralButton(com.tordevia.core.R.string.dialog_no,null).show();
            }else {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.live_channel_favorite)
                .setMessage(R.string.live_channel_favorite_dialog)
                .setPositiveButton(com.tordevia.core.R.string.dialog_yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 取第一个空闲的收藏位置，没有则排在最后
                        int slot = 0;
                        // Rows come sorted by position, so the first index whose position differs
                        // is a gap: positions 0, 1, 3 give slot 2; 0, 1, 2 give slot 3; no rows
                        // give 0.
                        List<POLive> olds = dbHelper.queryForAllOrderby(POLive.class, "position");
                        if(olds!=null){
                            slot = olds.size();
                            for(int i=0,j=olds.size();i<j;i++){
                                if(olds.get(i).position!=i){
                                    slot = i;
                                    break;
                                }
                            }
                        }
                        item.position = slot;
                        dbHelper.create(getItem(position));
                        ToastUtils.showToast(R.string.live_channel_favorite_success);
                    }
                }).setNeutralButton(com.tordevia.core.R.string.dialog_no, null).show();
            }
        }
        
        @Override
        protected List<POLive> loadData() {
            ArrayList<POLive> result = new ArrayList<POLive>();
            // The body is expected to be a JSON object whose "list" array holds one object per
            // channel.
            mJsonData = BaseAPI.getRequestString("http://api.example/tvlive.php?catalog=all", null);
            // An empty response leaves an empty list with no error message set; a parse error is
            // reported as a failed load.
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
                throw new RuntimeException(getString(R.string.maybe_know_load_failed), e);
            }
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_damend, null);
                holder=new ViewHolder(convertView);
                // Square cell: width and height both use mGridHeight, computed in onViewCreated
                // before the first refresh.
                convertView.setLayoutParams(new AbsListView.LayoutParams(mGridHeight,mGridHeight));
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            POLive item = getItem(position);
            // Clearing the icon keeps a recycled tile from showing the previous channel's image.
            if (mImageFetcher != null && !StringUtils.isEmpty(item.icon)) {
                mImageFetcher.loadImage(item.icon, holder.icon);
            } else {
                holder.icon.setImageDrawable(null);
            }
            holder.title.setText(item.name);
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            POLive item = getItem(position);
            // 处理收藏点击
            if("favorite".equals(mFrom)){
                DbHelper<POLive> dbHelper = new DbHelper<POLive>();
                // 通过位置查询
                POLive old = dbHelper.query(POLive.class, "position", mTargetPosition);
                // 不为空，删除
                if(old!=null){
                    dbHelper.remove(old);
                    
                }
                // 添加
                item.position = mTargetPosition;
                // The earlier holder of mTargetPosition was removed above, so the tapped channel
                // takes over that slot.
                dbHelper.create(item);
                // 关闭界面
                finish();
            } else{
                // 播放直播
                Intent intent = new Intent();
                // Live playback uses the class VideoHelper returns; the channel URL travels as the
                // intent's data.
                intent.setClass(getActivity(), VideoHelper.getVideoLiveActivity());
                intent.setData(Uri.parse(item.url));
                intent.putExtra("type", "live");
                // The base grid leaves category null, so the player receives "all"; the category
                // subclass passes its own value.
                if(StringUtils.isEmpty(category)){
                    intent.putExtra("category", "all");
                }else{
                    intent.putExtra("category", category);
                }
                intent.putExtra("displayName", item.name);
                // Started through the activity, so the result is delivered to the activity's
                // onActivityResult rather than to this fragment.
                getActivity().startActivityForResult(intent,9999);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Logger.e("[ActivityChannelAll]onItemLongClick..."+position);
            DbHelper<POLive> dbHelper = new DbHelper<POLive>();
            POLive item = this.getItem(position);
            
            // Same toggle as favoriteItem but without a dialog: a matching vid removes the
            // favourite at once.
            POLive old = dbHelper.query(POLive.class, "vid", item.vid);
            if (old != null) {
                dbHelper.remove(old);
                ToastUtils.showToast(R.string.live_channel_favorite_cancel);
            } else {
                // 取第一个空闲的收藏位置，没有则排在最后
                int pos = 0;
                // Same gap search as in favoriteItem: the lowest unused position, or the number of
                // favourites when none is free.
                List<POLive> olds = dbHelper.queryForAllOrderby(POLive.class, "position");
                if(olds!=null){
                    pos = olds.size();
                    for(int i=0,j=olds.size();i<j;i++){
                        if(olds.get(i).position!=i){
                            pos = i;
                            break;
                        }
                    }
                }
                
                
                item.position = pos;
                dbHelper.create(getItem(position));
                ToastUtils.showToast(R.string.live_channel_favorite_success);
            }
            
            
            
            // Returning true consumes the long press, so onItemClick does not also run for it.
            return true;
        }
    }
    
    /**
     * Holds the icon and title views in the tile's tag so recycled tiles skip findViewById.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView title;

        public ViewHolder(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.icon);
            title = (TextView) convertView.findViewById(R.id.title);
        }
    }
}
