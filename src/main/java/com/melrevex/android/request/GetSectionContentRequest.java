/*
 * Fetches a section's content relative to the last item already received. The constructor records
 * the section href and the last received href as two form fields. loadDataFromNetwork POSTs them
 * url-encoded to a fixed script and maps the reply to SectionContentResponse. If the reply is
 * empty, it returns null.
 */
package com.melrevex.android.request;

import com.melrevex.android.error.MelreVexResponseException;
import com.melrevex.android.model.SectionContentResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.net.URI;
import java.util.Locale;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class GetSectionContentRequest extends
		SpringAndroidSpiceRequest<SectionContentResponse> {

	private static final String METHOD_NAME = "getSectionContent.php";
	private static final String METHOD_FORMAT = "%s%s";

	private final MultiValueMap<String, String> mParams;
	private final String mUrl;

	public GetSectionContentRequest(String sectionUrl,
			String lasteReceivedHref) {
		super(SectionContentResponse.class);
		// LinkedMultiValueMap keeps insertion order, so the body lists section_href before
		// last_received_href.
		mParams = new LinkedMultiValueMap<String, String>();
		mUrl = String.format(Locale.ENGLISH, METHOD_FORMAT,
				"http://api.example/", METHOD_NAME);
		mParams.add("section_href", sectionUrl);
		mParams.add("last_received_href", lasteReceivedHref);
	}

	@Override
	public SectionContentResponse loadDataFromNetwork() throws Exception {

		try {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

			// Populate the POST params
			HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(
					this.getParams(), headers);

			// The URL is passed as a URI rather than a String, so the template sends it as is
			// without expanding URI template variables.
			SectionContentResponse response = getRestTemplate().postForObject(
					URI.create(mUrl), request, SectionContentResponse.class);

			if (response != null)
				return response;

		} catch (MelreVexResponseException ex) {
			throw (ex);
		}
		return null;
	}

	/**
	 * Returns the map itself rather than a copy, so changes made through it before the request
	 * runs alter the fields that are POSTed.
	 */
	public MultiValueMap<String, String> getParams() {
		return mParams;
	}

}
