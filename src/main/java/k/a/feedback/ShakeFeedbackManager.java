/*
 * A singleton accelerometer listener that turns a shake gesture into a feedback screen. Each
 * sensor reading is converted to g-force; readings above the threshold are counted as shakes, and
 * the second qualifying shake within the window captures the current activity's view as a PNG. The
 * PNG is written to a directory on external storage, and FeedbackActivity is started with the
 * file's path. Callers get the instance, set the activity with setActivity and call
 * startListening. shakeTriggered blocks further captures until it is cleared with
 * setShakeTriggered(false).
 */
package k.a.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.lanrilor.core.R;
import com.lanrilor.ui.activity.FeedbackActivity;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.FileUtils;
import com.lanrilor.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ShakeFeedbackManager implements SensorEventListener {

    private String screenshotPath;
    private Context context;
    /**
     * Created lazily by getInstance, so the Context passed on the first call is the one kept.
     */
    public static ShakeFeedbackManager instance;
    private SensorManager sensorManager;
    private Sensor accelerometer ;
    private boolean listening;
    private String screenshotDirName = "Feedback Screenshots";
    private String email;

    //***** Properties for Sensor Events*****//
    /* The gForce that is necessary to register as shake.
     * Must be greater than 1G (one earth gravity unit).*/
    private static final float SHAKE_THRESHOLD = 2.7f;
    /**
     * Shakes closer together than this are ignored rather than counted.
     */
    private static final int MIN_SHAKE_INTERVAL_MS = 500;
    /**
     * When more time than this passes since the last counted shake, the count starts again from
     * zero.
     */
    private static final int MAX_SHAKE_WINDOW_MS = 4000;
    /**
     * The check is shakeCount > 1, so two counted shakes are needed to trigger a capture.
     */
    private static final int SHAKE_COUNT_REQUIRED = 1;

    /* Time when the gForce was lastly registered as shake.
     * Used to reduce the number of shake events*/
    private long lastShakeTime;
    private int shakeCount;
    private boolean shakeTriggered = false;

    /**
     * Held weakly so this long-lived singleton does not keep a finished activity alive.
     * captureScreenshot gives up when the referent is gone.
     */
    private WeakReference<Activity> activityRef;

    private ShakeFeedbackManager(Context context){
        this.context = context;
        sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    }

    /**
     * Deletes earlier screenshots in the directory, which is done only when external storage is
     * mounted and the directory exists. A failure is logged and the capture continues.
     */
    private void clearScreenshotDirectory(){
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File feedbackDir = new File(Environment.getExternalStorageDirectory(),screenshotDirName);
            if (feedbackDir.exists()){
                try {
                    FileUtils.cleanDirectory(feedbackDir);
                }catch (IOException e){
                    LanriLorLog.error("Exception",e);
                }
            }
        }

    }

    public static ShakeFeedbackManager getInstance(Context context){
        if (instance == null)
            instance = new ShakeFeedbackManager(context);
        return instance;
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Start listening to shake gestures
     */
    public void startListening(){
        listening = true;
        sensorManager.registerListener(this, accelerometer ,SensorManager.SENSOR_DELAY_UI);
    }

    public String getEmail() {
        // Returns the address only when it matches the platform email pattern, so a malformed or
        // absent address reads as null.
        if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return email;
        else return null;
    }

    public void startListening(String email){
        this.email = email;
        listening = true;
        sensorManager.registerListener(this, accelerometer ,SensorManager.SENSOR_DELAY_UI);
    }

    public void setActivity(Activity activity){
        this.activityRef = new WeakReference<Activity>(activity);
    }

    public void setShakeTriggered(boolean shakeTriggered) {
        this.shakeTriggered = shakeTriggered;
    }

    /**
     * Stop listening to shake gestures
     */
    public void stopListening(){
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Dividing by standard gravity turns m/s² into g. A phone at rest reads about 9.81 in
        // total, giving gForce near 1, while the 2.7 threshold needs about 26.5 m/s².
        float gX = x / 9.80665f;
        float gY = y / 9.80665f;
        float gZ = z / 9.80665f;

        // gForce will be close to 1 when there is no movement.
        float gForce = (float)Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        // Treat it as a shake if gforce has reached the threshold
        if (gForce > SHAKE_THRESHOLD) {

            long now = System.currentTimeMillis();

            // ignore shake events too close to each other (500ms)
            if (lastShakeTime + MIN_SHAKE_INTERVAL_MS > now) {
                return;
            }

            // reset the shake count after 4 seconds of no shakes
            if (lastShakeTime + MAX_SHAKE_WINDOW_MS < now) {
                shakeCount = 0;
            }

            lastShakeTime = now;
            shakeCount++;

            // Example: shakes at t=0 and t=1200 ms give counts 1 and then 2, and 2 > 1 triggers
            // the capture. A second shake more than 4000 ms later restarts at 1 instead.
            if (shakeCount > SHAKE_COUNT_REQUIRED)
                if (!shakeTriggered) {
                    shakeTriggered = true;
                    captureScreenshot();
                }

        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Capture the screenshot
     */
    private void captureScreenshot(){

        /** Clear the Screen Shot directory in External Storage*/
        clearScreenshotDirectory();

        // The directory is cleared before this check, so old screenshots are removed even when no
        // activity is available.
        if(activityRef == null || activityRef.get() == null)
            return;

        // Draw screenshot
        Toast.makeText(context, context.getResources().getString(R.string.awsdk_feedback_taking_screenshot), Toast.LENGTH_SHORT).show();

        Bitmap bitmap = null;

        // The root view's drawing cache is copied into a new bitmap before the cache is disabled
        // again, so the bitmap stays valid.
        View rootView = activityRef.get().getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] bitmapData = byteArrayOutputStream.toByteArray();

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            File feedbackDir = new File(Environment.getExternalStorageDirectory(), screenshotDirName);
            if (!feedbackDir.exists()) {
                feedbackDir.mkdir();
            }

            long dateTaken = System.currentTimeMillis();
            // The file is named by the current time in milliseconds, for example
            // 1700000000000.png.
            File screenshotFile = new File(feedbackDir, dateTaken +".png");
            screenshotPath = screenshotFile.getAbsolutePath();

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(screenshotFile);
                fos.write(bitmapData);
                fos.flush();
            } catch (IOException e) {
                LanriLorLog.log("Exception while taking Screenshot for Feedback", e.getMessage());
            }finally {
                IoUtils.closeQuietly(fos);
            }

            // FLAG_ACTIVITY_NEW_TASK is needed because this may be a non-activity Context. The
            // activity starts only when storage is mounted, because it is inside that check.
            Intent intent = new Intent(context, FeedbackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("screenshot_path", screenshotPath);
            context.startActivity(intent);

        }

    }
}
