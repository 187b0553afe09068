// Stand-in for the SCEP client library (libscep and its Java layer, not available): the logger
// interface an app plugs in.
package com.lanrilor.sdk.certificate.scep.logging;

public interface SCEPLogger {
    void d(String tag, String message);

    void d(String tag, String format, Object... args);

    void d(String tag, String format, Object arg1);

    void d(String tag, String format, Object arg1, Object arg2);

    void d(String tag, String message, Throwable throwable);

    void e(String tag, String message);

    void e(String tag, String format, Object... args);

    void e(String tag, String format, Object arg1);

    void e(String tag, String format, Object arg1, Object arg2);

    void e(String tag, String message, Throwable throwable);

    void i(String tag, String message);

    void i(String tag, String format, Object... args);

    void i(String tag, String format, Object arg1);

    void i(String tag, String format, Object arg1, Object arg2);

    void i(String tag, String message, Throwable throwable);

    void v(String tag, String message);

    void v(String tag, String format, Object... args);

    void v(String tag, String format, Object arg1);

    void v(String tag, String format, Object arg1, Object arg2);

    void v(String tag, String message, Throwable throwable);

    void w(String tag, String message);

    void w(String tag, String format, Object... args);

    void w(String tag, String format, Object arg1);

    void w(String tag, String format, Object arg1, Object arg2);

    void w(String tag, String message, Throwable throwable);
}
