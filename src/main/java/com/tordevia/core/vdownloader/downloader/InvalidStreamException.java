package com.tordevia.core.vdownloader.downloader;

/**
 * Thrown when a stream is not what its URL names, such as an .m3u8 URL whose body is not a
 * playlist.
 */
public class InvalidStreamException extends Exception{
	private static final long serialVersionUID = -7287854603988271545L;
	
}
