package unnamed;

import java.io.InputStream;

/**
 * The answer of an HTTP request: its status code and the stream of its body.
 */
public class NetworkResponse {

	private final int statusCode;

	private final InputStream inputStream;

	public NetworkResponse(final int statusCode, final InputStream inputStream) {
		this.statusCode = statusCode;
		this.inputStream = inputStream;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	public final InputStream getInputStream() {
		return inputStream;
	}
}
