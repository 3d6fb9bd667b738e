/*
 * Opens the store page named by the Market241156_sublink string resource, choosing Amazon, another
 * market or Google Play through MarketHelper checks, and passes openMarketLink an app-scheme link
 * and a web address.
 */
package com.pelverel.lagubaliunited;

import android.content.Context;
import android.widget.Toast;

public class Market241156 {

	public void runIntent(Context context) {

		String sublink = context.getApplicationContext().getResources().getString(R.string.Market241156_sublink);

		if (MarketHelper.isAmazon()) {

			final String amazonAppId = MarketHelper.toAmazonAppId(sublink);

			// An empty Amazon id gets a toast instead of a link.
			if (amazonAppId.length() > 0) {
				MarketHelper.openMarketLink(context, "amzn://apps/" + amazonAppId, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}

		} else if (MarketHelper.isOtherMarket()) {

			final String browseUrl = MarketHelper.getOtherMarketUrl(context, sublink);

			// A null or empty URL does nothing, with no message.
			if (browseUrl != null && !browseUrl.equals("")) {
				MarketHelper.openMarketLink(context, browseUrl, browseUrl);
			}

		} else { // Google Play

			MarketHelper.openMarketLink(context, "market://" + sublink,
					sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" + sublink :
							sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink :
									"http://play.google.com/store/" + sublink);

		}

	}

}
