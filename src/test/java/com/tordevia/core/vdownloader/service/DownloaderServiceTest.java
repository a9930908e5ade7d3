/*
 * Runs DownloaderService against ContentServer and a DownloaderProvider registered in setUp, and
 * reads each download's state back from the provider's rows and the service's broadcasts. The
 * tests cover a plain HTTP download with progress, resuming with Range and If-Range, redirects,
 * m3u8 segments, deletion mid-download, an unsupported scheme and waiting for Wi-Fi. The helpers
 * poll in real time through Screens.settle, because downloads run on background threads.
 */
package com.tordevia.core.vdownloader.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordevia.Screens;
import com.tordevia.core.vdownloader.provider.DownloaderProvider;
import com.yixia.vdownloader.VDownloaderConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {
	private static final String HOST = "http://tv1.media-host.example";
	private ServiceController<DownloaderService> controller;
	private DownloaderService service;

	@Before
	public void setUp() {
		ContentServer.start();
		// 嵌入本库的应用注册provider并启动服务
		Robolectric.buildContentProvider(DownloaderProvider.class).create(VDownloaderConfig.AUTHORITY);
		// Wi-Fi starts connected so a download begins at once; deleteOfflineAndUnknownStreams
		// turns it off to test waiting.
		wifi(true);
		controller = Robolectric.buildService(DownloaderService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// Release comes before destroy, so no hold set by a test outlives it.
		ContentServer.release();
		controller.destroy();
	}

	@Test
	public void httpDownloadFillsRowFileAndProgress() throws Exception {
		String url = HOST + "/vd/one.mp4";
		byte[] body = bytes(200000, 3);
		ContentServer.put("/vd/one.mp4", body);
		service.startDownload("长城", url, HOST + "/vd/one.jpg", 7, 9);
		// The row is read right after startDownload returns, so it was inserted before the call
		// returned.
		ContentValues row = row(url);
		assertEquals("长城", row.getAsString("title"));
		assertEquals(7, (int) row.getAsInteger("external_id"));
		assertEquals(9, (int) row.getAsInteger("ext1"));
		assertEquals(DownloaderProvider.DOWLADER_ROOT + "/a0030c833a3dd4ff91129092ff155578.mv", row.getAsString("_data"));
		awaitStatus(url, 0);
		assertArrayEquals(body, Files.readAllBytes(new File(row.getAsString("_data")).toPath()));
		assertEquals(100, (int) row(url).getAsInteger("percent"));
		List<Long> percents = percents(url);
		// The first broadcast percent lies strictly between 0 and 100, so progress was sent during
		// the download and not only at its end.
		assertTrue(percents.toString(), percents.get(0) > 0 && percents.get(0) < 100);
		assertEquals(100L, (long) percents.get(percents.size() - 1));

		int requests = ContentServer.fileRequests.size();
		// Starting a finished URL again changes nothing: the status is the same, there is still
		// one row, and no new request reaches the server.
		service.startDownload("长城", url, null, 7, 9);
		assertEquals(0, (int) row(url).getAsInteger("status"));
		assertEquals(1, count());
		assertEquals(requests, ContentServer.fileRequests.size());
	}

	@Test
	public void interruptedHttpDownloadResumesWithRangeOrRestartsOnNewETag() throws Exception {
		byte[] a = bytes(262144, 1), b = bytes(200000, 5);
		File file = interrupt("/vd/two.mp4", a, false);
		assertEquals(2, (int) row(HOST + "/vd/two.mp4").getAsInteger("status"));
		String etag = new URL(HOST + "/vd/two.mp4").openConnection().getHeaderField("ETag");
		long reached = file.length();
		service.toggleDownload(HOST + "/vd/two.mp4");
		awaitStatus(HOST + "/vd/two.mp4", 0);
		// The resume asked for the bytes from where the file stopped, here 131072 of 262144,
		// together with the ETag read above.
		assertTrue(ContentServer.fileRequests.contains("/vd/two.mp4 bytes=" + reached + "- " + etag));
		assertArrayEquals(a, Files.readAllBytes(file.toPath()));
		// Even though the download restarted partway, no percent may go above 100.
		for (long percent : percents(HOST + "/vd/two.mp4"))
			assertTrue(percent + "%", percent <= 100);

		// 文件已变(ETag不同):If-Range使服务器发回整个文件
		file = interrupt("/vd/three.mp4", a, true);
		ContentServer.put("/vd/three.mp4", b);
		service.toggleDownload(HOST + "/vd/three.mp4");
		awaitStatus(HOST + "/vd/three.mp4", 0);
		// b is 200000 bytes and the file must equal b alone, so the 131072 stale bytes were
		// replaced rather than kept or appended to.
		assertArrayEquals(b, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void movedFileIsDownloadedFromWhereItMoved() throws Exception {
		byte[] body = bytes(200000, 6);
		ContentServer.put("/vd/six.mp4", body);
		// moved.mp4 is answered with a redirect to six.mp4, yet the row stays under the URL first
		// asked for.
		ContentServer.move("/vd/moved.mp4", HOST + "/vd/six.mp4");
		service.startDownload("搬", HOST + "/vd/moved.mp4", null, 0, 0);
		awaitStatus(HOST + "/vd/moved.mp4", 0);
		assertArrayEquals(body, Files.readAllBytes(new File(row(HOST + "/vd/moved.mp4").getAsString("_data")).toPath()));
		for (long percent : percents(HOST + "/vd/moved.mp4"))
			assertTrue(percent + "%", percent <= 100);
	}

	@Test
	public void m3u8IsDownloadedSegmentBySegment() throws Exception {
		String url = "http://tv1.media.example/vod/m1001.m3u8";
		service.startDownload("长城", url, null, 0, 0);
		awaitStatus(url, 0);
		// 95秒: 十个分段 0.ts .. 9.ts
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (int i = 0; i < 10; i++)
			try (InputStream in = new URL("http://tv1.media.example/vod/m1001/" + i + ".ts").openStream()) {
				expected.write(in.readAllBytes());
			}
		// The saved file must be the ten segments joined in order, each fetched straight from the
		// server for comparison.
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(row(url).getAsString("_data")).toPath()));
	}

	@Test
	public void deleteOfflineAndUnknownStreams() throws Exception {
		String url = HOST + "/vd/four.mp4";
		ContentServer.put("/vd/four.mp4", bytes(100000, 2));
		ContentServer.hold("/vd/four.mp4", 65536);
		service.startDownload("删", url, null, 0, 0);
		File file = new File(row(url).getAsString("_data"));
		// The hold stops the body at 65536 of 100000 bytes, so the delete lands while the download
		// is still running.
		await(() -> file.length() == 65536);
		service.delete(url);
		assertNull(row(url));
		ContentServer.release();
		await(() -> !service.isRunning());
		// Once the download thread has ended, the row is still gone, so ending does not write it
		// back.
		assertNull(row(url));

		service.startDownload("ftp", "ftp://tv1.media.example/vd/x.mp4", null, 0, 0);
		// A non-HTTP URL ends in status 3.
		awaitStatus("ftp://tv1.media.example/vd/x.mp4", 3);

		// 无Wi-Fi时只插入行,等待(4)到startAll
		wifi(false);
		url = HOST + "/vd/five.mp4";
		ContentServer.put("/vd/five.mp4", bytes(1000, 4));
		int requests = ContentServer.fileRequests.size();
		service.startDownload("等", url, null, 0, 0);
		Screens.settle(300);
		assertEquals(4, (int) row(url).getAsInteger("status"));
		assertEquals(requests, ContentServer.fileRequests.size());
		wifi(true);
		service.startAll();
		awaitStatus(url, 0);
	}

	/** Starts path's download, holds the server after half the body and stops it there (by toggle or stop). */
	private File interrupt(String path, byte[] body, boolean toggle) {
		ContentServer.put(path, body);
		ContentServer.hold(path, body.length / 2);
		service.startDownload(path, HOST + path, null, 0, 0);
		File file = new File(row(HOST + path).getAsString("_data"));
		await(() -> file.length() == body.length / 2);
		assertEquals(1, (int) row(HOST + path).getAsInteger("status"));
		if (toggle)
			service.toggleDownload(HOST + path);
		else
			service.stopDownload(HOST + path);
		// Both stop and toggle set status 2 before returning, while the held server still keeps
		// the thread waiting.
		assertEquals(2, (int) row(HOST + path).getAsInteger("status"));
		ContentServer.release();
		// Waiting for the service to go idle keeps the caller's next step from racing the old
		// download thread.
		await(() -> !service.isRunning());
		return file;
	}

	private static byte[] bytes(int size, int seed) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * seed + i / 997);
		return b;
	}

	private static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is marked available either way and connected only when on.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
	}

	private static ContentValues row(String url) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DownloaderProvider.CONTENT_URI, null, "url=?", new String[] { url }, null)) {
			// Returns null when no row has this URL, which is how a deleted download shows.
			if (!c.moveToFirst())
				return null;
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, values);
			return values;
		}
	}

	private static int count() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DownloaderProvider.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** The percents broadcast for url, in order. */
	private static List<Long> percents(String url) {
		List<Long> out = new ArrayList<Long>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (DownloaderService.BROADCAST_DOWNLOAD_ACTION.equals(i.getAction()) && url.equals(i.getStringExtra("url")) && i.getIntExtra("inf", 0) == 101)
				out.add(i.getLongExtra("ext", -1));
		return out;
	}

	private static void awaitStatus(String url, int status) {
		await(() -> row(url) != null && row(url).getAsInteger("status") == status);
	}

	private static void await(BooleanSupplier done) {
		// Polls up to 200 rounds of 50 ms, about ten seconds, then fails the test if the condition
		// still does not hold.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Screens.settle(50);
		assertTrue(done.getAsBoolean());
	}
}
