// Stand-in for the Facebook SDK's request task: answers a stand-in request in the background and calls back on the main thread.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
	private final Request request;

	public RequestAsyncTask(Request request) {
		this.request = request;
	}

	@Override
	protected Response doInBackground(Void... params) {
		return request.answer();
	}

	@Override
	protected void onPostExecute(Response response) {
		request.callback.onCompleted(response);
	}
}
