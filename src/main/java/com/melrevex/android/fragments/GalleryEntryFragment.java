/*
 * Shows one gallery item, whose title and image location arrive together in the article argument.
 * onAfterViews requires that argument and an ImageFetcherHolder host and takes the host's gallery
 * image fetcher. It then splits the entry and sets the visibility of the title and image views by
 * which parts are blank. A non-blank image location is loaded through the fetcher: as is when it
 * already starts with the site's base address, otherwise appended to that base.
 */
package com.melrevex.android.fragments;

import android.view.View;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.interfaces.ImageFetcherHolder;
import com.melrevex.android.utils.ImageFetcher;
import com.melrevex.android.view.ArabicTextView;
import com.melrevex.android.view.RecyclingImageView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import java.util.Locale;

@EFragment(R.layout.fr_gallery_entry)
public class GalleryEntryFragment extends SherlockFragment {

	@FragmentArg("article")
	protected String mImageEntry;

	@ViewById(R.id.tv_title)
	protected ArabicTextView mTitle;

	@ViewById(R.id.iv_image)
	protected RecyclingImageView mImage;

	@ViewById(R.id.pb_loading)
	protected ProgressBar mProgress;

	private ImageFetcher mImageFether;

	@Pref
	protected MelreVexPrefs_ mPrefs;

	@AfterViews
	protected void onAfterViews() {
		if (mImageEntry == null) {
			throw new IllegalArgumentException(
					"String with image entry should be provided with fragment arguments");
		}

		if (!(getActivity() instanceof ImageFetcherHolder)) {
			throw new IllegalArgumentException(
					"Activity should implement ImageFetherHolder interface");
		}

		// The fetcher comes from the activity; this fragment only asks it to load into mImage.
		mImageFether = ((ImageFetcherHolder) getActivity()).getImageFetcher(
				ImageFetcherHolder.Type.GALLERY, true);
		
		mProgress.setVisibility(View.VISIBLE);
		mImage.setVisibility(View.VISIBLE);
		
		// Entry format: "<title>_|_<image path or url>"
		String[] arr = mImageEntry.split("_\\|_");
		// An entry without the separator yields one element, so both views keep the visible state
		// set above and nothing is loaded.
		if (arr != null && arr.length > 1) {
			// A blank title hides the title view: "  _|_pic.jpg" shows only the image.
			if ((arr[0] == null) || (arr[0].trim().length() == 0))
				mTitle.setVisibility(View.GONE);
			else {
				mTitle.setVisibility(View.VISIBLE);
				mTitle.setText(arr[0]);
			}

			if (arr[1] == null || (arr[1].trim().length() == 0)) {
					mImage.setVisibility(View.GONE);
					mProgress.setVisibility(View.GONE);
				}
			else {
				mImage.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.VISIBLE);
				// Full addresses on either host form are passed unchanged; anything else, such as
				// pic.jpg, is treated as a path under the base address.
				if (arr[1].startsWith("http://www.media-portal.example/")
						|| arr[1].startsWith("http://media-portal.example/"))
					mImageFether.loadImage(arr[1], mImage);
				else
					mImageFether.loadImage(
							String.format(Locale.ENGLISH,
									"http://www.media-portal.example/%s", arr[1]),
							mImage);
			}
		}

	}

}
