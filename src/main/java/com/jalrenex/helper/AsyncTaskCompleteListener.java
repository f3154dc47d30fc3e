/*
 * Callbacks for an upload task: requestType names the request that reports, and percent runs from
 * 0 to 100.
 */
package com.jalrenex.helper;

/**
 * Progress of a background upload. Every call arrives on the main thread.
 */
public interface AsyncTaskCompleteListener {
    void onPreExecute(int requestType);

    void onProgressUpdated(int requestType, float percent);

    /**
     * The response is the server's body, or null when the upload failed.
     */
    void onPostExecute(int requestType, String response);
}
