package com.tormerio.feature.resultpage;

import java.util.List;

import net.vallara.ads.base.AdHolder;

class ResultPageCallbacks {

	/**
	 * ResultPageController calls this once for each showResultPage call.
	 */
	interface ResultPageCallback {

		/**
		 * Called when the result page is ready and safe to display.
		 *
		 * @param pageType Result page type
		 * @param ad Ad for full screen result page, <code>NULL</code> if none
		 * @param cards Card contents for dynamic generated result page
		 */
		void onResultReady(ResultPageCard.PageType pageType, AdHolder ad, List<Object> cards);
	}
}
