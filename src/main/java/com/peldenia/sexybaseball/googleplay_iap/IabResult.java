/*
 * Holds a billing response code and a message; only code 0 counts as success.
 */
package com.peldenia.sexybaseball.googleplay_iap;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// For example, "Setup" and 3 give "Setup (response: 3)".
		mMessage = message + " (response: " + response + ")";
	}

	public String getMessage() { return mMessage; }

	public boolean isSuccess() { return mResponse == 0; }

	public boolean isFailure() { return mResponse != 0; }

	@Override
	public String toString() { return mMessage; }
}
