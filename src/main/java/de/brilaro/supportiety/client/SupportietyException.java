/*
 * A runtime exception carrying a numeric code: the server's errorCode for failures reported in a
 * reply, or CODE_UNKOWN (-1) when Supportiety wraps any other exception.
 */
package de.brilaro.supportiety.client;

/**
 * Thrown by the methods of the Supportiety class to notify a failure.
 */
public class SupportietyException extends RuntimeException {

	private static final long serialVersionUID = 4168961782416668784L;
	
	/**
	 * Codes 1 and 2 compare equal to errorCode values that throwIfNeeded copies from server
	 * replies.
	 */
	public static int CODE_UNKOWN = -1;
	public static int CODE_UNKOWN_SESSION = 1;
	public static int CODE_INVALID_USER = 2;
	
	private final int code;
	
	public SupportietyException(int code) {
		super();
		this.code = code;
	}
	
	public SupportietyException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}
	
	public SupportietyException(int code, String message) {
		super(message);
		this.code = code;
	}
	
	public SupportietyException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}
	
	
}
