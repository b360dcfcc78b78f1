package de.dorlevex.soap.client.impl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Response stream of a request. Closing it ends the request: the rest of the answer is skipped and
 * the pooled connection released; if that fails, the request is aborted so the connection is
 * dropped instead of being kept busy.
 */
public class AbortInputStream extends FilterInputStream {

	private final HttpRequestBase request;

	public AbortInputStream(InputStream in, HttpRequestBase request) {
		super(in);
		this.request = request;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} catch (IOException e) {
			request.abort();
			throw e;
		} catch (RuntimeException e) {
			request.abort();
			throw e;
		}
	}
}
