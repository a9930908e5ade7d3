/*
 * Downloads one HTTP resource to a local file and resumes after a stop. The constructor loads the
 * saved byte position and server validators from a Status object serialized beside the target
 * file. start() resolves redirects to get the final URL and length, then asks for the rest of the
 * file with Range and If-Range. Each chunk is written to the file before the new position is
 * saved. Progress, speed, completion and errors go to the optional listeners. Network exceptions
 * during the transfer retry from the byte reached, with one fewer try left each time.
 */
package com.tordevia.core.vdownloader.downloader;

import com.tordevia.core.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

@SuppressWarnings("serial")
public class HTTPDownloader extends VideoDownloader {	
	/**
	 * Try budget for tryDownload; each network exception during the transfer uses one.
	 */
	private static final int TIME_OUT_TRY_COUNT = 8192;
	/**
	 * Both timeouts are in milliseconds and are set on the redirect probe and on the data
	 * connection alike.
	 */
	private static final int TIME_OUT_READ = 10000;
	private static final int TIME_OUT_CONN = 10000;	
	private OnInfoListener mOnInfoListener;
	private OnErrorListener mOnErrorListener;
	private String mUrl;
	private String mPath;	
	/**
	 * Resume state; its position is where start() begins, and it is rewritten to disk as the
	 * download advances.
	 */
	private Status mStatus;
	
	protected static HTTPDownloader newInstance(String url, String fullPath, OnInfoListener infoListener, OnErrorListener errorListener){
		return new HTTPDownloader(url, fullPath, infoListener, errorListener);
	}
	
	private HTTPDownloader(String url, String path, OnInfoListener infoListener, OnErrorListener errorListener){
		mUrl = url;
		mPath = path;
		mOnInfoListener = infoListener;
		mOnErrorListener = errorListener;
		mStatus = Status.newInstance(mPath);
	}
	
	@Override
	public void start() throws InvalidStreamException {
		onInfo(INF_STARTING, 0);
		tryDownload(mStatus.getPosition(), TIME_OUT_TRY_COUNT);
	}
	
	/**
	 * Opens the input stream only so that redirects are resolved; the body is never read, and
	 * finally disconnects. The length comes from getContentLength, which is -1 when the server
	 * sends no length.
	 */
	private RichURL getRealURL(String sURL) throws SocketTimeoutException, IOException{
		URL url = new URL(sURL);
		HttpURLConnection conn = null;
		try{
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(TIME_OUT_CONN);
			conn.setReadTimeout(TIME_OUT_READ);
			// Redirects are followed, so the url and length returned are the real file's.
			conn.setInstanceFollowRedirects(true);
			conn.connect();
			conn.getInputStream();
			return new RichURL(conn.getURL(), conn.getContentLength());
		}
		finally{
			if (conn != null)
				conn.disconnect();
		}
	}
	
	private static class RichURL{
		URL url;
		long length;
		public RichURL(URL url, long length){
			this.url = url;
			this.length = length;
		}
	}
	
	/**
	 * Downloads from startPos to the end into mPath, from the start when the server sends the
	 * whole file again. On a network exception it calls itself with one fewer try left, resuming
	 * from the byte reached so far. When no tries remain it reports ERR_TIME_OUT.
	 */
	private void tryDownload(long startPos, int timeOutCount){
		if(timeOutCount <= 0){
			onError(ERR_TIME_OUT, 0);
			return;
		}
		RichURL url = null;
		try{
			url = getRealURL(mUrl);
		}
		catch (Exception e) {
			if(Thread.currentThread().isInterrupted())
				onError(ERR_INTERUPT, 0);
			else
				onError(ERR_IO_EXCEP, 0);
			return;
		}
		BufferedInputStream bis = null;
		RandomAccessFile  raf = null;
		try{
			// A saved position at or past the full length means the file is already complete; a
			// length of -1 skips this check.
			if(url.length > 0 && startPos >= url.length){
				onInfo(INF_COMPLETE, 0);
				return;
			}
			URLConnection conn = url.url.openConnection();
			conn.setConnectTimeout(TIME_OUT_CONN);
			conn.setReadTimeout(TIME_OUT_READ);
			// Range asks from startPos to the end; with If-Range the server sends the whole file
			// instead when the stored validator no longer matches.
			if(startPos > 0){
				if(mStatus.getIfRange() != null)
					conn.setRequestProperty("If-Range", mStatus.getIfRange());
				conn.setRequestProperty("Range", "bytes=" + startPos + "-");
			}
			bis = new BufferedInputStream(conn.getInputStream());
			// If-Range不符时服务器发回整个文件(200而非206),从头写
			if(startPos > 0 && ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
				startPos = 0;
			// 续传时Content-Length只是剩余部分,进度按整个文件的长度算
			long tempLen = url.length;
			String lastModified = conn.getHeaderField("Last-Modified");
			String eTag = conn.getHeaderField("ETag");
			// Validators are stored before any byte is written, so a later resume asks with the
			// ones for the copy now on disk.
			mStatus.saveServerState(lastModified, eTag);
			// Mode "rw" keeps existing bytes, so a resume overwrites only from startPos onward.
			raf = new RandomAccessFile(mPath, "rw");
			if(startPos > 0)
				raf.seek(startPos);

			byte[] bb = new byte[8192];
			int len = 0;
			int count = 0;
			int tempCount = 0;
			long startTime = System.currentTimeMillis();
			
			while(!Thread.currentThread().isInterrupted() && ((len = bis.read(bb)) != -1)){
				// Written before the position is saved, so a resume never skips unwritten bytes.
				raf.write(bb, 0, len);
				startPos += len;
				// Each update rewrites the whole state file.
				mStatus.update(startPos);
				
				tempCount += len;
				// Reports fire on every 12th read. Speed is the average in bytes per second since
				// this attempt started.
				if(count++ > 10){
					count = 0;
					// For example, 50000 bytes in 2000 ms reports 25000; a zero interval skips the
					// report.
					long div = System.currentTimeMillis() - startTime;
					if(div > 0)
						onInfo(INF_DOWNLOAD, (long)((tempCount * 1000.0) / div));
					// Percent of the whole file: 5000 of 20000 bytes gives 25; skipped when the
					// length is unknown.
					if(tempLen > 0)
						onInfo(INF_PROGRESS, (startPos * 100L / tempLen));
				}
			}
			if(Thread.currentThread().isInterrupted())
				onError(ERR_INTERUPT, 0);
			else
				onInfo(INF_COMPLETE, 0);
		}catch(Exception e){
			// startPos here already counts the bytes written, so the retry resumes where the
			// failure hit.
			if(Thread.currentThread().isInterrupted())
				onError(ERR_INTERUPT, 0);
			else if(NetworkException.isNetworkException(e))
				tryDownload(startPos, --timeOutCount);
			else
				onError(ERR_IO_EXCEP, 0);
			e.printStackTrace();
		}finally{
			IOUtils.closeSilently(raf);
			IOUtils.closeSilently(bis);
		}
	}
	
	/**
	 * Does nothing when no listener was given; the listener's boolean result is ignored.
	 */
	private void onInfo(int i, long pos){
		if(mOnInfoListener != null)
			mOnInfoListener.onInfo(i, pos);
	}
	
	private void onError(int e, long traffic){
		if(mOnErrorListener != null)
			mOnErrorListener.onError(e, traffic);
	}
	
	/**
	 * Resume state saved with Java serialization to the target path plus ".obj".
	 */
	private static final class Status implements Serializable{
		private static final long serialVersionUID = 2909124042066088697L;
		private static final String SUFIX = ".obj";
		private String mLastModified;
		private String mETag;
		private long mPosition;
		private String mFile;
		
		/**
		 * Creates an empty state file so that dump() has a file to write; the position starts at 0
		 * and both validators start as null.
		 */
		public Status(String fullpath){
			mFile = fullpath + SUFIX;
			try{
				File file = new File(mFile);
				if(!file.exists())
					file.createNewFile();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public long getPosition(){
			return mPosition;
		}
		public String getIfRange(){
			// ETag is preferred; with neither header this returns null and no If-Range is sent.
			return mETag == null ? mLastModified : mETag;
		}
		public void saveServerState(String lastModified, String eTag){
			mLastModified = lastModified;
			mETag = eTag;
			dump();
		}
		
		public void update(long position){
			mPosition = position;
			dump();
		}
		
		/**
		 * A new or empty file ends in EOFException, and any other read failure also gives a fresh
		 * Status, so a broken state file restarts from byte 0.
		 */
		public static Status newInstance(String path){
			File file = new File(path + Status.SUFIX);
			Status ans = null;
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try{
				if(!file.exists())
					file.createNewFile();
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				ans = (Status) ois.readObject();
			}catch (EOFException e) {
				ans = new Status(path);
			} catch(Exception e){
				e.printStackTrace();
				ans = new Status(path);
			}finally{
				IOUtils.closeSilently(ois);
				IOUtils.closeSilently(fis);
			}
			return ans;
		}
		
		/**
		 * Overwrites the file with this object; if the file has been deleted, nothing is saved.
		 */
		private void dump(){
			File file = new File(mFile);
			if(!file.exists())
				return;
			ObjectOutputStream oos = null;
			try{
				oos = new ObjectOutputStream(new FileOutputStream(file));
				oos.writeObject(this);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				IOUtils.closeSilently(oos);
			}
		}
	}
}
