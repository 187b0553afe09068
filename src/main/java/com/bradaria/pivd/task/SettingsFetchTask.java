package com.bradaria.pivd.task;

import android.os.AsyncTask;

import com.lanrilor.core.task.TaskResult;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.handlers.j0;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;

/**
 * Handler that fetches the app settings before proceeding when no
 * derived credential is activated yet.
 */

public class SettingsFetchTask extends j0 {

    private static final String TAG = "b";
    private static final String SETTINGS_TYPE = "32";

    /**
     * Runs i(data) first; a settings fetch happens only while no derived credential is activated,
     * otherwise h(data) continues at once.
     */
    @Override
    public void g(SDKDataModel data) {
        i(data);

        if (!CredentialsHelper.isDcActivated()) {
            // Runs the network fetch off the main thread; h(data) follows in onPostExecute.
            new AsyncSettingsFetch().execute(data);
        } else {
            h(data);
        }
    }

    private class AsyncSettingsFetch extends AsyncTask<SDKDataModel, Void, SDKDataModel> {

        @Override
        protected SDKDataModel doInBackground(SDKDataModel... params) {

            // Only the first model is used.
            final SDKDataModel data = params[0];
            com.lanrilor.login.a0.b settingsFetchTask = new com.lanrilor.login.a0.b(SDKContextHolder.getInstance().getContext(), SETTINGS_TYPE, true);
            TaskResult taskResult = settingsFetchTask.execute();
            final String result = taskResult.a().toString();
            // Only a successful fetch (code 31) updates the data model
            if (taskResult.c() != 33 && !"Unable to fetch settings".equalsIgnoreCase(result)
                    && taskResult.c() == 31) {
                data.H(result);
            }
            return data;
        }

        @Override
        protected void onPostExecute(SDKDataModel data) {
            h(data);
        }
    }

}
