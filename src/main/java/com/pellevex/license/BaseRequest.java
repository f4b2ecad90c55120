/*
 * Runs one HTTP request on an AsyncTask and hands the status code and body to the subclass's
 * onResult on the main thread. A subclass calls setUrl, then send, which executes the single task
 * created with this object. An AsyncTask can run only once, so each object sends at most one
 * request. The background fetch writes responseCode into the outer object and onPostExecute reads
 * it afterwards. stop sets a flag that suppresses delivery and asks the task to cancel.
 */
package com.pellevex.license;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

abstract class BaseRequest {

    private String url;
    private int responseCode;
    private boolean cancelled;
    private String httpMethod = new String("GET");
    private String charset = new String("UTF-8");

    private RequestTask task = new RequestTask();

    private class RequestTask extends AsyncTask<String, Object, String> {

        /**
         * Reads the whole body as text in the configured charset, 8192 chars at a time; on any
         * failure it returns whatever was read so far, possibly an empty string.
         */
        protected String fetch(String... url) {
            StringBuilder response = new StringBuilder("");
            HttpURLConnection connection = null;
            char[] buffer = new char[8192];

            try {
                connection = (HttpURLConnection) (new URL(url[0]).openConnection());
                connection.setDoInput(true);
                connection.setRequestMethod(httpMethod);
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(60000);
                connection.connect();
                // The code is read before the body; getInputStream throws for error codes such as
                // 404, which then lands in the IOException branch and is replaced by 408.
                responseCode = connection.getResponseCode();

                InputStream input = connection.getInputStream();
                Reader reader = new InputStreamReader(input, charset);
                int read;

                while ((read = reader.read(buffer, 0, buffer.length)) != -1) {
                    response.append(buffer, 0, read);
                }

                reader.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // Reported as a client timeout
                responseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return response.toString();
        }

        protected void deliver(String result) {
            // A stopped request never reaches onResult, even when the fetch finished before stop
            // was called.
            if (!cancelled) {
                onResult(responseCode, result);
            }
        }
        @Override
        protected String doInBackground(String... params) {

            return fetch(params);
        }
        @Override
        protected void onPostExecute(String result) {

            deliver(result);
        }
    }

    abstract void onResult(int responseCode, String result);
    void setUrl(String url) {
        this.url = url;
    };

    protected void send() {
        // Uses the url as it is now, so setUrl must come first.
        task.execute(url);
    }

    public final void stop() {
        cancelled = true;
        // Passing true lets the worker thread be interrupted while it is blocked on the
        // connection.
        task.cancel(true);
    }
}
