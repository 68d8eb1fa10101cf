package com.nordemex.myhorse.Market3;

// Exception thrown when something went wrong with in-app billing. An IabException has
// an associated IabResult (an error). To get the IAB result that caused this exception
// to be thrown, call getResult().
public class IabException extends Exception {
	/**
	 * The exception message comes from r.getMessage(), so r must be non-null. A null r throws
	 * NullPointerException in the constructor.
	 */
	IabResult mResult;

	/**
	 * All constructors funnel into the (IabResult, Exception) one. Here the cause is null.
	 */
	public IabException(IabResult r) {
		this( r, null );
	}

	public IabException(int response, String message) {
		this( new IabResult(response, message) );
	}

	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this( new IabResult(response, message), cause );
	}

	/** Returns the IAB result (error) that this exception signals. */
	public IabResult getResult() {
		return mResult;
	}
}
