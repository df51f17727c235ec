/*
 * Performs one HTTP request per openConnection call with the Apache client, using 60-second
 * connect and read timeouts, and returns the status code with the response body stream. The stream
 * is also kept in a field so that closeConnection, called afterwards, can close it. A second
 * openConnection before closing replaces the stored stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;

final public class HttpRequestExecutor extends AbstractNetworkManager {

	private InputStream responseStream;

	public static void createInstance() {
		instance = new HttpRequestExecutor();
	}

	protected final NetworkResponse openConnection(final MessageTemplate connectionRequest)
			throws IOException {

		final String finalUrl = connectionRequest.getUrl();

		final HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are in milliseconds, so 60000 is one minute.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpResponse httpResponse = null;

		// The method string is compared exactly, so only upper-case POST and GET send a request.
		if (!"POST".equals(connectionRequest.getMethod())) {
			if ("GET".equals(connectionRequest.getMethod())) {
				final HttpGet httpGetMethod = new HttpGet(finalUrl);
				httpResponse = httpclient.execute(httpGetMethod);
			}
		} else {
			final HttpPost httpPostMethod = new HttpPost(finalUrl);
			// XML bodies are labelled application/xml and all others form-encoded, both declared
			// as UTF-8.
			httpPostMethod.setHeader(
					"Content-Type",
					(connectionRequest.isXml() ? "application/xml; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8"));
			httpPostMethod.setHeader("Accept", "*/*");

			final String body = connectionRequest.getBody();
			// A null body sends a POST with no entity.
			if (body != null) {
				httpPostMethod.setEntity(new StringEntity(body, "UTF-8"));
			}

			httpResponse = httpclient.execute(httpPostMethod);
		}

		final HttpEntity entity = httpResponse.getEntity();
		// Kept so closeConnection can close it after the caller has finished reading the body.
		this.responseStream = entity.getContent();
		final int statusCode = httpResponse.getStatusLine().getStatusCode();

		return new NetworkResponse(statusCode, this.responseStream);
	}

	protected final void closeConnection() throws ActivationException {
		try {
			if (this.responseStream != null) {
				this.responseStream.close();
			}
		} catch (final IOException ioException) {
			throw new ActivationException(
					"Unable to finalize the HTTP request.", ioException);
		}
	}

}
