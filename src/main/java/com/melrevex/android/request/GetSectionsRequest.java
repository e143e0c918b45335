/*
 * Builds a sync request for the sections list. The constructor turns the sections the client
 * already holds into a JSON summary of ids. loadDataFromNetwork POSTs that summary as a form field
 * when it exists, and otherwise issues a plain GET. Both paths hit the same URL with a fixed query
 * string and map the reply to SectionsResponse.
 */
package com.melrevex.android.request;

import com.melrevex.android.error.MelreVexResponseException;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Category;
import com.melrevex.android.model.Section;
import com.melrevex.android.model.SectionsResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class GetSectionsRequest extends
		SpringAndroidSpiceRequest<SectionsResponse> {

	private static final String METHOD_NAME = "getDB.php";
	private static final String METHOD_SECRET = "refresh=REFRESH_SECRET_PLACEHOLDER";
	private static final String METHOD_FORMAT = "%s%s?%s";

	private final String mUrl;

	/**
	 * Null only when the constructor was given null sections; loadDataFromNetwork uses that null
	 * to choose GET over POST.
	 */
	private JSONObject mJsonObject;

	public GetSectionsRequest(List<Section> sections) {
		super(SectionsResponse.class);
		mUrl = String.format(Locale.ENGLISH, METHOD_FORMAT,
				"http://api.example/", METHOD_NAME, METHOD_SECRET);
		try {
			if (sections != null) {
				mJsonObject = new JSONObject();
				mJsonObject.put("sections", new JSONArray());
				for (Section s : sections) {
					// A section with no categories contributes one {section_id, article_id} entry
					// built from its first article, or nothing if it has no articles either.
					if (s.getCategories() == null
							|| s.getCategories().size() == 0) {
						if (s.getArticles() != null && s.getArticles().size() > 0) {
							JSONObject jo = new JSONObject();
							jo.put("section_id", s.getSectionId());
							jo.put("article_id", s.getArticles().get(0).getArticleId());
							mJsonObject.getJSONArray("sections").put(jo);
						}	
						continue;
					}
					// A section with categories contributes one entry per category, so two
					// categories give two {section_id, category_id} objects, each with article_id
					// only when that category has at least one article.
					for (Category c : s.getCategories()) {
						JSONObject jo = new JSONObject();
						jo.put("section_id", s.getSectionId());
						jo.put("category_id", c.getCategoryId());
						if (c.getArticles() != null && c.getArticles().size() > 0) {
							jo.put("article_id", c.getArticles().get(0).getArticleId());
						}	
						mJsonObject.getJSONArray("sections").put(jo);
					}
				}
				
			} 
		} catch (JSONException joex) {
				joex.printStackTrace();
		}
	}

	@Override
	public SectionsResponse loadDataFromNetwork() throws Exception {

		try {
			SectionsResponse response;
			if (mJsonObject != null) {
				MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
				// The whole summary travels as one string field, e.g.
				// old_array={"sections":[{"section_id":..,"article_id":..}]}, which form encoding
				// then escapes.
				map.add("old_array", mJsonObject.toString());

				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

				// Populate the POST params
				HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(
						map, headers);
				response = getRestTemplate().postForObject(URI.create(mUrl),
						request, SectionsResponse.class);
				
			} else {

				response = getRestTemplate().getForObject(URI.create(mUrl),
					SectionsResponse.class);
			}

			if (response != null)
				return response;

		} catch (MelreVexResponseException ex) {
			throw (ex);
		}
		return null;
	}

}
