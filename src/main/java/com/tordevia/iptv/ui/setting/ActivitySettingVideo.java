/*
 * Shows a video settings screen with a decoder row, hosted in a single-fragment activity. Its
 * nested fragment, which is separate from the one in ActivitySettingSoft despite the shared name,
 * inflates activity_setting_video. It shows the label from the setting_prefer_hw array at the
 * index stored under "setting_decoder". Releasing D-pad left or right on the row flips that value
 * between 0 and 1. Because both settings screens read and write the same key, a change made on
 * either screen shows on the other.
 */
package com.tordevia.iptv.ui.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callador.tv.R;
import com.tordevia.core.log.Logger;
import com.tordevia.core.preference.PreferenceUtils;
import com.tordevia.core.ui.base.SingleFragmentActivity;
import com.tordevia.core.ui.base.fragment.FragmentBase;

public class ActivitySettingVideo extends SingleFragmentActivity {
	
	@Override
	protected Fragment onCreatePane() {
		// The fragment built here is the nested class below, not the one in ActivitySettingSoft.
		return new FragmentSettingSoft();
	}

	public static class FragmentSettingSoft extends FragmentBase implements View.OnKeyListener {

	    private String[] mDecoderValues;
	    
	    private TextView mSettingDecoder;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Labels are loaded before the view exists, so updateDecoder can run as soon as
            // onViewCreated finds the TextView.
            mDecoderValues = getResources().getStringArray(R.array.setting_prefer_hw);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_setting_video, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            
            mSettingDecoder = (TextView) view.findViewById(R.id.setting_decoder_value);
            view.findViewById(R.id.setting_decoder).setOnKeyListener(this);
            // Fills the label from the current preference as soon as the view is bound.
            updateDecoder();
        }

        private void updateDecoder() {
            if (mDecoderValues != null) {
                // For example, a stored value of 1 shows the second label in the array.
                String decoder = mDecoderValues[PreferenceUtils.getInt("setting_decoder", 0)];
                mSettingDecoder.setText(decoder);
            }
        }
        
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acting only on ACTION_UP keeps one press to one toggle.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        Logger.e("[ActivitySettingSoft]onKey" + keyCode + ":" + event.getAction());
                        
                        switch (v.getId()) {
                            case R.id.setting_decoder:
                                // toggle between the two decoder options
                                if (PreferenceUtils.getInt("setting_decoder", 0) == 0) {
                                    PreferenceUtils.put("setting_decoder", 1);
                                } else {
                                    PreferenceUtils.put("setting_decoder", 0);
                                }
                                updateDecoder();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Not consuming the event leaves D-pad navigation to the default handling.
            return false;
        }
	}

}
