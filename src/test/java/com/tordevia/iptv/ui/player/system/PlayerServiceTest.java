/*
 * Binds PlayerService in the same process and drives it with ShadowMediaPlayer media registered
 * per data source. The sources are a 120 s movie, a 60 s stream that raises an error 1 s into
 * play, and one whose setup throws. A dynamic proxy records the names of the VPlayerListener
 * callbacks in order, and each assertion compares the sequence an initialize call produces.
 * Results of prepare appear only after the main looper is idled.
 */
package com.tordevia.iptv.ui.player.system;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	@Test
	public void boundClientOpensPlaysSeeksAndHearsErrors() {
		Context context = RuntimeEnvironment.getApplication();
		Uri movie = Uri.parse("http://tv1.media.example/vod/m1001.m3u8");
		Uri broken = Uri.parse("http://tv1.media.example/vod/m1002.m3u8");
		// MediaInfo takes the duration in ms and a preparation delay, here 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, movie), new MediaInfo(120000, 0));
		MediaInfo failing = new MediaInfo(60000, 0);
		// The error fires 1000 ms into playback of this source.
		failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, broken), failing);

		PlayerService service = ((PlayerService.LocalBinder) Robolectric.buildService(PlayerService.class).create().get()
				.onBind(new Intent(context, PlayerService.class))).getService();
		final List<String> calls = new ArrayList<String>();
		// The handler records every callback's method name and returns null either way.
		PlayerService.VPlayerListener listener = (PlayerService.VPlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PlayerService.VPlayerListener.class }, (proxy, method, args) -> calls.add(method.getName()) ? null : null);

		// The first initialize returns false and reports only onOpenStart; the duration stays 0
		// until the looper runs the prepare. The 0.25f start fraction then places the position at
		// 30000 ms of 120000.
		assertFalse(service.initialize(movie, "长城", false, 0.25f, listener, -1, false));
		assertEquals(Arrays.asList("onOpenStart"), calls);
		assertEquals(0, service.getDuration());
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("onOpenStart", "onOpenSuccess"), calls.subList(0, 2));
		assertEquals(120000, service.getDuration());
		assertEquals(30000, service.getCurrentPosition());
		service.start();
		assertTrue(service.isPlaying());
		// Half of 120000 ms gives the 60000 ms position asserted after idling.
		service.seekTo(0.5f);
		ShadowLooper.idleMainLooper();
		assertEquals(60000, service.getCurrentPosition());
		service.stop();
		assertFalse(service.isPlaying());

		calls.clear();
		// Initializing the same Uri again returns true and reports start and success at once,
		// without idling.
		assertTrue(service.initialize(movie, "长城", false, 0, listener, -1, false));
		assertEquals(Arrays.asList("onOpenStart", "onOpenSuccess"), calls);

		calls.clear();
		// The failing stream opens normally and reports onOpenFailed one second into play.
		service.initialize(broken, "海上明月", false, 0, listener, -1, false);
		ShadowLooper.idleMainLooper();
		service.start();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("onOpenStart", "onOpenSuccess", "onOpenFailed"), calls);

		// a stream that cannot be set up fails at once; an error with no listener left is dropped
		calls.clear();
		Uri unreachable = Uri.parse("http://tv1.media.example/vod/none.m3u8");
		// setDataSource throws for this source, so onOpenFailed follows onOpenStart at once.
		ShadowMediaPlayer.addException(DataSource.toDataSource(context, unreachable), new IOException("unreachable"));
		service.initialize(unreachable, "无", false, 0, listener, -1, false);
		assertEquals(Arrays.asList("onOpenStart", "onOpenFailed"), calls);
		service.initialize(broken, "海上明月", false, 0, listener, -1, false);
		ShadowLooper.idleMainLooper();
		service.start();
		// The listener is cleared before the scheduled error fires, so no callback is recorded and
		// the player is not playing afterwards.
		service.setVPlayerListener(null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(service.isPlaying());
	}
}
