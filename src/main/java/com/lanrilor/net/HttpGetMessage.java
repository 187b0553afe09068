/*
 * Base for GET messages that signs the post-data stream as the HMAC body.
 */
package com.lanrilor.net;

import com.lanrilor.util.IoUtils;
import com.lanrilor.util.LanriLorLog;

import java.io.IOException;
import java.io.InputStream;

public abstract class HttpGetMessage extends BaseMessage{

    public HttpGetMessage(String basePath) {
        super(basePath);
    }

    @Override
    protected String getRequestMethod() {
        return "GET";
    }

    @Override
    protected boolean onPreSend() {
        // The shared helper checks the concrete subclass, not this base class.
        return AppResourceIds.INSTANCE.getOrCreateMessageHelper().accept(this.getClass());
    }

    @Override
    protected void setHMACRequestBody() {
        try {
            InputStream inputStream = getPostDataInput();
            // The whole stream is read and handed over without a content type; an IOException is
            // logged and leaves the body unchanged.
            mHMACHeader.setBody(IoUtils.readToByteArray(inputStream));
        } catch (IOException e) {
            LanriLorLog.error("IO Exception while reading the post data Input stream");
        }
    }

}
