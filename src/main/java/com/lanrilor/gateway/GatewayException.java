/*
 * Carries an integer error type alongside a message, and keeps the message in its own field so
 * getMessage returns that field. The string-only constructor sets ERROR_TYPE_4, while the
 * exception-wrapping constructor leaves the type at 0, which matches none of the constants.
 */
package com.lanrilor.gateway;

public class GatewayException extends Exception {

	String message = null;
    int errorType;
    public static final int ERROR_TYPE_1 =  1;
    public static final int ERROR_TYPE_2 =  2;
	public static final int ERROR_TYPE_3 =  3; 
	public static final int ERROR_TYPE_4 =  4; 
	public static final int ERROR_TYPE_5 =  5; 
	public static final int ERROR_TYPE_6 =  6; 
	
	private static final long serialVersionUID = 1L;


	/**
     * Constructor
     * @param errorType
     * @param message
     */
    public GatewayException(int errorType, String message){
        super(message);
        this.message = message;
        setErrorType(errorType);
	}

	public GatewayException(Exception e) {
		super(e);
        // The cause's message is copied because getMessage reads this field, not the superclass
        // message.
        this.message = e.getMessage();
	}
	
	public GatewayException(String message) {
		super(message);
        this.message = message;
        setErrorType(GatewayException.ERROR_TYPE_4);
	}

	/**
     * 
     * @return the error type
     */
    public int getErrorType() {
		return errorType;
	}

    void setErrorType(int errorType) {
		this.errorType = errorType;
	}

    public String getMessage(){
		return message;
	}
    
    
}
