package de.brilaro.jkvc;

/**
 * an exception thrown, if a session or a transaction cannot be executed, e.g.
 * because the query is not correct or the database is unavailable or 
 * inconsistent or anything else.
 */
public class KVCException extends RuntimeException{

	/**
	 * Extends RuntimeException, so the throws clauses that name it do not force callers to catch
	 * it.
	 */
	private static final long serialVersionUID = -5309410521067818561L;

	public KVCException() {
		super();
	}

	public KVCException(String message, 
		Throwable cause) {
		super(message, cause);
	}

	public KVCException(String message) {
		super(message);
	}

	public KVCException(Throwable cause) {
		super(cause);
		
	}
	
	
}
