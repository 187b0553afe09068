package com.vmware.appsupportkitui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vmware.appsupportkit.AppSupportKitResult;
import com.vmware.appsupportkit.AppSupportKitResultType;
import com.vmware.appsupportkit.Feedback;
import com.vmware.appsupportkit.FeedbackBackend;
import com.vmware.appsupportkit.FeedbackCallback;
import com.vmware.appsupportkit.FeedbackService;
import com.vmware.appsupportkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.feedback.FeedbackApiStandIn;

/**
 * Support kit: the feedback screen sends the user's message to the feedback API; the log view shows a log file;
 * a screenshot opens in the preview, whose delete takes it off the feedback screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackScreenActivityTest {

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void feedbackScreenSendsMessageToBackend() throws Exception {
        FeedbackApiStandIn api = new FeedbackApiStandIn("key-1").start();
        System.setProperty(FeedbackBackend.ENDPOINT_PROPERTY, api.getUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            FeedbackService.INSTANCE.initialize(app, "key-1");
            AppSupportKitResult[] result = {null};
            FeedbackService.INSTANCE.startFeedback(new Feedback(), new FeedbackCallback() {
                @Override
                public void onComplete(AppSupportKitResult r) {
                    result[0] = r;
                }
            });
            Intent[] started = {null};
            await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertNotNull(started[0]);

            FeedbackScreenActivity activity =
                    Robolectric.buildActivity(FeedbackScreenActivity.class, started[0]).setup().get();
            ((EditText) activity.findViewById(R.id.editTextFeedbackMessage)).setText("Signing fails");
            ((EditText) activity.findViewById(R.id.editTextEmail)).setText("user@example.com");
            shadowOf(activity).clickMenuItem(R.id.send_label);
            await(() -> result[0] != null);

            assertEquals(AppSupportKitResultType.SUCCESS, result[0].getAppSupportKitResultType());
            assertEquals("Signing fails", api.getReceived().get(0).get("userMessage").getAsString());
            assertEquals("user@example.com", api.getReceived().get(0).get("sender").getAsString());
        } finally {
            System.clearProperty(FeedbackBackend.ENDPOINT_PROPERTY);
            api.stop();
        }
    }

    @Test
    public void logViewShowsTheLogFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File log = new File(app.getFilesDir(), "sdk.log");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("certificate imported");
        }
        ShowLogActivity activity = Robolectric.buildActivity(ShowLogActivity.class,
                new Intent(app, ShowLogActivity.class).putExtra("logpath", log.getAbsolutePath())).setup().get();
        TextView text = activity.findViewById(R.id.txtViewLog);
        await(() -> text.getText().length() > 0);
        assertEquals("certificate imported", text.getText().toString().trim());
    }

    @Test
    public void screenshotPreviewDeleteTakesItOffTheFeedbackScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FeedbackService.INSTANCE.initialize(app, "key-1");
        Feedback feedback = new Feedback();
        feedback.addScreenshot(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        FeedbackService.INSTANCE.startFeedback(feedback, new FeedbackCallback() {
            @Override
            public void onComplete(AppSupportKitResult r) {
            }
        });
        Intent[] started = {null};
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        FeedbackScreenActivity screen = Robolectric.buildActivity(FeedbackScreenActivity.class, started[0]).setup().get();
        ImageView slot = screen.findViewById(R.id.imageViewOne);
        await(() -> slot.getTag() != null);
        String path = (String) slot.getTag();

        slot.performClick();
        Intent preview = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Screenshot.class.getName(), preview.getComponent().getClassName());
        assertEquals(path, preview.getStringExtra("imgpath"));

        Screenshot screenshot = Robolectric.buildActivity(Screenshot.class, preview).setup().get();
        shadowOf(screenshot).clickMenuItem(R.id.delete_label);
        assertEquals(Activity.RESULT_OK, shadowOf(screenshot).getResultCode());
        shadowOf(screen).receiveResult(preview, Activity.RESULT_OK, shadowOf(screenshot).getResultIntent());
        assertNull(slot.getTag());
    }

    @Test
    public void feedbackAnsweredWithGatewayErrorPageReportsAnError() throws Exception {
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/prod", exchange -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        gateway.start();
        System.setProperty(FeedbackBackend.ENDPOINT_PROPERTY,
                "http://127.0.0.1:" + gateway.getAddress().getPort() + "/prod");
        try {
            Application app = RuntimeEnvironment.getApplication();
            FeedbackService.INSTANCE.initialize(app, "key-1");
            AppSupportKitResult[] result = {null};
            FeedbackService.INSTANCE.startFeedback(new Feedback(), new FeedbackCallback() {
                @Override
                public void onComplete(AppSupportKitResult r) {
                    result[0] = r;
                }
            });
            Intent[] started = {null};
            await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            FeedbackScreenActivity activity =
                    Robolectric.buildActivity(FeedbackScreenActivity.class, started[0]).setup().get();
            ((EditText) activity.findViewById(R.id.editTextFeedbackMessage)).setText("Signing fails");
            shadowOf(activity).clickMenuItem(R.id.send_label);
            await(() -> result[0] != null);

            assertNotNull(result[0]);
            assertEquals(AppSupportKitResultType.ERROR_AWS_SERVICE_ERROR_OCCURRED, result[0].getAppSupportKitResultType());
        } finally {
            System.clearProperty(FeedbackBackend.ENDPOINT_PROPERTY);
            gateway.stop(0);
        }
    }

    @Test
    public void sendIsEnabledByMessageTypedAfterTheScreenComesBack() throws Exception {
        ActivityController<FeedbackScreenActivity> controller =
                Robolectric.buildActivity(FeedbackScreenActivity.class).setup();
        FeedbackScreenActivity activity = controller.get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        controller.pause().stop().restart().start().resume();

        ((EditText) activity.findViewById(R.id.editTextFeedbackMessage)).setText("Signing fails");

        assertTrue(menu.findItem(R.id.send_label).isEnabled());
    }

    @Test
    public void logViewWithUnreadableLogShowsAnError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File missing = new File(app.getFilesDir(), "missing.log");
        ShowLogActivity activity = Robolectric.buildActivity(ShowLogActivity.class,
                new Intent(app, ShowLogActivity.class).putExtra("logpath", missing.getAbsolutePath())).setup().get();
        TextView text = activity.findViewById(R.id.txtViewLog);
        await(() -> text.getText().length() > 0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_loading_indicator).getVisibility());
    }
}
