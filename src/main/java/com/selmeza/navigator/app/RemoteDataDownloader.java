/*
 * Fetches a URL's response body off the main thread and hands it to a callback on the main thread.
 * Only one download runs at a time, tracked in a static task field. A second request made while
 * one is pending or running is answered at once with an empty string. The callback gets the body
 * on HTTP 200, and null on any other status or on an exception.
 */
package com.selmeza.navigator.app;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class RemoteDataDownloader {

	/**
	 * The latest task, shared by getRemoteData and getRemoteFileCancel; FINISHED or null means a
	 * new download may start.
	 */
	static private AsyncTask<String, Void, String> remoteDataDownloader = null;

	public static void getRemoteData(final String url, final RemoteDataCallback cb) {

		// A download is still running: answer with an empty result
		if (remoteDataDownloader!= null && remoteDataDownloader.getStatus() != AsyncTask.Status.FINISHED)
		{
			cb.onDataReceived("");
			return;
		}

		remoteDataDownloader = new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				String urlString = params[0], res;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// Stays null unless the status is 200, so the callback can tell an error (null)
				// from a busy refusal ("").
				res = null;

				try {
					HttpParams httpParameters = new BasicHttpParams();
					// Both the connection and the socket read give up after 5000 ms, which ends in
					// the exception path and a null result.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
					HttpConnectionParams.setSoTimeout(httpParameters, 5000);
					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpContext localContext = new BasicHttpContext();
					HttpPost httpPost = new HttpPost(urlString);
					HttpResponse response = httpClient.execute(httpPost, localContext);

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						response.getEntity().writeTo(os);
						// Decoded with the platform default charset.
						res = new String(os.toByteArray());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return res;
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread, and only for tasks that were not cancelled.
				cb.onDataReceived(result);
			}
		};
		remoteDataDownloader.execute(url);
	}

	public static void getRemoteFileCancel() {
		if (remoteDataDownloader != null && remoteDataDownloader.getStatus() != AsyncTask.Status.FINISHED)
		{
			// Cancelling with interruption means onPostExecute never runs, so the callback is not
			// called for this request.
			remoteDataDownloader.cancel(true);
		}
	}

	public interface RemoteDataCallback {
		public void onDataReceived(String data);
	}
}
