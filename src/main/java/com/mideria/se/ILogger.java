package com.mideria.se;

/**
 * The host log of a workflow: what the user answered at each prompt. Secrets are written only in
 * a form that does not reveal them.
 */
public interface ILogger {
    boolean hostLogging();

    void writeLog(String line);

    void writeLogSecret(String secret);
}
