package com.cybevex.NewsJet;

import java.io.IOException;

/**
 * A reply whose HTTP status is not the expected one. It is an IOException, so methods that declare
 * only IOException throw it; callers catch it before IOException to read the status code.
 */
public class HttpStatusException extends IOException {
	private final int statusCode;
	private final String url;

	public HttpStatusException(String message, int statusCode, String url) {
		super(message);
		this.statusCode = statusCode;
		this.url = url;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
