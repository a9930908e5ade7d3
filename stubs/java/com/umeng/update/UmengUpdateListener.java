// Stand-in for the Umeng update SDK (com.umeng.update): the callback UmengUpdateAgent answers through.
package com.umeng.update;

public interface UmengUpdateListener {
	/** updateStatus 0: an update is available (updateInfo set), 1: no update, 2: not on Wi-Fi. */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
