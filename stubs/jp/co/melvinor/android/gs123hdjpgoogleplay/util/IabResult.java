package jp.co.melvinor.android.gs123hdjpgoogleplay.util;

/**
 * Stand-in for the billing helper's result: a response code and its message.
 */
public class IabResult {
	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	static final int FEATURE_NOT_SUPPORTED = -2;

	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isFailure() {
		return mResponse != OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
