// Stand-in for the Facebook SDK's cancellation error: given when a stand-in dialog is cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
