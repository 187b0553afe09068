/*
 * Builds the feedback email: formatFeedbackBody lays out the labelled fields,
 * getPackageSupportEmail maps the running package to a support list, and createEmailIntent
 * combines them into an ACTION_SEND intent. The recipient comes first from the address stored on
 * the shared ShakeFeedbackManager, then from the package map, then from a built-in default.
 */
package k.a.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanrilor.core.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FeedbackEmailBuilder {

    private final String rateLabel = "RATE:";
    private final String custLabel = "CUST:";
    private final String mailLabel = "MAIL:";
    private final String typeLabel = "TYPE:";
    private final String feedbackLabel = "FEEDBACK:";
    private final String newline = "\n";

    private final String defaultEmail = "android-feedback@mail.example";

    /**
     * The map is rebuilt on every call; a package not in it returns null, which createEmailIntent
     * treats as no address.
     */
    public String getPackageSupportEmail(Context context) {

        String packageName = context.getPackageName();
        Map<String,String> emailMap = new HashMap<String, String>();
        emailMap.put("com.lanrilor.androidagent", "DL.AndroidAgentBeta@lists.example");
        emailMap.put("com.lanrilor.contentlocker", "DL.AndroidContentBeta@lists.example");
        emailMap.put("com.lanrilor.browser", "DL.AndroidBrowerBeta@lists.example");
        emailMap.put("com.lanrilor.email", "DL.AndroidInboxBeta@lists.example");
        emailMap.put("com.lanrilor.chat", "DL.AndroidChatBeta@lists.example");
        emailMap.put("com.lanrilor.workspace", "DL.AndroidContainerBeta@lists.example");
        emailMap.put("com.lanrilor.admin.sony", "DL.AndroidSonyServiceBeta@lists.example");
        emailMap.put("com.lanrilor.tunnel", "DL.AndroidTunnelBeta@lists.example");
        emailMap.put("com.lanrilor.androidvideo", "DL.AndroidVideoBeta@lists.example");
        emailMap.put("com.lanrilor.lockdown.launcher", "DL.AndroidLauncherBeta@lists.example");
        emailMap.put("com.lanrilor.display", "DL.AndroidDisplayBeta@lists.example");
        emailMap.put("", "DL.AndroidTeacherToolsBeta@lists.example");

        return emailMap.get(packageName);
    }

    /**
     * Produces one labelled line per field, e.g. rate "5", mail "a", cust "b", type "bug",
     * feedback "hi" gives RATE:5, MAIL:a, CUST:b and TYPE:bug lines, then FEEDBACK:hi with no
     * trailing newline; a null argument is printed as "null".
     */
    public String formatFeedbackBody(String rate, String mail, String cust, String feedbackType, String feedback) {

        StringBuilder sb = new StringBuilder();
        sb.append(rateLabel);
        sb.append(rate);
        sb.append(newline);

        sb.append(mailLabel);
        sb.append(mail);
        sb.append(newline);

        sb.append(custLabel);
        sb.append(cust);
        sb.append(newline);

        sb.append(typeLabel);
        sb.append(feedbackType);
        sb.append(newline);

        sb.append(feedbackLabel);
        sb.append(feedback);

        return sb.toString();
    }


    /**
     *
     * @param context
     * @param attachmentPath
     * @param body
     * @return the email intent
     */
    public Intent createEmailIntent(Context context, String attachmentPath, String body) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");

        // getEmail returns null unless the stored address matches Patterns.EMAIL_ADDRESS, so an
        // invalid configured address falls through to the package list.
        String to = ShakeFeedbackManager.getInstance(context).getEmail();
        if (to == null || to.isEmpty()) {
            to = getPackageSupportEmail(context);
            if (to == null || to.isEmpty()) {
                to = defaultEmail;
            }
        }

        // EXTRA_EMAIL takes an array of recipients; here it always holds exactly one.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});

	   /*
         * Put a URI if there is a file to attach.  If it is null, it won't
	     * be put.  Also, the exported extra for attachments should not be
	     * EXTRA_TEXT.  It should be EXTRA_STREAM.
	     */
        if (attachmentPath != null && !attachmentPath.isEmpty()) {
            // Attaches the screenshot as a file Uri under EXTRA_STREAM, only when a path is given.
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(attachmentPath)));
        }

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,context.getResources().getString(R.string.awsdk_feedback_email_subject));

        final Intent chooserIntent = Intent.createChooser(emailIntent,context.getResources().getString(R.string.awsdk_feedback_select_email_client));

        return emailIntent;
    }
}
