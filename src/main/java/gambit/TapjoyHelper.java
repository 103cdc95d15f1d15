/*
 * Static ad and offer entry points whose bodies do nothing, plus adShown, which is implemented in
 * native code.
 */
package gambit;

public class TapjoyHelper {

	public static void tapjoyActionComplete(String actionId){
	}
	
	public static void tapjoySetUserId(String userId){
	}
	
	public static void tapjoyRequestAd(){
	}

	public static void tapjoyShowOffers(){
	}
	
	public static native boolean adShown(int zoneId);
}
