/*
 * Requests one page identified by an href. The constructor stores the href as a form field.
 * loadDataFromNetwork then POSTs that field to a fixed script and maps the reply to Page. The POST
 * body is taken from getParams, so whatever that map holds when the request runs is what gets
 * sent.
 */
package com.melrevex.android.request;

import com.melrevex.android.error.MelreVexResponseException;
import com.melrevex.android.model.Page;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.Locale;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class GetPageRequest extends SpringAndroidSpiceRequest<Page> {

	private static final String METHOD_NAME = "getPage.php";
	private static final String METHOD_FORMAT = "%s%s";

	private final MultiValueMap<String, String> mParams;
	private final String mUrl;

	public GetPageRequest(String pageHref) {
		super(Page.class);
		mParams = new LinkedMultiValueMap<String, String>();
		mUrl = String.format(Locale.ENGLISH, METHOD_FORMAT,
				"http://api.example/", METHOD_NAME);
		mParams.add("page_href", pageHref);
	}

	@Override
	public Page loadDataFromNetwork() throws Exception {

		try {
			HttpHeaders headers = new HttpHeaders();
			// With form encoding, the map is written as key=value pairs, so the body reads
			// page_href= followed by the encoded href.
			headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

			// Populate the POST params
			HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(
					this.getParams(), headers);

			Page response = getRestTemplate().postForObject(mUrl, request,
					Page.class);
			// A null result from the template is not an error here; the method ends by returning
			// null.
			if (response != null)
				return response;

		} catch (MelreVexResponseException ex) {
			throw (ex);
		}
		return null;
	}

	public MultiValueMap<String, String> getParams() {
		return mParams;
	}

}
