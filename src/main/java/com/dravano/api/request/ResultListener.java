package com.dravano.api.request;

/**
 * A listener interface for variable requests.
 *
 * @param <T> the response type to be parsed.
 */
public interface ResultListener<T extends BaseResult> {
	/**
	 * Notify when a request is completed.
     *
	 * @param data parsed response data
	 */
	void onResult(T data);
}
