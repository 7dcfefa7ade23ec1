package com.dravano.api.request;

/**
 * Common result fields. Subclasses set success and, on failure, error and errorCode.
 */
public abstract class BaseResult {
	/** 
	 * Indicate whether the request was successful and the result data is parsed accordingly.
	 */
	public boolean success;
	
	/**
	 * Holds the error message, valid when the response has an error
	 */
	public String error;
	
	/**
	 * Holds the errorCode, valid when the response has an error
	 */
    public int errorCode;
}
