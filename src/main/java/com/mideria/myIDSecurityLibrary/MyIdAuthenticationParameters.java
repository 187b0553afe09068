package com.mideria.myIDSecurityLibrary;

/**
 * This data structure contains data that gets passed to signData for configuration of the
 * authentication UI including the callback to respond back with authentication results if required
 */
@SuppressWarnings("unused")
public class MyIdAuthenticationParameters {
    /**
     * String containing the user prompt to display on the UI
     */
    public String prompt;

    /**
     * String containing the label for the cancel option of the UI
     */
    public String cancelText;

    /**
     * Callback that notifies the calling code when the user provides a PIN when prompted or if the
     * authentication was cancelled
     */
    public IPinCallback pinCallback;

    /**
     * Defines which PermittedAuthentication options are available to the headless authentication flow
     */
    public MyIdAuthenticationMechanisms permittedAuthentication;

    /**
     * Default constructor
     */
    public MyIdAuthenticationParameters() {
     }

    /**
     * Constructor setting all fields
     */
    public MyIdAuthenticationParameters(String prompt, String cancelText, IPinCallback pinCallback, MyIdAuthenticationMechanisms permittedAuthentication) {
        // All fields are public and not checked here; null values reach native code during
        // signData.
        this.prompt = prompt;
        this.cancelText = cancelText;
        this.pinCallback = pinCallback;
        this.permittedAuthentication = permittedAuthentication;
    }
}
