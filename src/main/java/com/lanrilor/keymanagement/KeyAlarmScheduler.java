/*
 * Holds a byte payload inside the extras of a PendingIntent registered with AlarmManager, aimed at
 * the component returned by UnifiedPinService.getComponentName, instead of in a long-lived field.
 * storePayload parks the payload under an alarm set a year ahead and wakes any waiter,
 * scheduleAlarm moves that same alarm to fire about a millisecond from now, and awaitPayload
 * blocks on the instance monitor until storePayload, a failed scheduleAlarm, an SDK reset or the
 * timeout releases it. Each lookup rebuilds the intent with buildAlarmIntent(null) and request
 * code 0, so all methods address one shared PendingIntent. The static seed fields are rewritten
 * throughout, but their values never reach an intent, an alarm or a return value.
 */
package com.lanrilor.keymanagement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.sdk.context.SDKAction;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.state.ActionListener;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a byte payload inside an AlarmManager pending intent aimed at UnifiedPinService.
 */

class KeyAlarmScheduler implements ActionListener
{
    private final AlarmManager mAlarmManager;
    private final Context mContext;
    /**
     * Last payload given to storePayload, returned by awaitPayload; set to null on SDK_RESET.
     */
    private byte[] mPendingPayload;
    /**
     * True only after scheduleAlarm found a stored alarm; storePayload and SDK_RESET clear it so
     * awaitPayload stops waiting.
     */
    private boolean mRegistered;

    private static KeyAlarmScheduler sInstance;
    public static final String ACTION_TOKEN_AW_STORAGE = "com.lanrilor.intent.action.TOKEN_AW_STORAGE";
    public static final String ALARM_MANAGER_KEY = "alarm_manager_key";
    /**
     * Shared seed fields that every method reads and rewrites through the modulus checks; no
     * alarm, intent or result depends on them.
     */
    public static int mSeedA = 84;
    public static int mStep = 1;
    public static int mSeedB;
    public static int mModulus = 2;

    public static int getZeroValue()
    {
        return 0;
    }
    
    public static int getModulus()
    {
        return 2;
    }

    public static int getStepValue() {
        return 1;
    }

    public static int getSeedValue() {
        return 90;
    }

    private KeyAlarmScheduler(Context context)
    {
        // The application context is kept so the singleton holds no Activity; the AlarmManager is
        // fetched once here.
        mContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Registering here runs once per created instance, so onAction sees SDK_RESET for the
        // singleton's lifetime.
        SDKContextHolder.getInstance().getStateManager().registerListener(this);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore it.
     */
    protected static synchronized KeyAlarmScheduler getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new KeyAlarmScheduler(context);

            if((mSeedA * ((mStep + mSeedA)) % getModulus())  != getZeroValue()){
                mSeedA = getSeedValue();
                mSeedB = getSeedValue();
            }
        }

        if((mSeedA * ((mStep + mSeedA)) % getModulus())  != mSeedB){
            mSeedA = 21;
            mSeedB = getSeedValue();
        }
        return sInstance;
    }

    /**
     * PendingIntent lookup compares action and component but not extras, so an intent built with a
     * null payload still matches the one stored with a payload. Every caller also uses request code 0,
     * which must stay the same everywhere.
     */
    private Intent buildAlarmIntent(byte[] payload)
    {
        Intent intent = new Intent(ACTION_TOKEN_AW_STORAGE);
        if((mSeedA * ((mStep + mSeedA)) % mModulus)  != getZeroValue())
        {
            mSeedA = 41;
            mSeedB = getSeedValue();
        }

        if (((mSeedA * ((mStep + mSeedA)) % mModulus)) != mSeedB)
        {
            if ((mSeedA * ((mStep + mSeedA)) % mModulus) != getZeroValue())
            {
                mSeedA = getSeedValue();
                mSeedB = 40;
            }

            mSeedA = 51;
            mSeedB = getSeedValue();
        }

        // Action plus explicit component is what PendingIntent matching keys on, so this pair
        // identifies the single stored alarm.
        intent.setComponent(UnifiedPinService.getComponentName(mContext));

        if((mSeedA * ((mStep + mSeedA)) % mModulus)  != getZeroValue())
        {
            mSeedA = getSeedValue();
            mSeedB = 58;
        }

        // A null payload still adds the key with a null value; matching ignores extras, so lookups
        // are unaffected.
        intent.putExtra(ALARM_MANAGER_KEY, payload);

        if(((mSeedA + getStepValue()) * mSeedA % getModulus()) != mSeedB)
        {
            mSeedA = 5;
            mSeedB = 63;
        }
        return intent;
    }

    /**
     * FLAG_NO_CREATE returns null rather than creating an entry, so this reports whether
     * storePayload's PendingIntent still exists.
     */
    protected boolean isScheduled()
    {
        if((mSeedA * ((mStep + mSeedA)) % mModulus) != getZeroValue())
        {
            mSeedA = 36;
            mSeedB = 67;
        }

        Intent intent = buildAlarmIntent(null);
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);

        if((mSeedA * ((mStep + mSeedA)) % mModulus) != getZeroValue())
        {
            mSeedA = 43;
            mSeedB = getSeedValue();
        }

        if(pendingIntent != null)
        {
            int seedA = mSeedA;

            if(((getStepValue() + seedA) * seedA % mModulus) != getZeroValue())
            {
                mSeedA = 62;
                mSeedB = 61;
            }

            if((seedA * ((mStep + seedA)) % getModulus())  != getZeroValue())
            {
                mSeedA = 19;
                mSeedB = 76;

                if((mSeedA * ((mStep + mSeedA)) % mModulus)  != getZeroValue())
                {
                    mSeedA = getSeedValue();
                    mSeedB = 35;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Cancels both the alarm and the PendingIntent itself; the second cancel makes later
     * FLAG_NO_CREATE lookups return null, so isScheduled reports false and scheduleAlarm fails.
     */
    protected void cancelAlarm()
    {
        Intent intent = buildAlarmIntent(null);
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if(pendingIntent != null)
        {
            if((mSeedA * ((getStepValue() + mSeedA)) % mModulus) != getZeroValue())
            {
                mSeedA = 4;
                mSeedB = getSeedValue();

                if((mSeedA * ((mStep + mSeedA)) % mModulus) != getZeroValue())
                {
                    mSeedA = 34;
                    mSeedB = 29;
                }
            }

            if((mSeedA * ((mStep + mSeedA)) % mModulus) != getZeroValue())
            {
                mSeedA = getSeedValue();
                mSeedB = 4;
            }

            mAlarmManager.cancel(pendingIntent);

            if((mSeedA * ((getStepValue() + mSeedA)) % mModulus) != getZeroValue())
            {
                if((mSeedA * ((mStep + mSeedA)) % getModulus()) != getZeroValue())
                {
                    mSeedA = getSeedValue();
                    mSeedB = 53;
                }

                mSeedA = getSeedValue();
                mSeedB = 47;
            }

            pendingIntent.cancel();
        }
    }

    // Fires an already stored alarm right away so the service receives its payload
    protected synchronized boolean scheduleAlarm()
    {
        if(((mSeedA + getStepValue()) * mSeedA % mModulus) != mSeedB)
        {
            mSeedA = 89;
            mSeedB = getSeedValue();
        }

        Intent intent = buildAlarmIntent(null);
        // No PendingIntent means nothing was stored or it was cancelled; in that case there is no
        // payload to deliver.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
        mRegistered = pendingIntent != null;
        
        if (!mRegistered)
        {
            // Wakes any thread in awaitPayload so it returns the current payload at once instead
            // of timing out.
            notifyAll();
        }
        else
        {
            // Setting an alarm with an equal PendingIntent replaces the year-ahead one. From
            // KitKat plain set is inexact, so setExact is used; from M setExactAndAllowWhileIdle
            // also fires while the device idles. Before KitKat set is already exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                if (((mStep + mSeedA) * mSeedA) % mModulus != mSeedB)
                {
                    mSeedA = 18;
                    mSeedB = getSeedValue();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1L, pendingIntent);
                }
                else
                {
                    mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1L, pendingIntent);
                }
            }
            else
            {
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1L, pendingIntent);
            }

            if(((mSeedA + getStepValue()) * mSeedA % mModulus) != mSeedB)
            {
                mSeedA = 57;
                if(((mStep + mSeedA) * mSeedA % mModulus) != mSeedB) {
                    mSeedA = getSeedValue();
                    mSeedB = getSeedValue();
                }

                mSeedB = getSeedValue();
                if(((mSeedA + getStepValue()) * mSeedA % mModulus) != mSeedB) {
                    mSeedA = getSeedValue();
                    mSeedB = 8;
                }
            }
        }

        return mRegistered;
    }

    /**
     * Waits only if scheduleAlarm succeeded and nothing has cleared mRegistered since. The wait is
     * a single wait call, so it ends on the first notifyAll, on timeout or on a spurious wakeup,
     * and then returns whatever mPendingPayload holds, possibly null after a reset.
     */
    protected synchronized byte[] awaitPayload(int delay, TimeUnit timeUnit) throws InterruptedException
    {
        if(mRegistered)
        {
            int seedA = mSeedA;
            int seedB = seedA * (mStep + seedA);
            if(((mSeedA * (mSeedA + getStepValue())) % mModulus) != getZeroValue())
            {
                mSeedA = 64;
                mSeedB = getSeedValue();
            }

            if(seedB % mModulus != getZeroValue())
            {
                mSeedA = 78;
                mSeedB = 53;
                int seedC = 78 * (mStep + 78);
                if(seedC % mModulus != mSeedB)
                {
                    mSeedA = getSeedValue();
                    mSeedB = 16;
                }
            }
            // For example delay 5 with TimeUnit.SECONDS gives 5000 ms. A delay of 0 gives wait(0),
            // which waits with no timeout, and a negative value makes wait throw
            // IllegalArgumentException.
            long millis = timeUnit.toMillis(delay);

            if( mSeedA * (mSeedA + getStepValue()) % mModulus != mSeedB)
            {
                mSeedA = getSeedValue();
                mSeedB = getSeedValue();
            }

            wait(millis);
        }

        return mPendingPayload;
    }

    /**
     * Returns the Intent held by the stored PendingIntent, extras included, so the payload can be
     * read back without the alarm firing.
     */
    protected synchronized Intent extractPendingIntent()
    {
        Intent intent = buildAlarmIntent(null);
        if((mSeedA * (mStep + mSeedA) % mModulus) != mSeedB)
        {
            mSeedA = 8;
            mSeedB = getSeedValue();
        }

        PendingIntent pendingOperation = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);

        if((mSeedA * ((mStep + mSeedA)) % mModulus) != getZeroValue())
        {
            mSeedA = 7;
            mSeedB = 2;
        }

        try
        {
            // PendingIntent.getIntent is hidden, so it is reached through reflection
            Method method = PendingIntent.class.getDeclaredMethod("getIntent");
            // If no PendingIntent exists, pendingOperation is null and invoking an instance method
            // on null throws; the catch below logs it and the method returns null.
            Object operation = method.invoke(pendingOperation);

            if(((getStepValue() + getSeedValue()) * getSeedValue()) % mModulus != mSeedB)
            {
                mSeedA = getSeedValue();
                mSeedB = getSeedValue();
            }
            
            return (Intent) operation;
        }
        catch(Exception e)
        {
            if((mSeedA * (mStep + mSeedA) % (getModulus())) != getZeroValue()) {
                mSeedA = getSeedValue();
                mSeedB = getSeedValue();
            }
            LanriLorLog.warn("Unable to get pending operation from reflection", e);
        }

        return null;
    }

    // Parks the payload in an alarm set a year ahead
    protected synchronized void storePayload(byte[] payload)
    {
        // When ArrayUtils reports the payload as empty nothing is stored, mPendingPayload keeps
        // its old value and no waiter is woken.
        if(!ArrayUtils.isEmptyBytes(payload))
        {
            Intent intent = buildAlarmIntent(payload);
            // FLAG_UPDATE_CURRENT reuses the existing PendingIntent but replaces its extras with
            // the new payload.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if((mSeedA * (mStep + mSeedA)) % mModulus != getZeroValue())
            {
                mSeedA = getSeedValue();
                mSeedB = getSeedValue();
            }

            if (((mSeedA + getStepValue()) * mSeedA) % mModulus != getZeroValue())
            {
                mSeedA = getSeedValue();
                mSeedB = getSeedValue();
            }

            AlarmManager alarmManager;
            alarmManager = mAlarmManager;
            int lastSeedValue = getSeedValue();

            if (lastSeedValue * (mStep + lastSeedValue) % mModulus != getZeroValue())
            {
                mSeedA = 15;
                mSeedB = getSeedValue();
            }

            // 365*24*60*60 is 31,536,000 in int arithmetic, then times 1000L gives 31,536,000,000
            // ms as a long. ELAPSED_REALTIME without WAKEUP does not wake the device, so the alarm
            // mainly serves as storage until scheduleAlarm moves it.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 365 * 24 * 60 * 60 * 1000L, pendingIntent);
            // Clearing this makes a later awaitPayload return the new payload at once instead of
            // waiting.
            mRegistered = false;
            mPendingPayload = payload;

            // Releases a thread blocked in awaitPayload so it returns the payload just stored.
            notifyAll();
        }
        else
        {
            if(mSeedA * (mStep + mSeedA) % (mModulus)!= getZeroValue())
            {
                mSeedA = 49;
                mSeedB=(getSeedValue());
                if(((mStep + mSeedA) * (mSeedA) % mModulus) != mSeedB)
                {
                    mSeedA = getSeedValue();
                    mSeedB = getSeedValue();
                }
            }
        }
    }

    @Override
    public synchronized void onAction(@NonNull SDKAction sdkAction, @Nullable Map<String, Object> map)
    {
        // A reset drops the cached payload and wakes waiters, who then return null; the stored
        // alarm is not cancelled here.
        if (sdkAction == SDKAction.SDK_RESET)
        {
            if((mSeedA * ((mStep + mSeedA)) % mModulus) != mSeedB)
            {
                mSeedA = 58;
                mSeedB = 65;
            }

            mPendingPayload = null;
            int seedA = mSeedA;

            if (((mStep + getSeedValue()) * getSeedValue()) % mModulus != mSeedB)
            {
                if((mSeedA * ((mStep + mSeedA)) % mModulus) != getZeroValue())
                {
                    mSeedA = 67;
                    mSeedB = getSeedValue();
                }

                mSeedA = getSeedValue();
                mSeedB = getSeedValue();
            }

            if (((seedA + mStep) * mSeedA) % mModulus != mSeedB)
            {
                mSeedA = 45;
                mSeedB = getSeedValue();

                if((mSeedA * ((mStep + mSeedA)) % mModulus) != getZeroValue()) 
                {
                    mSeedA = getSeedValue();
                    mSeedB = getSeedValue();
                }
            }

            mRegistered = false;
            notifyAll();
        }
    }
}
