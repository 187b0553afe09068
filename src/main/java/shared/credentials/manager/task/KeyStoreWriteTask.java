package shared.credentials.manager.task;

import android.content.Context;
import android.util.Base64;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Callable;

/**
 * Reads a PKCS12 keystore of one type from the stream, checks that it opens with the keystore
 * password, and stores it Base64 in the console preferences under "PKCS_12_dc" + type name, where
 * {@link KeyStoreReadTask} finds it.
 */
public class KeyStoreWriteTask implements Callable<Boolean> {

    private final Context context;
    private final String type;
    private final InputStream input;
    private final char[] password;

    public KeyStoreWriteTask(Context context, String type, InputStream input, char[] password) {
        this.context = context.getApplicationContext();
        this.type = type;
        this.input = input;
        this.password = password;
    }

    @Override
    public Boolean call() throws IOException, GeneralSecurityException {
        byte[] keyStoreBytes;
        try {
            keyStoreBytes = IoUtils.readToByteArray(input);
        } finally {
            IoUtils.closeQuietly(input);
        }
        KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(keyStoreBytes), password);
        return SDKContextHolder.getInstance().getConsolePreferences().edit()
                .putString(KeyStoreReadTask.PKCS12_KEY_PREFIX + type, Base64.encodeToString(keyStoreBytes, Base64.NO_WRAP))
                .commit();
    }
}
