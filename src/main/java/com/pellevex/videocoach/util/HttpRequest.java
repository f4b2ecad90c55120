/*
 * Runs one HTTP request on an AsyncTask: setUrl and setDownloadPath configure fields, execute
 * starts the task, fetch runs on a background thread and fills responseCode, and onPostExecute
 * passes code, tag and body to the subclass's onResponse. With an empty download path the decoded
 * response text is the body; otherwise a 200 response is written to that file and the path becomes
 * the body.
 */
package com.pellevex.videocoach.util;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * Runs an HTTP request in the background and reports the response, either as
 * text or saved to a download path.
 *
 */
public abstract class HttpRequest {
	private RequestTask requestTask;
	private String url;
	private String method = "GET";
	private String postBody;
	private String charset = "UTF-8";
	private String downloadPath = "";
	private int responseCode;
	private String tag;
	private String contentType;
	private long ifModifiedSince;
	private boolean doOutput = false;
	private Proxy proxy = null;
	private String authToken = null;

	private class RequestTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			return fetch(params);
		}

		protected String fetch(String... params) {
			HttpURLConnection urlConnection = null;
			StringBuilder responseBody = new StringBuilder("");

			try {
				char[] buffer = new char[8192];
				byte[] downloadBuffer = new byte[8192];
				// params[0] is the url field handed over by execute.
				URL url = new URL(params[0]);
				if (proxy == null) {
					urlConnection = (HttpURLConnection) url.openConnection();
				} else {
					urlConnection = (HttpURLConnection) url.openConnection(proxy);
				}
				urlConnection.setRequestMethod(method);
				// Timeouts are in milliseconds: 90 seconds to read, 60 seconds to connect.
				urlConnection.setReadTimeout(90000);
				urlConnection.setConnectTimeout(60000);
				urlConnection.setIfModifiedSince(ifModifiedSince);
				if (authToken != null) {
					urlConnection.setRequestProperty("Authorization", "Basic "
							+ authToken);
				}

				// The body is written before connect(), since getOutputStream opens the connection
				// itself.
				if (doOutput) {
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Content-Type", contentType);
					if (postBody != null) {
						OutputStream os = urlConnection.getOutputStream();
						OutputStreamWriter osw = new OutputStreamWriter(os);
						osw.write(postBody);
						osw.flush();
						osw.close();
					}
				} else {
					urlConnection.setDoInput(true);
				}

				urlConnection.connect();

				responseCode = urlConnection.getResponseCode();
				InputStream in = urlConnection.getInputStream();

				// Empty downloadPath, the default, selects text mode.
				if (downloadPath.equals("")) {

					InputStreamReader is = new InputStreamReader(in, charset);

					StringBuilder resultBuffer = new StringBuilder();

					while (true) {
						int bytesRead = is.read(buffer, 0, buffer.length);
						if (bytesRead == -1)
							break; // all done
						resultBuffer.append(buffer, 0, bytesRead);
					}
					responseBody.append(resultBuffer.toString());
					is.close();
				} else {
					// A non-200 code writes no file and leaves the body empty.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						FileOutputStream fos = new FileOutputStream(downloadPath);
						try {
							while (true) {
								int bytesRead = in.read(downloadBuffer, 0, downloadBuffer.length);
								if (bytesRead == -1)
									break; // all done
								fos.write(downloadBuffer, 0, bytesRead);
							}
							responseBody.append(downloadPath);
						} finally {
							fos.close();
						}
					}
				}

				in.close();

			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Failures overwrite responseCode: 400 for a malformed URL, 408 for any other
				// exception, including getInputStream throwing on an error status.
				responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
			} catch (Exception e) {
				e.printStackTrace();
				responseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return responseBody.toString();
		}
		@Override
		protected void onPostExecute(String stringResult) {
			// onPostExecute runs on the main thread, so onResponse does too.
			deliverResult(stringResult);	    
		}

		/**
		 * Passes the result to onResponse together with the response code
		 * and tag.
		 *
		 * @param result
		 *            result from fetch
		 */
		protected void deliverResult(String result) {
			onResponse(responseCode, tag, result);
		}
	}

	/**
	 * An AsyncTask can run only once, so each instance supports a single execute call.
	 */
	public HttpRequest() {
		requestTask = new RequestTask();
	}

	public void execute() {
		Logger.debug("!HttpReq", "Start, url=" + url);
		requestTask.execute(url);
	}

	abstract public void onResponse(int code, String tag, String responseBody);

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDownloadPath(String downloadPath) {
		// Null keeps the previous path.
		if (downloadPath != null) {
			this.downloadPath = downloadPath;
		}
	}
}
