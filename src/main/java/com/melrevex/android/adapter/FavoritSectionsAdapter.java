/*
 * Renders favorite sections as grid tiles, each with a title, a new-item badge and a thumbnail.
 * The constructor takes a thumbnail ImageFetcher from the hosting Activity, which must implement
 * ImageFetcherHolder, and getView hands image paths to it. The thumbnail comes from the section's
 * last article or, if the section has none, from the last article of its first category. When no
 * image path is found, an icon for the article type is shown centered instead. A section with a
 * null href becomes an invisible placeholder that keeps its cell.
 */
package com.melrevex.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevex.android.R;
import com.melrevex.android.interfaces.ImageFetcherHolder;
import com.melrevex.android.model.Section;
import com.melrevex.android.utils.DeviceDisplay;
import com.melrevex.android.utils.ImageFetcher;
import com.melrevex.android.view.ArabicTextView;
import com.melrevex.android.view.RecyclingImageView;

import java.util.List;
import java.util.Locale;

public class FavoritSectionsAdapter extends ArrayAdapter<Section> {
	private final Activity mContext;
	private final List<Section> mSections;
	/**
	 * Thumbnail loader shared by every row; it is assigned only in the constructor.
	 */
	private ImageFetcher mImageFetcher;

	public FavoritSectionsAdapter(Activity context, List<Section> list) {
		super(context, R.layout.li_favorite_item, list);
		mContext = context;
		mSections = list;

		if (mContext instanceof ImageFetcherHolder) {
			mImageFetcher = ((ImageFetcherHolder) mContext).getImageFetcher(ImageFetcherHolder.Type.THUMBNAILS_GRID, true);
		} else {
			throw new IllegalArgumentException("FavoritSectionsAdapter should be created from ImageFetcherHolder instance activity");
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			// Get a new instance of the row layout view
			LayoutInflater inflater = mContext.getLayoutInflater();
			rowView = inflater.inflate(R.layout.li_favorite_item, null);

			// Hold the view objects in an object to minimize the number of
			// lookups we do
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.root = (ViewGroup) rowView.findViewById(R.id.vg_root);
			viewHolder.title = (ArabicTextView) rowView.findViewById(R.id.tv_title);
			viewHolder.badge = (TextView) rowView.findViewById(R.id.tv_badge);
			viewHolder.image = (RecyclingImageView) rowView.findViewById(R.id.iv_image);
			// Makes the image a square one third of the device width. This is set only at
			// inflation, and recycled rows keep the same layout params.
			viewHolder.image.setLayoutParams(new FrameLayout.LayoutParams(DeviceDisplay.getDeviceX() / 3, DeviceDisplay.getDeviceX() / 3));
			rowView.setTag(viewHolder);
		}

		// Fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		if (mSections.get(position).getHref() == null) {
			// INVISIBLE rather than GONE keeps the cell's space in the grid. The row's title,
			// badge and image are not rebound in this case.
			holder.root.setVisibility(View.INVISIBLE);
		} else {
			holder.root.setVisibility(View.VISIBLE);
			holder.title.setText(mSections.get(position).getTitle());

			if (mSections.get(position).getNewItems() > 0) {
				holder.badge.setVisibility(View.VISIBLE);
				holder.badge.setText(String.format(Locale.ENGLISH, "%d", mSections.get(position).getNewItems()));
			} else {
				holder.badge.setVisibility(View.GONE);
			}

			// Resets a recycled tile to white before the new image or icon is applied.
			holder.image.setImageResource(R.color.white);

			String imagePath = null;
			int resource = 0;
			
			// Uses the last element of the list; with 3 articles that is index 2. An empty or null
			// list falls through to the categories.
			if (mSections.get(position).getArticles() != null && mSections.get(position).getArticles().size() > 0) {
				imagePath = mSections.get(position).getArticles().get(mSections.get(position).getArticles().size() - 1).getImage();

				if (mSections.get(position).getArticles().get(mSections.get(position).getArticles().size() - 1).hasMusic()) {
					resource = R.drawable.ic_audio;
				} else if (mSections.get(position).getArticles().get(mSections.get(position).getArticles().size() - 1).isVideo()) {
					resource = R.drawable.ic_video;
				} else {
					resource = R.drawable.ic_article;
				}

			} else if (mSections.get(position).getCategories() != null && mSections.get(position).getCategories().size() > 0
					&& mSections.get(position).getCategories().get(0) != null && mSections.get(position).getCategories().get(0).getArticles() != null
					&& mSections.get(position).getCategories().get(0).getArticles().size() > 0
					&& mSections.get(position).getCategories().get(0).getArticles().get(mSections.get(position).getCategories().get(0).getArticles().size() - 1) != null) {
				// Reached only when the section has no articles. Every link down to the first
				// category's last article is null-checked, so an incomplete chain leaves imagePath
				// null and resource 0.
				imagePath = mSections.get(position).getCategories().get(0).getArticles()
						.get(mSections.get(position).getCategories().get(0).getArticles().size() - 1).getImage();
				if (mSections.get(position).getCategories().get(0).getArticles()
						.get(mSections.get(position).getCategories().get(0).getArticles().size() - 1).hasMusic()) {
					resource = R.drawable.ic_audio;
				} else if (mSections.get(position).getCategories().get(0).getArticles()
						.get(mSections.get(position).getCategories().get(0).getArticles().size() - 1).isVideo()) {
					resource = R.drawable.ic_video;
				} else {
					resource = R.drawable.ic_article;
				}
			}


			// A blank or whitespace-only path counts as missing. If resource is also 0, nothing
			// more is set and the tile stays white.
			if (imagePath == null || imagePath.trim().length() == 0) {
				// Load default image
				if (resource != 0) {
					holder.image.setScaleType(ImageView.ScaleType.CENTER);
					holder.image.setImageResource(resource);
				}
			} else {
				// Load the image using ImageFetcher
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// CENTER_CROP fills the square with the picture, while the icon branch uses CENTER
				// to keep the icon at its natural size.
				mImageFetcher.loadImage(imagePath, holder.image);
			}
		}

		return rowView;
	}

	static class ViewHolder {
		public ArabicTextView title;
		public TextView badge;
		public RecyclingImageView image;
		public ViewGroup root;
	}
}
