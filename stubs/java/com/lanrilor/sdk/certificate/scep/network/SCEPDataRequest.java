// Stand-in for the SCEP client library (libscep and its Java layer, not available): the HTTP
// transport of SCEP requests (GET for CA certificates, POST for PKI operations).
package com.lanrilor.sdk.certificate.scep.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public final class SCEPDataRequest {
    private static final SCEPDataRequest INSTANCE = new SCEPDataRequest();
    private static final int TIMEOUT_MILLIS = 30_000;

    private volatile boolean useDirectConnection;

    private SCEPDataRequest() {
    }

    public static SCEPDataRequest getInstance() {
        return INSTANCE;
    }

    /**
     * When set, requests bypass any configured proxy.
     */
    public void setUseDirectConnection(boolean useDirectConnection) {
        this.useDirectConnection = useDirectConnection;
    }

    public byte[] get(String url) throws IOException {
        return exchange(url, null, null);
    }

    public byte[] post(String url, String contentType, byte[] body) throws IOException {
        return exchange(url, contentType, body);
    }

    private byte[] exchange(String url, String contentType, byte[] body) throws IOException {
        URL target = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) (useDirectConnection
                ? target.openConnection(Proxy.NO_PROXY) : target.openConnection());
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("SCEP server answered HTTP " + status + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                return bytes.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
