/*
 * Downloads an HLS stream into one file for VideoDownloader. start fetches and parses the
 * playlist, truncates the target, then copies each segment in turn through copy, reporting speed
 * and progress through onInfo and failures through onError; either listener may be null. Network
 * failures rewind to the segment's start and retry from one shared budget. Thread interruption is
 * checked inside copy and after every segment and ends the run with ERR_INTERUPT. start blocks
 * until the run ends.
 */
package com.tordevia.core.vdownloader.downloader;

import com.tordevia.core.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads an HLS stream: the m3u8 playlist is fetched and its segments are written one after
 * another into the target file. Each run starts the file over from its first segment.
 */
public class HLSDownloader extends VideoDownloader {
	/**
	 * Retry budget for the whole run, not reset per segment; each network failure spends one try.
	 */
	private static final int TIME_OUT_TRY_COUNT = 8192;
	/**
	 * Read and connect timeouts in milliseconds, set on every connection by open.
	 */
	private static final int TIME_OUT_READ = 10000;
	private static final int TIME_OUT_CONN = 10000;
	private OnInfoListener mOnInfoListener;
	private OnErrorListener mOnErrorListener;
	private String mUrl;
	private String mPath;

	/**
	 * Protected, so code in this package or in subclasses creates instances through this factory.
	 */
	protected static HLSDownloader newInstance(String url, String fullPath, OnInfoListener infoListener, OnErrorListener errorListener){
		return new HLSDownloader(url, fullPath, infoListener, errorListener);
	}

	private HLSDownloader(String url, String path, OnInfoListener infoListener, OnErrorListener errorListener){
		mUrl = url;
		mPath = path;
		mOnInfoListener = infoListener;
		mOnErrorListener = errorListener;
	}

	private HttpURLConnection open(URL url) throws IOException{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIME_OUT_CONN);
		conn.setReadTimeout(TIME_OUT_READ);
		return conn;
	}

	/**
	 * Reads the playlist and resolves every segment line against the playlist's final URL.
	 * A body that does not start with #EXTM3U is not a playlist.
	 */
	private List<URL> readPlaylist() throws IOException, InvalidStreamException{
		HttpURLConnection conn = open(new URL(mUrl));
		BufferedReader reader = null;
		try{
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			// Read after getInputStream, so it is the URL after any redirect, and relative segment
			// lines resolve against where the playlist was actually served.
			URL base = conn.getURL();
			String line = reader.readLine();
			if(line == null || !line.trim().startsWith("#EXTM3U"))
				throw new InvalidStreamException();
			List<URL> segments = new ArrayList<URL>();
			// Lines starting with # are tags and are skipped; every other non-blank line is one
			// segment, so "seg1.ts" resolves to seg1.ts in the playlist's directory.
			while((line = reader.readLine()) != null){
				line = line.trim();
				if(line.length() > 0 && !line.startsWith("#"))
					segments.add(new URL(base, line));
			}
			return segments;
		}finally{
			IOUtils.closeSilently(reader);
			conn.disconnect();
		}
	}

	@Override
	public void start() throws InvalidStreamException {
		// INF_STARTING is reported before any network access.
		onInfo(INF_STARTING, 0);
		List<URL> segments;
		try{
			// InvalidStreamException for a body without #EXTM3U is not caught here and reaches the
			// caller of start.
			segments = readPlaylist();
		}catch(IOException e){
			// An IOException while the thread is interrupted is reported as ERR_INTERUPT rather
			// than ERR_IO_EXCEP.
			if(Thread.currentThread().isInterrupted())
				onError(ERR_INTERUPT, 0);
			else
				onError(ERR_IO_EXCEP, 0);
			return;
		}
		RandomAccessFile raf = null;
		try{
			raf = new RandomAccessFile(mPath, "rw");
			// Truncates earlier content, so a previous partial file is discarded and the output
			// always begins with the first segment.
			raf.setLength(0);
			long startTime = System.currentTimeMillis();
			int tryCount = TIME_OUT_TRY_COUNT;
			int i = 0;
			// An empty playlist skips the loop and completes with an empty file and no progress
			// reports.
			while(i < segments.size()){
				// Kept so a failed segment can be rewritten from the same offset.
				long segmentStart = raf.getFilePointer();
				try{
					copy(segments.get(i), raf);
				}catch(IOException e){
					// A network failure rewrites the segment from its start. Other failures end
					// the download.
					if(Thread.currentThread().isInterrupted()){
						onError(ERR_INTERUPT, 0);
					}else if(NetworkException.isNetworkException(e)){
						if(--tryCount > 0){
							raf.seek(segmentStart);
							// continue leaves i unchanged, so the same segment is fetched again
							// over the bytes written from segmentStart.
							continue;
						}
						onError(ERR_TIME_OUT, 0);
					}else{
						onError(ERR_IO_EXCEP, 0);
					}
					e.printStackTrace();
					return;
				}
				// copy returns normally when interrupted mid-segment, so this check keeps a
				// partial segment from being counted as done.
				if(Thread.currentThread().isInterrupted()){
					onError(ERR_INTERUPT, 0);
					return;
				}
				i++;
				// Speed in bytes per second over the whole run, progress by finished segments.
				long div = System.currentTimeMillis() - startTime;
				if(div > 0)
					onInfo(INF_DOWNLOAD, (long)((raf.getFilePointer() * 1000.0) / div));
				// After 3 of 8 segments this reports 3*100/8 = 37 percent.
				onInfo(INF_PROGRESS, i * 100L / segments.size());
			}
			// Drops bytes left past the end by a segment that was retried.
			raf.setLength(raf.getFilePointer());
			onInfo(INF_COMPLETE, 0);
		}catch(IOException e){
			// Catches failures opening, truncating, seeking or writing the file, as well as the
			// final setLength.
			onError(Thread.currentThread().isInterrupted() ? ERR_INTERUPT : ERR_IO_EXCEP, 0);
			e.printStackTrace();
		}finally{
			IOUtils.closeSilently(raf);
		}
	}

	/**
	 * Writes one segment at the file's current position. Stops early once the thread is
	 * interrupted.
	 */
	private void copy(URL url, RandomAccessFile raf) throws IOException{
		HttpURLConnection conn = open(url);
		InputStream is = null;
		try{
			is = conn.getInputStream();
			byte[] bb = new byte[8192];
			int len;
			// The interrupt flag is checked before each read of up to 8192 bytes, so an interrupt
			// stops copying within one buffer.
			while(!Thread.currentThread().isInterrupted() && (len = is.read(bb)) != -1)
				raf.write(bb, 0, len);
		}finally{
			IOUtils.closeSilently(is);
			conn.disconnect();
		}
	}

	private void onInfo(int i, long pos){
		if(mOnInfoListener != null)
			mOnInfoListener.onInfo(i, pos);
	}

	private void onError(int e, long traffic){
		if(mOnErrorListener != null)
			mOnErrorListener.onError(e, traffic);
	}
}
