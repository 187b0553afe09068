package com.solrator.identityGuard.mobilesc.sdk;

import java.util.Hashtable;

/**
 * Contains data to perform an http request.
 */
public class CommRequest {

    /**
     * The URL to send the request to.
     */
    private String url;
    /**
     * The parameters to be sent along as part of the request.
     */
    private Hashtable parameters;
    /**
     * The cookies to use as part of the request.
     */
    private Hashtable cookies;
    /**
     * The maximum response size to accept. If the value computes to -1, no limit will be
     * imposed upon reading request responses.
     */
    private int maximumResponseSize = -1;

    /**
     * Package-private, so only the SDK builds requests; every field starts null except the size
     * limit.
     */
    CommRequest() {
    }

    /**
     * Sets the maximum response size that should be returned.
     * @param maximumResponseSize The maximum response's size, in bytes.
     */
    void setMaximumResponseSize(int maximumResponseSize) {
        // Any negative value disables the limit, because readResponse only checks limits that are
        // zero or more.
        this.maximumResponseSize = maximumResponseSize;
    }

    /**
     * @param url The url to send the request to.
     */
    void setURL(String url) { this.url = url; }

    /**
     * @param params The map containing the parameters to post.
     */
    void setParameters(Hashtable params) { this.parameters = params; }

    /**
     * @param cookies A <code>java.util.Hashtable</code> containing the cookies to use in the request.
     */
    void setCookies(Hashtable cookies) { this.cookies = cookies; }

    /**
     * Gets the cookies to use in the web request.
     * @return a <code>java.util.Hashtable</code> containing the cookies to use in the request.
     */
    public Hashtable getCookies() {
        return this.cookies;
    }

    /**
     * The maximum response size to accept. If the value computes to -1, no limit will be
     * imposed upon reading request responses or the maximum response size was not defined.
     * @return The maximum response size as an integer.
     */
    public int getMaximumResponseSize() {
        return maximumResponseSize;
    }

    /**
     * Gets the parameters to post.
     *
     * @return the <code>java.util.Hashtable</code> object with all the params to post.
     */
    public Hashtable getParameters() {
        return this.parameters;
    }

    /**
     * Gets the URL that will be used to make the request.
     *
     * @return A URL as a String.
     */
    public String getURL() {
        return this.url;
    }

    /**
     * Returns a string representing this <code>CommRequest</code> object.
     *
     * @return A string showing the URL and the parameters.
     */
    @Override
    public String toString() {
        // Cookies are left out of this text, but parameters are included as they are and may
        // contain secrets.
        return "CommRequest{" +
                "url='" + url + '\'' +
                ", parameters=" + parameters +
                '}';
    }
}
