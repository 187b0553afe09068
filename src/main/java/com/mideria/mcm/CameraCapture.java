/*
 * Shows the rear camera's live preview in a TextureView, sends preview frames to a native barcode
 * decoder and passes each non-empty result to the CryptoEngine listener. create opens the camera,
 * and the constructor picks NV21, a preview size and an ordered list of focus modes. Once the
 * surface texture is available, preview starts, one frame buffer and the focus-frame overlay are
 * set up, and a first autofocus runs. After focusing, frames arrive in that single buffer, and
 * each one is cropped and decoded by a thread-pool DecodeTask, which asks for the next frame when
 * it is done. The autoFocusing flag pauses this loop, and a lock shared by DecodeTask and the
 * timer-driven focus-mode switch keeps the switch from replacing decodeBuffer in the middle of a
 * copy.
 */
package com.mideria.mcm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CameraCapture extends TextureView
    implements Camera.AutoFocusCallback,
    Camera.PreviewCallback,
    TextureView.SurfaceTextureListener
{
  private Camera camera;
  private Camera.Size previewSize;
  /**
   * Ratio of the preferred video size's aspect to the chosen preview size's aspect. It stays 1
   * unless the device model is on the pixel-aspect list; otherwise it narrows the decode crop and
   * changes the on-screen scale.
   */
  private double correctionFactor;
  private FrameLayout container;
  private Context context;
  /**
   * The only buffer ever handed to the camera. It is sized in onSurfaceTextureAvailable for a full
   * frame at the aligned strides, and DecodeTask reads it while no new frame is requested.
   */
  private byte[] previewBuffer;
  /**
   * Buffer holding the cropped luma window passed to decodeImage. DecodeTask creates it lazily,
   * and FocusModeTask sets it to null so the next decode allocates it again.
   */
  private ByteBuffer decodeBuffer;
  private int stride;
  private int chromaStride;
  /**
   * Fraction of the preview height used for the square decode window and also for the overlay
   * frame, so the drawn frame and the decoded crop share one scale.
   */
  private static final float decodeWindowScale = 0.75f;
  /**
   * True while a focus run is in progress, and from stop onwards. While it is set, no buffer is
   * queued, incoming frames are dropped and a running DecodeTask returns early.
   */
  private boolean autoFocusing;
  /**
   * Held by DecodeTask while it fills and decodes decodeBuffer, and by FocusModeTask while it
   * changes the focus mode and drops decodeBuffer.
   */
  private Lock lock;
  private CryptoEngine listener;
  private Timer focusTimer;
  private List<String> focusModes;

  private CameraCapture(Context context, Camera camera, FrameLayout container, CryptoEngine listener)
  {
    super(context);

    this.context = context;
    this.camera = camera;
    this.container = container;
    this.listener = listener;
    this.lock = new ReentrantLock();

    setSurfaceTextureListener(this);

    Camera.Parameters params = camera.getParameters();

    // The preferred video size sets the ideal aspect ratio that each candidate preview size is
    // compared against.
    Camera.Size cameraPreviewSize = params.getPreferredPreviewSizeForVideo();

    if ((cameraPreviewSize == null) || (cameraPreviewSize.height == 0))
    {
      // No usable preferred preview size reported, so try the "preview-size" kv-pair

      String sizestring = params.get("preview-size");
      if (sizestring == null)
      {
        Log.e("CameraCapture", "This device's camera doesn't report a preferred video size, and there is no default");
        // On this failure, and on the two below, the camera is released and the field cleared. The
        // constructor still completes, so create returns an instance whose camera is null and
        // which was never added to the container.
        camera.release();
        this.camera = null;
        return;
      }
      // The value is read as WIDTHxHEIGHT; for example, 1920x1080 gives width 1920 and height
      // 1080.
      String[] sizeparts = sizestring.split("x");
      int width = Integer.parseInt(sizeparts[0]);
      int height = Integer.parseInt(sizeparts[1]);
      cameraPreviewSize = camera.new Size(width, height);
    }

    double idealAspectRatio = (double) cameraPreviewSize.width / (double)cameraPreviewSize.height;

    List<String> supportedSceneModes = params.getSupportedSceneModes();
    if (supportedSceneModes != null && supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
      params.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
    }

    List<Integer> formats = params.getSupportedPreviewFormats();
    if (formats.contains(ImageFormat.NV21))
    {
      params.setPreviewFormat(ImageFormat.NV21);

      // Picks the narrowest supported size wider than 700 pixels and takes the lower height on a
      // tie. For example, from 1920x1080, 1280x960, 1280x720 and 640x480 it picks 1280x720.
      int bestValue = Integer.MAX_VALUE;

      List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
      Camera.Size bestSize = null;
      for (Camera.Size size: previewSizes)
      {
        float aspectratio = (float)size.width / size.height;
        Log.d("CameraCapture", "Considering " + size.width + ", " + size.height + " aspect: " + aspectratio);
        // bestSize is non-null whenever size.width equals bestValue, because bestValue only leaves
        // Integer.MAX_VALUE once bestSize has been set.
        if (size.width > 700 && (size.width < bestValue ||
              (size.width == bestValue && size.height < bestSize.height)))
        {
          bestSize = size;
          bestValue = size.width;

          // Example: an ideal of 1920x1080 (1.778) against 1280x960 (1.333) gives about 1.333.
          // Against 1280x720 the ratio falls within 0.001 of 1 and is snapped to exactly 1.
          correctionFactor = idealAspectRatio / aspectratio;
          if (Math.abs(1.0 - correctionFactor) < 0.001) correctionFactor = 1;
        }
      }

      if (bestSize == null)
      {
        Log.e("CameraCapture", "This device's camera doesn't offer a large enough preview size");
        camera.release();
        this.camera = null;
        return;
      }

      // The factor is kept only on the listed device models. Elsewhere it is reset to 1, so
      // cropping and scaling ignore any aspect difference.
      if (!needsPixelAspectAdjustment())
      {
        correctionFactor = 1.0;
      }
      else
      {
        Log.i("CameraCapture", "Applying adjustment for differing pixel aspect ratios");
      }

      Log.i("CameraCapture", "Using frame size width: " + bestSize.width + ", height: " + bestSize.height
          + ", correction-factor: " + correctionFactor);

      params.setPreviewSize(bestSize.width, bestSize.height);

      // Order matters here: entry 0 is applied now, and FocusModeTask cycles through the rest.
      focusModes = new ArrayList<>();

      List<String> modes = params.getSupportedFocusModes();
      if (modes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
      {
        focusModes.add(Camera.Parameters.FOCUS_MODE_MACRO);
      }

      // On the listed models only macro focus is used when it is available
      if (!needsFocusWorkaround() || focusModes.isEmpty())
      {
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
          focusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
        {
          focusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
        }
      }

      if (focusModes.isEmpty())
      {
        Log.i("CameraCapture", "Failed to select a prefered focus mode");
      }
      else
      {
        params.setFocusMode(focusModes.get(0));
      }
      params.setRecordingHint(true);

      Camera.CameraInfo info = new Camera.CameraInfo();
      // Looks up the same rear camera index that create opened, to get its sensor orientation.
      Camera.getCameraInfo(getIndexOfRearFacingCamera(), info);

      // The captured-image rotation and the preview display orientation both use the
      // sensor-versus-display angle.
      params.setRotation(getDisplayRotation(info));

      camera.setParameters(params);

      camera.setDisplayOrientation(getDisplayRotation(info));

      // The view is attached only on this success path. Its surface texture becomes available
      // after that, and preview starts there.
      this.container.addView(this);
    }
    else
    {
      Log.e("CameraCapture", "This device's camera doesn't support YV12");
      camera.release();
      this.camera = null;
    }
  }

  /**
   * Returns the preview angle by subtracting the display rotation from the sensor orientation. For
   * example, a sensor at 90 with the display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0, and
   * with the display at ROTATION_0 it gives 90.
   */
  private int getDisplayRotation(Camera.CameraInfo info)
  {
    int degrees = 0;
    WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    int rotation = mWindowManager.getDefaultDisplay().getRotation();
    switch (rotation) {
      case Surface.ROTATION_0: degrees = 0; break;
      case Surface.ROTATION_90: degrees = 90; break;
      case Surface.ROTATION_180: degrees = 180; break;
      case Surface.ROTATION_270: degrees = 270; break;
    }
    int result = (info.orientation - degrees + 360) % 360;

    return result;
  }

  /**
   * Returns null when there is no camera feature, no rear-facing camera, or the camera cannot be
   * opened. Camera.open throws RuntimeException when the camera is held by another client.
   */
  public static @Nullable CameraCapture create(Context context, FrameLayout container, CryptoEngine target)
  {
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
    {
      Log.e("CameraCapture", "This device does not feature a camera");
      return null;
    }

    if (getIndexOfRearFacingCamera() == -1)
    {
      Log.e("CameraCapture", "Failed to locate the camera on the back of the device");
      return null;
    }

    Camera camera;

    try
    {
      camera = Camera.open(getIndexOfRearFacingCamera());
    }
    catch (RuntimeException e)
    {
      Log.e("CameraCapture", "Failed to get exclusive access to camera");
      return null;
    }

    if (camera == null)
    {
      Log.e("CameraCapture", "No camera detected on the back of the device");
      return null;
    }

    CameraCapture preview = new CameraCapture(context, camera, container, target);

    return preview;
  }

  /**
   * Takes the cropped width-by-height luma bytes and returns the decoded text. DecodeTask treats
   * null or an empty string as no result.
   */
  @SuppressWarnings("WeakerAccess")
  private native String decodeImage(ByteBuffer yuvData, int width, int height);

  /**
   * Also stores the camera's current preview size in previewSize, which DecodeTask and the stride
   * computation depend on, so this must run before them. In portrait the width and height are
   * swapped: 1280x720 on a tall screen gives 720 / 1280 = 0.5625.
   */
  private double getPreviewAspectRatio()
  {
    // We assume the preview already matches the natural aspect-ratio, so get the size reported by
    // the camera
    previewSize = camera.getParameters().getPreviewSize();

    Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
    DisplayMetrics dm = new DisplayMetrics();
    display.getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;

    int previewWidth = previewSize.width;
    int previewHeight = previewSize.height;

    if (height > width)
    {
      // Portrait
      width = previewWidth;
      previewWidth = previewHeight;
      previewHeight = width;
    }
    return (double)previewWidth / (double)previewHeight;
  }

  /**
   * True only for the two listed device models, which keep the correctionFactor computed in the
   * constructor.
   */
  private boolean needsPixelAspectAdjustment()
  {
    boolean result = false;

    String model = Build.MODEL;
    Log.i("CameraCapture", "Model number is " + model);
    if (model.equalsIgnoreCase("SM-G900F") || model.equalsIgnoreCase("SAMSUNG-SM-G900A"))
    {
      result = true;
    }

    return result;
  }


  /**
   * On the four listed models, macro focus is the only mode whenever it is supported. The list
   * then holds one entry, and no timer cycles modes.
   */
  private boolean needsFocusWorkaround()
  {
    String model = Build.MODEL;

    if (model.equalsIgnoreCase("SM-N9005")
        || model.equalsIgnoreCase("GT-I9500")
        || model.equalsIgnoreCase("SM-G900F")
        || model.equalsIgnoreCase("SGH-I317M"))
    {
      return true;
    }

    return false;
  }


 /*
  * Returns the index of the first rear-facing camera, or -1 if there is none
  */
  private static int getIndexOfRearFacingCamera()
  {
    int index = -1;
    int camCount = Camera.getNumberOfCameras();

    for (int i = 0; i < camCount; i++)
    {
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(i, cameraInfo);
      if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK )
      {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * Setting autoFocusing ends the frame loop: a running DecodeTask returns early, and nothing
   * queues the buffer again. The container loses both this view and the overlay.
   */
  public void stop()
  {
    if (focusTimer != null)
    {
      focusTimer.cancel();
    }

    autoFocusing = true;
    container.removeAllViews();

    if (camera != null)
    {
      camera.release();
      camera = null;
    }
  }

  /**
   * Detaches the preview callback before focusing so no frame is handled while focus runs;
   * onAutoFocus resumes frames. If autoFocus throws, frames resume at once.
   */
  protected void triggerAutoFocus()
  {
    camera.setPreviewCallbackWithBuffer(null);
    autoFocusing = true;

    try
    {
      camera.autoFocus(this);
    }
    catch (RuntimeException ignored)
    {
      autoFocusing = false;
      requestPreviewFrame();
    }
  }

  /**
   * Queues the single previewBuffer and re-arms the callback. With one buffer, at most one frame
   * is in flight, and the camera delivers no new frame until the buffer is queued again.
   */
  protected void requestPreviewFrame()
  {
    if (!autoFocusing)
    {
      camera.addCallbackBuffer(previewBuffer);
      camera.setPreviewCallbackWithBuffer(this);
    }
  }

  @Override
  public void onAutoFocus(boolean success, Camera camera)
  {
    autoFocusing = false;

    requestPreviewFrame();
  }

  private class DecodeTask extends AsyncTask<Void, Void, Void>
  {

    @Override
    protected Void doInBackground(Void... voids)
    {
      // The crop is a centered window 0.75 of the preview height tall, with its width divided by
      // correctionFactor. Example: 1280x720 at factor 1 and stride 1280 gives 540x540, topLeft 90
      // and offset 90 * 1280 + 370 = 115570.
      int requiredWidth = (int)(previewSize.height * decodeWindowScale / correctionFactor);
      int requiredHeight = (int)(previewSize.height * decodeWindowScale);
      int topLeft = (previewSize.height - requiredHeight) / 2;
      int imageWidth = stride;
      int offset = topLeft * imageWidth + (imageWidth - requiredWidth)/2;

      lock.lock();

      String result;

      try
      {
        if (decodeBuffer == null)
        {
          Log.d("CameraCapture", "Calling allocateDirect");
          // The buffer is direct so it can be passed to the native decodeImage. Its size is fixed
          // by the first crop, until FocusModeTask drops it.
          decodeBuffer = ByteBuffer.allocateDirect(requiredWidth * requiredHeight);
        }
        else
        {
          decodeBuffer.clear();
        }

        // Copies only luma rows, which come first in an NV21 frame. Advancing by stride skips the
        // alignment padding at the end of each row.
        for (int row = 0; row < requiredHeight; ++row)
        {
          // Checking autoFocusing on every row abandons the frame soon after focus starts or stop
          // runs. The finally block still releases the lock.
          if (autoFocusing)
          {
            return null;
          }
          decodeBuffer.put(previewBuffer, offset, requiredWidth);
          offset += stride;
        }

        if (autoFocusing)
        {
          return null;
        }

        result = decodeImage(decodeBuffer, requiredWidth, requiredHeight);
      }
      finally
      {
        lock.unlock();
      }

      // The listener is called on this background thread, not the main thread.
      if (result != null && !result.isEmpty())
      {
        Log.i("CameraCapture", "Found result: " + result);

        if (listener != null)
        {
          listener.onBarcodeDecoded(result);
        }
      }

      // Requests the next frame only if no focus run started in the meantime; otherwise
      // onAutoFocus requests it.
      if (!autoFocusing)
      {
        requestPreviewFrame();
      }

      return null;
    }
  }

  @Override
  public void onPreviewFrame(byte[] bytes, Camera camera)
  {
    if (autoFocusing)
    {
      return;
    }

    // A frame in any array other than previewBuffer is not decoded; the buffer is queued again
    // instead.
    if (bytes != previewBuffer)
    {
      requestPreviewFrame();
      return;
    }

    // THREAD_POOL_EXECUTOR runs decoding off the main thread without queuing it behind serial
    // AsyncTasks.
    new DecodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
  {
    // Scales the view so the preview fills it. Example: a 0.5625 preview in a 1080x1920 view (also
    // 0.5625) takes the else branch with scaleX 1 at factor 1, while a wider view stretches Y
    // instead.
    double previewRatio = getPreviewAspectRatio();
    double componentRatio = (double)width/(double)height;
    if (previewRatio < componentRatio)
    {
      setScaleY((float)((componentRatio / previewRatio) * correctionFactor));
    }
    else
    {
      setScaleX((float)(previewRatio / componentRatio / correctionFactor));
    }

    try
    {
      camera.setPreviewTexture(surface);
      camera.startPreview();
    }
    catch (Exception ioe)
    {
      Log.e("CameraCapture", "Error starting camera preview: " + ioe.getMessage());
    }

    // Align y-stride to a 16-byte boundary
    stride = (int)(Math.ceil((double)previewSize.width / 16.0) * 16);
    // Align chrome (u & v) strides to 16-byte boundaries
    chromaStride = (int)(Math.ceil((double)(stride / 2) / 16.0) * 16);
    // Example: width 1000 gives stride 1008 and chromaStride 512. At height 720 the buffer holds
    // 1008 * 720 + 512 * 360 * 2 = 1094400 bytes.
    previewBuffer = new byte[stride * previewSize.height + chromaStride * (previewSize.height / 2) * 2];

    FocusOverlay overlay = new FocusOverlay(context,
      decodeWindowScale,
      container.getWidth(),
      container.getHeight());

    container.addView(overlay);

    // Once this first focus run completes, onAutoFocus starts the frame loop.
    triggerAutoFocus();

    // A timer switches modes only when there is more than one, first after 4000 ms and then every
    // 4000 ms.
    if (focusModes.size() > 1)
    {
      focusTimer = new Timer("FocusModeTimer");
      focusTimer.scheduleAtFixedRate(new FocusModeTask(), 4000, 4000);
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
  {

  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
  {
    try
    {
      camera.stopPreview();
      camera.setPreviewTexture(null);
    }
    catch (Exception ioe)
    {
      Log.e("CameraCapture", "Error stopping camera preview: " + ioe.getMessage());
    }

    // Returning true lets the TextureView release the SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {

  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Any touch restarts focusing unless a run is already active. The method always returns true,
    // so the event is consumed.
    if (!autoFocusing)
    {
      triggerAutoFocus();
    }
    return true;
  }

  private class FocusModeTask extends TimerTask
  {
    /**
     * Starts at 1 because the constructor already applied entry 0, and wraps to 0 after the last
     * entry; with two modes it alternates between them.
     */
    private int index = 1;

    @Override
    public void run()
    {
      String mode = focusModes.get(index);
      Log.d("CameraCapture", "Switching to focus mode: " + mode);

      lock.lock();

      try
      {
        Camera.Parameters params = camera.getParameters();
        params.setFocusMode(mode);
        camera.setParameters(params);

        ++index;
        if (index >= focusModes.size())
        {
          index = 0;
        }

        // Because this happens under the lock, the next DecodeTask allocates a fresh buffer rather
        // than reusing one mid-copy.
        decodeBuffer = null;
      }
      finally
      {
        lock.unlock();
      }
    }
  }

  /**
   * Draws white corner brackets around a centered square whose side is sizeFraction times the
   * container's shorter side.
   */
  private static class FocusOverlay extends View
  {
    private Paint paint;
    private float strokeWidth;
    private int frameLeft;
    private int frameTop;
    private int frameSize;
    private float cornerLength;


    public FocusOverlay(Context context, float sizeFraction, int surfaceWidth, int surfaceHeight)
    {
      super(context);

      paint = new Paint();

      paint.setColor(0xFFFFFFFF);

      DisplayMetrics metrics = context.getResources().getDisplayMetrics();

      strokeWidth = 4.0f * metrics.density;

      paint.setStrokeWidth(strokeWidth);

      // Example: a 1080x1920 container at 0.75 gives frameSize 810, frameLeft 135 and frameTop
      // 555.
      float surfaceMin = (float)Math.min(surfaceWidth, surfaceHeight) * sizeFraction;

      frameSize = (int) surfaceMin;

      frameLeft = (surfaceWidth - frameSize) / 2;
      frameTop = (surfaceHeight - frameSize) / 2;

      cornerLength = 30.0f * metrics.density;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
      super.onDraw(canvas);

      int right, bottom;
      // Horizontal strokes start half a stroke width outside the corner so they cover the ends of
      // the vertical strokes and the corners meet squarely.
      float offset = strokeWidth / 2.0f;

      // Top left
      canvas.drawLine(frameLeft - offset, frameTop, frameLeft + cornerLength, frameTop, paint);

      // Top right
      right = frameLeft + frameSize;
      canvas.drawLine(right + offset, frameTop, right - cornerLength, frameTop, paint);
      canvas.drawLine(right, frameTop, right, frameTop + cornerLength, paint);

      // Bottom right
      bottom = frameTop + frameSize;
      canvas.drawLine(right, bottom, right, bottom - cornerLength, paint);
      canvas.drawLine(right + offset, bottom, right - cornerLength, bottom, paint);

      // Bottom left
      canvas.drawLine(frameLeft - offset, bottom, frameLeft + cornerLength, bottom, paint);
      canvas.drawLine(frameLeft, bottom, frameLeft, bottom - cornerLength, paint);
      // This is the top-left vertical stroke, drawn last.
      canvas.drawLine(frameLeft, frameTop, frameLeft, frameTop + cornerLength, paint);
    }
  }
}
