/*
 * Base for POST messages: subclasses supply the post data and content type, and the HMAC header
 * signs both as its body.
 */
package com.lanrilor.net;

import com.lanrilor.util.IoUtils;
import com.lanrilor.util.LanriLorLog;

import java.io.IOException;
import java.io.InputStream;

public abstract class HttpPostMessage extends BaseMessage {

    public HttpPostMessage(String basePath) {
        super(basePath);
    }

    /**
     * @return byte encoded post data
     */
    @Override
    @Deprecated
    public abstract byte[] getPostData();

    /**
     * @return current content type
     */
    @Override
    public abstract String getContentType();

    @Override
    protected String getRequestMethod() {
        return "POST";
    }

    @Override
    protected boolean onPreSend() {
        // Passes the concrete subclass, so the shared helper decides per message type.
        return AppResourceIds.INSTANCE.getOrCreateMessageHelper().accept(this.getClass());
    }

    @Override
    protected void setHMACRequestBody() {
        try {
            InputStream inputStream = getPostDataInput();
            // The stream is read fully and its bytes go to the header with the content type; an
            // IOException is logged and leaves the body unchanged.
            mHMACHeader.setBodyWithType(IoUtils.readToByteArray(inputStream), getContentType());
        } catch (IOException e) {
            LanriLorLog.error("IO Exception while reading the post data Input stream");
        }
    }
}
