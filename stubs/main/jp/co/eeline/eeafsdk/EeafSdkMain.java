/*
 * Stand-in for the ad SDK's jp.co.eeline.eeafsdk.EeafSdkMain, which no package registry serves: it
 * sends nothing and logs each call it is told of, with its arguments, under the tag "EeafSdkMain".
 */
package jp.co.eeline.eeafsdk;

import android.content.Context;
import android.util.Log;

public class EeafSdkMain {
	private static final String TAG = "EeafSdkMain";

	public static void adInit(Context context) {
		Log.i(TAG, "adInit " + context.getPackageName());
	}

	public static void sendConversion(Context context, String cvPoint, String option) {
		Log.i(TAG, "sendConversion " + cvPoint + " option=" + option);
	}

	public static void sendConversion(Context context, String cvPoint, String option, int price) {
		Log.i(TAG, "sendConversion " + cvPoint + " option=" + option + " price=" + price);
	}

	public static void sendActiveUser(Context context) {
		Log.i(TAG, "sendActiveUser " + context.getPackageName());
	}
}
