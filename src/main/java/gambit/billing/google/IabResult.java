package gambit.billing.google;

/**
 * Outcome of a billing operation: a billing API response code (0 is success) or one of
 * IabHelper's own codes below zero, with a message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
