/*
 * Forwards each AsyncTask stage to the listener and passes the task itself, so one listener can
 * serve several tasks and tell them apart.
 */
package ixsaza.ticoviajes.utils;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * An AsyncTask whose steps are handed to an OnMGAsyncTaskListener: the work of
 * onAsyncTaskDoInBackground runs off the main thread, the other three callbacks on it.
 */
public class MGAsyncTask extends AsyncTask<Void, Void, Void> {

    public interface OnMGAsyncTaskListener {
        void onAsyncTaskPreExecute(MGAsyncTask asyncTask);

        void onAsyncTaskDoInBackground(MGAsyncTask asyncTask);

        void onAsyncTaskProgressUpdate(MGAsyncTask asyncTask);

        void onAsyncTaskPostExecute(MGAsyncTask asyncTask);
    }

    Activity activity;
    OnMGAsyncTaskListener listener;

    public MGAsyncTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must be called before execute, because every stage calls the listener without a null check.
     */
    public void setMGAsyncTaskListener(OnMGAsyncTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onAsyncTaskPreExecute(this);
    }

    @Override
    protected Void doInBackground(Void... params) {
        listener.onAsyncTaskDoInBackground(this);
        // The task returns nothing, so onPostExecute always receives null.
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Runs only when publishProgress is called during the background work.
        listener.onAsyncTaskProgressUpdate(this);
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onAsyncTaskPostExecute(this);
    }
}
