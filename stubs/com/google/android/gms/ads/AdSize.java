// Stand-in for the banner size of Google's ads SDK, which is not served here.
package com.google.android.gms.ads;

public class AdSize {

	/**
	 * Has no width or height, unlike the SDK's BANNER, which is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize();
}
