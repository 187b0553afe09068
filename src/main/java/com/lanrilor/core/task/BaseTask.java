/*
 * Gives tasks a shared base: a Context, a TaskResult created at construction, a no-op onComplete
 * and a mapping from SDK status codes to integer result codes. Subclasses still have to supply
 * getName and execute from Task. TaskQueue passes each task's getName value to its listener as the
 * action name.
 */
package com.lanrilor.core.task;

import android.content.Context;

import com.lanrilor.sdk.SDKStatusCode;

public abstract class BaseTask implements Task {
    /**
     * All of these are compile-time constants, so other classes embed their values when they are
     * compiled, and editing one means recompiling every class that uses it.
     */
    public static final String ACTION_ACCEPT_EULA = "com.lanrilor.core.login.ACTION_ACCEPT_EULA";
    public static final String ACTION_CERTIFICATE_PIN = "com.lanrilor.core.login.ACTION_CERTIFICATE_PIN";
    public static final String ACTION_CERT_FETCH = "com.lanrilor.core.login.ACTION_CERT_FETCH";
    public static final String ACTION_CHECK_AUTHENTICATION_MODE = "com.lanrilor.core.login.ACTION_CHECK_AUTHENTICATION_MODE";
    public static final String ACTION_COMPROMISED_CHECK = "com.lanrilor.core.login.ACTION_COMPROMISED_CHECK";
    public static final String ACTION_FETCH_APP_SETTINGS = "com.airwtach.core.login.ACTION_FETCH_APP_SETTINGS";
    public static final String ACTION_FETCH_EULA = "com.lanrilor.core.login.ACTION_FETCH_EULA";
    public static final String ACTION_FETCH_MAG_CERTIFICATE = "com.airwtach.core.login.ACTION_FETCH_MAG_CERTIFICATE";
    public static final String ACTION_FETCH_PAC_FILE = "com.lanrilor.core.login.ACTION_FETCH_PAC_FILE";
    public static final String ACTION_FETCH_SDK_SETTINGS = "com.airwtach.core.login.ACTION_FETCH_SDK_SETTINGS";
    public static final String ACTION_FETCH_SERVER_DETAILS = "com.lanrilor.core.login.ACTION_FETCH_SERVER_DETAILS";
    public static final String ACTION_FETCH_TUNNEL_CONFIG = "com.lanrilor.core.login.ACTION_FETCH_TUNNEL_CONFIG";
    public static final String ACTION_FETCH_WEBCLIP = "com.lanrilor.core.login.ACTION_FETCH_WEBCLIP";
    public static final String ACTION_GET_SERVER_DETAILS = "com.airwtach.core.login.ACTION_GET_SERVER_DETAILS";
    public static final String ACTION_LOGIN_TYPE = "com.lanrilor.core.login.ACTION_LOGIN_TYPE";
    public static final String ACTION_PROCESS_QR_CODE = "com.airwtach.core.login.ACTION_PROCESS_QR_CODE";
    public static final String ACTION_REGISTER_BY_MASTER_HMAC = "com.lanrilor.core.login.ACTION_REGISTER_BY_MASTER_HMAC";
    public static final String ACTION_RESOLVE_SERVER = "com.airwtach.core.login.ACTION_RESOLVE_SERVER";
    public static final String ACTION_SDK_INITIALIZATION = "com.airwtach.core.login.ACTION_SDK_INITIALIZATION";
    public static final String ACTION_SSO_REGISTRATION = "com.lanrilor.core.login.ACTION_SSO_REGISTRATION";
    public static final String ACTION_SSO_VALIDATION = "com.lanrilor.core.login.ACTION_SSO_VALIDATION";
    public static final String ACTION_VALIDATE_CREDENTIALS = "com.airwtach.core.login.ACTION_VALIDATE_CREDENTIALS";
    public static final String ACTION_VALIDATE_GROUP_ID = "com.lanrilor.core.login.ACTION_VALIDATE_GROUP_ID";
    public static final String ACTION_VALIDATE_TOKEN = "com.airwtach.core.login.ACTION_VALIDATE_TOKEN";
    public static final String TASK_RESULT_EXTRA = "taskResult";
    /**
     * Returned as is by getResult; it starts with success false, code 0 and data null, because the
     * no-argument TaskResult constructor sets nothing.
     */
    protected Context context;
    protected TaskResult result;

    public BaseTask(Context context) {
        this.context = context;
        this.result = new TaskResult();
    }

    @Override
    public void onComplete(TaskResult result) {
    }

    public TaskResult getResult() {
        return this.result;
    }

    /**
     * Maps four statuses to 12, 15, 13 and 14, the same numbers as RESULT_CODE_12 to
     * RESULT_CODE_15 in TaskResultCodes; every other status gives 0, which no constant there
     * defines. For example, SDK_RES_DEVICE_NOT_ENROLLED gives 13. A null status throws
     * NullPointerException, as any switch on a null enum does.
     */
    protected int toErrorCode(SDKStatusCode statusCode) {
        switch (statusCode) {
            case SDK_RES_UNAUTHORIZED_ACCESS:
                return 12;
            case SDK_RES_UNEXPECTED_EXCEPTION:
                return 15;
            case SDK_RES_DEVICE_NOT_ENROLLED:
                return 13;
            case SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE:
                return 14;
            default:
                return 0;
        }
    }
}
