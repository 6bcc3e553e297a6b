/*
 * Runs a BackendCallback's doTask on an AsyncTask worker thread. Then, on the UI thread, it calls
 * onSuccess if the task returned true and onFailure otherwise.
 */
package com.allarel.nextpvr.Utility;

import android.os.AsyncTask;

public class BackendAsync extends AsyncTask<String, Void, Boolean>
{
    private BackendCallback operation;
    public BackendAsync(BackendCallback operation)
    {
        this.operation = operation;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return operation.doTask();
    }

    @Override
    public void onPostExecute(Boolean result)
    {
        if (result)
        {
            operation.onSuccess();
        }
        else
        {
            operation.onFailure();
        }
    }
}
