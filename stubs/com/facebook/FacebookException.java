// Stand-in for the Facebook SDK's error type; the stand-in raises it only as its cancellation subclass.
package com.facebook;

public class FacebookException extends RuntimeException {
}
