package shared.credentials.manager.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.sdk.context.SDKContextHolder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Writes the stored PKCS12 keystore of one type (kept Base64 in the console preferences under
 * "PKCS_12_dc" + type name) into the stream and closes it; the reader at the other end of the pipe
 * sees end of input when the copy is done.
 */
public class KeyStoreReadTask implements Callable<Boolean> {
    static final String PKCS12_KEY_PREFIX = "PKCS_12_dc";

    private final Context context;
    private final String type;
    private final OutputStream output;

    public KeyStoreReadTask(Context context, String type, OutputStream output) {
        this.context = context.getApplicationContext();
        this.type = type;
        this.output = output;
    }

    @Override
    public Boolean call() throws IOException {
        try {
            String encoded = SDKContextHolder.getInstance().getConsolePreferences()
                    .getString(PKCS12_KEY_PREFIX + type, "");
            if (TextUtils.isEmpty(encoded)) {
                throw new IOException("no keystore stored for " + type);
            }
            output.write(Base64.decode(encoded, Base64.DEFAULT));
            output.flush();
            return true;
        } finally {
            output.close();
        }
    }
}
