// Stand-in for the Odnoklassniki Android SDK's token listener: told how a sign-in request ended.
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
	void onSuccess(String accessToken);

	void onError();

	void onCancel();
}
