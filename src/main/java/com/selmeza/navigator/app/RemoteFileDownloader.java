package com.selmeza.navigator.app;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * This class is created for downloading remote files
 */
public class RemoteFileDownloader {
    /** Asynchronous remote file downloader */
    private static AsyncTask<Object, Void, Pair<OutputStream, Exception>> remoteFileDownloader;

    /**
     * Downloads remote data with a POST request and writes it into the given output stream
     *
     * @param url
     *              remote file URL
     * @param outputStream
     *              an output stream where the received data should be written into
     * @param callback
     *              a callback called when the download has finished; if a download is still running,
     *              it is called immediately with {@code null} arguments
     */
    public static void getRemoteData(String url, OutputStream outputStream, final RemoteFileCallback callback) {
        // Only one download runs at a time. A call made while one is pending or running gets
        // callback(null, null) at once, and nothing is fetched.
        if (remoteFileDownloader != null && remoteFileDownloader.getStatus() != AsyncTask.Status.FINISHED) {
            callback.onDataReceived(null, null);
            return;
        }
        remoteFileDownloader = new AsyncTask<Object, Void, Pair<OutputStream, Exception>>() {

            @Override
            protected void onPreExecute() {
            }


            @Override
            protected Pair<OutputStream, Exception> doInBackground(Object... params) {
                // The parameter order matches the execute(url, outputStream) call below.
                final String url = (String) params[0];
                OutputStream os = (OutputStream) params[1];
                try {
                    BasicHttpParams basicHttpParams = new BasicHttpParams();
                    // Both the connect and read timeouts are 5000 ms.
                    HttpConnectionParams.setConnectionTimeout(basicHttpParams, 5000);
                    HttpConnectionParams.setSoTimeout(basicHttpParams, 5000);
                    HttpClient client = new DefaultHttpClient(basicHttpParams);

                    HttpContext localContext = new BasicHttpContext();
                    HttpPost httpPost = new HttpPost(url);
                    HttpResponse response = client.execute(httpPost, localContext);
                    int status = response.getStatusLine().getStatusCode();

                    // Any other status writes nothing and hands the caller an untouched stream
                    // with an HttpResponseException.
                    if (status == HttpStatus.SC_OK) {
                        response.getEntity().writeTo(os);
                    } else {
                        throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The stream is handed back unclosed in both outcomes; closing it is left to
                    // the caller.
                    return Pair.create(os, ex);
                }

                return Pair.create(os, null);
            }

            @Override
            protected void onPostExecute(Pair<OutputStream, Exception> result) {
                // Runs on the main thread. After cancel, AsyncTask calls onCancelled instead, so
                // the callback is never invoked.
                callback.onDataReceived(result.first, result.second);
            }
        };
        remoteFileDownloader.execute(url, outputStream);
    }

    /**
     * Cancel the getting of remote file.
     */
    public static void getRemoteFileCancel() {
        // cancel(true) may interrupt the worker thread; the callback is then not called for that
        // download.
        if (remoteFileDownloader != null && remoteFileDownloader.getStatus() != AsyncTask.Status.FINISHED) remoteFileDownloader.cancel(true);
    }

    /**
     * Callback for remote file
     */
    public static interface RemoteFileCallback {
        /**
         * Called in the onPostExecute method of the {@link AsyncTask}
         *
         * @param os
         *              a reference to the output stream passed as a parameter to the
         *              {@link #getRemoteData(String, java.io.OutputStream, RemoteFileCallback)} method.
         *              If this parameter is a {@link java.io.ByteArrayOutputStream}, and the method is executed successfully, you can obtain the downloaded data by calling:
         *              <p><code>byte[] data = ((ByteArrayOutputStream)os).toByteArray();</code>
         * @param ex
         *              the exception thrown while downloading, or {@code null}
         */
        void onDataReceived(OutputStream os, Exception ex);
    }

}
