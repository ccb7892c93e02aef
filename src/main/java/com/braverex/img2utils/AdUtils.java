/*
 * Adds a smart-banner ad view to the given layout and loads one ad request into it. The gender and
 * birthdate sent with the request are drawn at random on the first call and stored under
 * "ad.gender" and "ad.birthdate" in the Img2AppCore store, so later calls reuse the same values.
 */
package com.braverex.img2utils;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dradato.imgboard2.Img2AppCore;
import com.dradato.utils2.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

public class AdUtils {
	public static void configureAdView(Activity current, String adId, Set<String> keywords, LinearLayout adsLayout) {
		DateFormat format = DateFormat.getDateInstance();
		// Create the adView
		AdView adView = new AdView(current, AdSize.SMART_BANNER, adId);

		adsLayout.addView(adView);

		String genderStr = Img2AppCore.getInstance().get("ad.gender", null);
		if (genderStr == null) {
			// The enum is stored as its name through string concatenation, and Gender.valueOf
			// below turns that name back into the constant.
			Img2AppCore
					.getInstance()
					.set("ad.gender",
							""
									+ Utils.getRandomValue(new AdRequest.Gender[] { AdRequest.Gender.MALE,
											AdRequest.Gender.UNKNOWN, AdRequest.Gender.FEMALE }));
			genderStr = Img2AppCore.getInstance().get("ad.gender", null);
		}

		String birthdateStr = Img2AppCore.getInstance().get("ad.birthdate",
				null);
		if (birthdateStr == null) {
			Calendar date = new GregorianCalendar();
			date.set(Calendar.HOUR_OF_DAY, 0);
			date.set(Calendar.MINUTE, 0);
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);

			// Days 1 to 20 exist in every month. MONTH is zero-based, so 1 to 10 gives February to
			// November, and years run from 1980 to 2009. For example, draws of 14, 3 and 12 give
			// 14 April 1992.
			date.set(Calendar.DATE, (1 + Utils.random.nextInt(20)));
			date.set(Calendar.MONTH, ((Integer) Utils.getRandomValue(new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 })).intValue());
			date.set(Calendar.YEAR, (1980 + Utils.random.nextInt(30)));

			Date saveDate = date.getTime();
			birthdateStr = format.format(saveDate);

			Img2AppCore.getInstance().set("ad.birthdate", birthdateStr);
			birthdateStr = Img2AppCore.getInstance().get("ad.birthdate", null);
		}

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest();
		adRequest.setTesting(false);
		adRequest.setTestDevices(Collections.<String> emptySet());

		// A failure here, such as an unparsable stored birthdate, is printed, and the ad still
		// loads with whatever fields were set before it.
		try {
			adRequest.setKeywords(keywords);
			adRequest.setGender(AdRequest.Gender.valueOf(genderStr));
			adRequest.setBirthday(format.parse(birthdateStr));
		} catch (Throwable e) {
			e.printStackTrace();
		}

		adView.loadAd(adRequest);
	}
}
