package com.tordevia.core.vdownloader.downloader;

/**
 * Declared by start(), with no message or fields of its own.
 */
public class InvalidStreamException extends Exception{
	private static final long serialVersionUID = -7287854603988271545L;
	
}
