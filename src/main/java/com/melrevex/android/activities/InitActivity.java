/*
 * First-launch loader: once the views are bound it shows a loading title, parses the bundled
 * db.json asset on a background thread into a SectionsResponse, and hands the result to the
 * success callback of mSectionsResponseListener. That callback writes every section, category and
 * article into the ORMLite database on a further background task. Back on the UI thread it then
 * clears isFirstRun, opens MainActivity_ and finishes. An IOException from reading or parsing
 * instead becomes a SpiceException, which loadFailed routes to an error alert.
 */
package com.melrevex.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Category;
import com.melrevex.android.model.Section;
import com.melrevex.android.model.SectionsResponse;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

@EActivity(R.layout.ac_init)
public class InitActivity extends SherlockActivity {


	
	@Pref
	 protected MelreVexPrefs_ mPrefs;
	
	@ViewById(R.id.tv_progress_title)
	protected TextView mProgressTitle;
	
	@ViewById(R.id.tv_progress_message)
	protected TextView mProgressMessage;	
	
	@AfterViews
	protected void onAfterViews () {
		mProgressTitle.setText(getString(R.string.loading));
		mProgressMessage.setText("");
		
		loadDatabase();
	}
	
	/**
	 * loadDatabase calls this listener itself (the failure through loadFailed), not through a spice
	 * request. On failure, dismissing the alert finishes the activity.
	 */
	private final RequestListener<SectionsResponse> mSectionsResponseListener = new RequestListener<SectionsResponse>() {
		
		@Override
		public void onRequestSuccess(final SectionsResponse result) {

			addSectionsToDB(result.getSections());

		}
		
		@Override
		public void onRequestFailure(SpiceException error) {
			
			MelreVexApp_.get().getAlert(InitActivity.this, "Error", error.getMessage(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					InitActivity.this.finish();
				}
			}).show();
		}
	};
	
	@Background
	protected void loadDatabase () {	
	      try {
			// list("") returns the file names at the asset root, so the file is opened only when
			// it sits directly in assets.
			if (Arrays.asList(getAssets().list("")).contains("db.json")){
				ObjectMapper mapper = new ObjectMapper();
				// Jackson maps the whole JSON document onto SectionsResponse; malformed JSON also
				// surfaces as an IOException and takes the failure path.
				SectionsResponse result = mapper.readValue(getAssets().open("db.json"), SectionsResponse.class);
				
				mSectionsResponseListener.onRequestSuccess(result); 
			}

		} catch (IOException ex) {

			loadFailed(new SpiceException(ex.getMessage()));
		}


	}

	/**
	 * The failure alert is built and shown on the UI thread.
	 */
	@UiThread
	protected void loadFailed(SpiceException error) {
		mSectionsResponseListener.onRequestFailure(error);
	}

	
	@Background
	protected void addSectionsToDB (List<Section> sections){
		try {
			for (Section section : sections) {
				// A section with a null or empty category list is marked favorite unless it is the
				// about section, and only such sections have their own articles stored; for a
				// section with categories, only its categories' articles are written.
				if (section.getCategories() == null || section.getCategories().size() == 0){
					if (!section.isAboutSection()){
						section.setFavorite(true);
					}
					// push the section's own articles to db
					if (section.getArticles() != null) {
						for (Article art : section.getArticles()){

							MelreVexApp_.get().getOrmHelper().getArticleDao().createOrUpdate(art);
						}
					}
				}
				
				// createOrUpdate inserts when the id is new and updates otherwise, so loading the
				// same file twice leaves one row per id.
				MelreVexApp_.get().getOrmHelper().getSectionDao().createOrUpdate(section);
				if (section.getCategories() != null) {
					for (Category cat : section.getCategories()){
						MelreVexApp_.get().getOrmHelper().getCategoryDao().createOrUpdate(cat);
						if (cat.getArticles() != null) {
							for (Article art : cat.getArticles()){
								MelreVexApp_.get().getOrmHelper().getArticleDao().createOrUpdate(art);
							}
						}
					}
				}

			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}	
		
		// Reached after the loop finishes and also after a SQLException has been printed, so the
		// next activity opens in both cases.
		afterSectionsLoad();
	}
	
	@UiThread
	protected void afterSectionsLoad () {
		mPrefs.isFirstRun().put(false);
		Intent intent = new Intent (InitActivity.this, MainActivity_.class);
		startActivity(intent);
		finish();
	}

	
}
