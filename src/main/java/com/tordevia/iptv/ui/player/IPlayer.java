/*
 * Declares three reOpen overloads, optionally taking new media, title, start flag and episode.
 */
package com.tordevia.iptv.ui.player;

import android.net.Uri;

public interface IPlayer {
	void reOpen();
	void reOpen(Uri uri, String displayName, boolean fromStart);
	void reOpen(Uri uri, String displayName, boolean fromStart, int episodeIndex);
}
