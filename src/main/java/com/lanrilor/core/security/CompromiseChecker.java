package com.lanrilor.core.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.lanrilor.core.Preconditions;
import com.lanrilor.safetynet.online.OnlineAttestation;
import com.lanrilor.sdk.AppInfoReader;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ByteArrayUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.queue.TaskFuture;
import app.queue.TaskQueueManager;

/**
 * CompromiseChecker process the different checks that need to be performed and stores the compromise
 * codes that are returned. Once all the checks are complete, the compromise status is provided.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CompromiseChecker
{
    private static final String LOG_TAG_CHECKER = "AWCompromiseChecker";
    private static final String LOG_TAG_DETECTOR = "LanriLorDetector";

    private ErrorCodeProvider detectionSource;
    private CompromiseDetector.ResultCallback listener;
    private Handler mainHandler;

    private Set<Integer> compromiseCodes;
    private AtomicBoolean running;

    public CompromiseChecker()
    {
        detectionSource = new LanriLorErrorCodeProvider();
        compromiseCodes = Collections.newSetFromMap(new ConcurrentHashMap<>());
        running = new AtomicBoolean(false);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Waits for all the checks to complete. Once all the checks are done latch will open and
     * the compromised status will be returned to the callback
     */
    private void awaitAndStart(CyclicBarrier barrier, CountDownLatch latch)
    {
        try
        {
            // Each check thread blocks here until every other check has finished or a minute
            // passes. On timeout or interruption the barrier breaks for all waiters and each
            // throws, so neither the latch nor the listener is released by that round.
            barrier.await(1, TimeUnit.MINUTES);
        }
        catch(InterruptedException | BrokenBarrierException | TimeoutException e)
        {
            LanriLorLog.error(LOG_TAG_CHECKER, "acquireBarrier exception", e);
            throw new RuntimeException("Compromised Detection cannot be completed");
        }

        // Counting down a latch of one opens performChecks for every thread that gets past the
        // barrier; extra countDown calls have no effect.
        latch.countDown();

        // Every check thread reaches this point, but compareAndSet lets only the first one post
        // the result, so the listener is called once per round. notifyListener resets the flag
        // afterwards.
        if(running.compareAndSet(false, true) && null != listener)
        {

            postNotification();
        }
    }

    /**
     * Start root check
     */
    private void runRootCheck(final CyclicBarrier barrier, final CountDownLatch latch)
    {
        TaskQueueManager.getInstance().submitRunnable(LOG_TAG_DETECTOR, new Runnable()
        {
            @Override
            public void run()
            {
                // The set is backed by a ConcurrentHashMap, so root and SafetyNet threads can add
                // codes at the same time, and duplicate codes collapse into one entry.
                compromiseCodes.addAll(detectionSource.getErrorCodes());
                awaitAndStart(barrier, latch);
            }
        });
    }

    /**
     * Start SafetyNet check
     */
    private void runSafetyNetCheck(final Context context, final String postfix, final byte[] appSignature, final CyclicBarrier barrier, final CountDownLatch latch)
    {
        TaskQueueManager.getInstance().submitRunnable("SafetyNetOnlineAttestation", new Runnable()
        {
            @Override
            public void run()
            {
                String apiKey = AppInfoReader.getAppMetaData(context).getString("safetyNetApiKey");
                // With missing inputs the check still joins the barrier; otherwise the other
                // checks would wait until the one-minute timeout.
                if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(postfix) || ByteArrayUtils.isNullOrAllZero(appSignature))
                {
                    LanriLorLog.error(LOG_TAG_CHECKER, "SafetyNet online attestation required parameters missing");
                    // Adds no code, so a skipped SafetyNet check counts as not compromised.
                    awaitAndStart(barrier, latch);
                    return;
                }

                OnlineAttestation attestation = new OnlineAttestation(context, postfix, appSignature, new OnlineAttestation.CompromiseStatusHandler()
                {
                    @Override public void onAttestationResult(int result)
                    {
                        LanriLorLog.info(LOG_TAG_CHECKER, "SafetyNet Attestation resultCode " + result);
                        awaitAndStart(barrier, latch);
                    }

                    @Override public void onCompromised(final int code)
                    {
                        LanriLorLog.error(LOG_TAG_CHECKER, "Compromised error code received from console " + code);
                        // The code is recorded before joining the barrier, so it is in the set
                        // when the result is built.
                        compromiseCodes.add(code);
                        awaitAndStart(barrier, latch);
                    }
                });
                attestation.attest(apiKey);
            }
        });
    }

    private CompromiseDetector.DetectionResult performChecks(CompromiseDetector.RootCheckType[] checks, Context context, String postfix, byte[] appSignature, CyclicBarrier barrier, CountDownLatch latch) throws Exception
    {
        for(CompromiseDetector.RootCheckType check : checks)
        {
            switch(check)
            {
                case LANRILOR_ROOT_DETECTION:
                    runRootCheck(barrier, latch);
                    break;
                case SAFETYNET_ONLINE_ATTESTATION:
                    runSafetyNetCheck(context, postfix, appSignature, barrier, latch);
                    break;
            }
        }

        // Waits at most one minute. The return value is ignored, so on timeout the result reflects
        // whatever codes have been gathered so far.
        latch.await(1, TimeUnit.MINUTES);

        if(!compromiseCodes.isEmpty())
        {
            StringBuilder builder = new StringBuilder();
            builder.append("Device Compromised, error code: ");
            for(int code : compromiseCodes)
            {
                builder.append(code).append(" ");
            }
            builder.toString();
        }

        // The result holds a copy of the set, so clearing it for a later round leaves a result
        // already handed out intact.
        Set<Integer> codes = new HashSet<>(compromiseCodes);
        return new CompromiseDetector.DetectionResult(!codes.isEmpty(), codes);
    }

    private void notifyListener()
    {
        // Runs on the main looper. The result holds a copy of the codes, and running is reset only
        // after the callback returns, so the next round can notify again.
        CompromiseDetector.ResultCallback tempListener = listener;
        Set<Integer> codes = new HashSet<>(compromiseCodes);
        tempListener.onResult(new CompromiseDetector.DetectionResult(!codes.isEmpty(), codes));
        running.set(false);
    }

    private void postNotification()
    {
        mainHandler.post(this::notifyListener);
    }

    /**
     * Initiates the compromised checks and returns a future that provides a DetectionResult when the checks
     * are complete. The error codes from the compromised detection provider and from the SafetyNet
     * online attestation (if performed) are considered to provide the compromised status of the device
     *
     * @param context           Context of the caller
     * @param knoxAttestationKey         value passed to the SafetyNet online attestation
     * @param appSignatureSHA256 app signature passed to the SafetyNet online attestation
     * @param checks            Type of compromise checks that needs to be performed
     * @return future providing the compromised status of the device
     */
    synchronized TaskFuture<CompromiseDetector.DetectionResult> startDetection(@NonNull final Context context, @Nullable final String knoxAttestationKey,
            @Nullable final byte[] appSignatureSHA256, @Nullable CompromiseDetector.RootCheckType... checks)
    {
        Preconditions.requireNonNull(context);

        // Null or empty means run every known check type.
        if(checks == null || checks.length <= 0)
        {
            checks = CompromiseDetector.RootCheckType.values();
        }

        final int count = checks.length;
        compromiseCodes.clear();

        // One barrier party per requested check: every check task calls awaitAndStart exactly
        // once, so the barrier trips only when all of them have arrived. A duplicate entry in
        // checks schedules that check twice and also adds a party, so the count still matches.
        final CyclicBarrier barrier = new CyclicBarrier(count);
        // A fresh barrier and latch are made each call and handed to this round's checks, so an
        // earlier round still in flight shares no state with this one, apart from the code set and
        // the listener.
        final CountDownLatch latch = new CountDownLatch(1);

        final CompromiseDetector.RootCheckType[] finalChecks = checks;
        return TaskQueueManager.getInstance().submitCallable("AWCompromiseChecker", () -> performChecks(finalChecks, context, knoxAttestationKey, appSignatureSHA256, barrier, latch));
    }

    synchronized void detectWithListener(@NonNull final Context context, @Nullable final String knoxAttestationKey,
            @Nullable final byte[] appSignatureSHA256, @NonNull CompromiseDetector.ResultCallback listener,
            @Nullable CompromiseDetector.RootCheckType... checks)
    {
        Preconditions.requireNonNull(listener);
        // Kept for every later round as well; startDetection on its own will still notify this
        // listener.
        this.listener = listener;

        startDetection(context, knoxAttestationKey, appSignatureSHA256, checks);
    }
}
