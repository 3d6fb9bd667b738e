package com.pelverel.lagubaliunited;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's store page. The store is set by the resource string "market": google (the
 * default), amazon or other.
 */
public class MarketHelper {

	/** The store setting, read from resources on first use. */
	static String market;

	private static String getMarket() {
		if (market == null) {
			market = AndromoApplication.getAppContext().getString(R.string.market);
		}
		return market;
	}

	public static boolean isAmazon() {
		return "amazon".equals(getMarket());
	}

	public static boolean isOtherMarket() {
		return "other".equals(getMarket());
	}

	/**
	 * Turns a Google Play sub-link "details?id=package" into Amazon's "android?p=package"; any
	 * other sub-link gives "".
	 */
	public static String toAmazonAppId(String sublink) {
		return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring(11) : "";
	}

	/**
	 * The other store's browse URL from the resource string other_market_url, with %s standing
	 * for the package; null when none is set.
	 */
	public static String getOtherMarketUrl(Context context, String sublink) {
		String url = context.getString(R.string.other_market_url);
		if (url.length() == 0) {
			return null;
		}
		return url.replace("%s", sublink.substring(sublink.indexOf('=') + 1));
	}

	/**
	 * Opens the store URI; when no installed app handles it, the web URL opens instead.
	 */
	public static void openMarketLink(Context context, String storeUri, String webUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
