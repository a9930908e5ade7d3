/*
 * Thrown by VideoDownloader.create for a URL it cannot assign to a downloader.
 */
package com.tordevia.core.vdownloader.downloader;

public class UnknownStreamException extends Exception{
	private static final long serialVersionUID = 6910304461954479568L;
}
