/*
 * Fetches the featured content with one GET to a fixed endpoint and returns the body mapped to
 * FeaturedResponse, using the RestTemplate that RoboSpice's service supplies when it runs
 * loadDataFromNetwork.
 */
package com.melrevex.android.request;

import com.melrevex.android.error.MelreVexResponseException;
import com.melrevex.android.model.FeaturedResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.net.URI;
import java.util.Locale;

public class GetFeaturedRequest extends SpringAndroidSpiceRequest<FeaturedResponse> {

	private static final String METHOD_NAME = "getFeatured.php";
	private static final String METHOD_FORMAT = "%s%s";

	private final String mUrl;

	public GetFeaturedRequest() {
		super(FeaturedResponse.class);
		// The URL is the base address followed directly by the script name, giving base +
		// "getFeatured.php"; Locale.ENGLISH keeps the result independent of the device locale.
		mUrl = String.format(Locale.ENGLISH, METHOD_FORMAT,
				"http://api.example/", METHOD_NAME);
	}

	@Override
	public FeaturedResponse loadDataFromNetwork() throws Exception {

		try {
			FeaturedResponse response = getRestTemplate().getForObject(
					URI.create(mUrl), FeaturedResponse.class);
			// When the template yields no object, the method falls through and returns null.
			if (response != null)
				return response;

		} catch (MelreVexResponseException ex) {
			throw (ex);
		}
		return null;
	}

}
