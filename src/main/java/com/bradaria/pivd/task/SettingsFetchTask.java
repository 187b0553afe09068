package com.bradaria.pivd.task;

import android.os.AsyncTask;

import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.task.AppSettingsFetchTask;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;

/**
 * Handler that fetches the app settings before proceeding when no
 * derived credential is activated yet.
 */

public class SettingsFetchTask extends SDKBaseHandler {

    private static final String TAG = "b";
    private static final String SETTINGS_TYPE = "32";

    /**
     * Runs logStart(data) first; a settings fetch happens only while no derived credential is activated,
     * otherwise proceed(data) continues at once.
     */
    @Override
    public void handle(SDKDataModel data) {
        logStart(data);

        if (!CredentialsHelper.isDcActivated()) {
            // Runs the network fetch off the main thread; proceed(data) follows in onPostExecute.
            new AsyncSettingsFetch().execute(data);
        } else {
            proceed(data);
        }
    }

    private class AsyncSettingsFetch extends AsyncTask<SDKDataModel, Void, SDKDataModel> {

        @Override
        protected SDKDataModel doInBackground(SDKDataModel... params) {

            // Only the first model is used.
            final SDKDataModel data = params[0];
            AppSettingsFetchTask settingsFetchTask = new AppSettingsFetchTask(SDKContextHolder.getInstance().getContext(), SETTINGS_TYPE, true);
            TaskResult taskResult = settingsFetchTask.execute();
            final String result = taskResult.getData().toString();
            // Only a successful fetch (code 31) updates the data model
            if (taskResult.getCode() != 33 && !"Unable to fetch settings".equalsIgnoreCase(result)
                    && taskResult.getCode() == 31) {
                data.setAppSettings(result);
            }
            return data;
        }

        @Override
        protected void onPostExecute(SDKDataModel data) {
            proceed(data);
        }
    }

}
