/*
 * Application subclass whose public static fields hold a GCM sender id, a notification-received
 * flag, the last notification's title, type, message and URL, and a registration id.
 */
package com.dalravia.cndmbl;

import android.app.Application;

public class Utils extends Application {
	public static String GCMSenderId = "Your sender ID"; //Change this to your sender id
	public static boolean notificationReceived;
	public static String notiTitle = "";
	public static String notiType = "";
	public static String notiMsg = "";
	public static String notiUrl = "";
	public static String registrationId = "";
}
