/*
 * Shows downloaded articles as rows with a title, a publication date, a download time and an icon
 * for the article's type. The constructor fails fast with IllegalArgumentException unless the
 * Activity implements ImageFetcherHolder. Each row view is inflated once, its child views are
 * cached in a ViewHolder tag, and every getView call rebinds them for the given position.
 */
package com.melrevex.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.melrevex.android.R;
import com.melrevex.android.interfaces.ImageFetcherHolder;
import com.melrevex.android.model.Article;
import com.melrevex.android.view.ArabicTextView;
import com.melrevex.android.view.RecyclingImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class DownloadedListAdapter extends ArrayAdapter<Article> {
	private final Activity mContext;
	private final List<Article> mArticles;
	/**
	 * Formats download times as year-month-day plus 24-hour hours and minutes. It uses English
	 * digits regardless of the device locale.
	 */
	private final SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
	
	public DownloadedListAdapter(Activity context, List<Article> list) {
		super(context, R.layout.li_downloaded_article, list);
		mContext = context;
		// Checked in the constructor, so a wrong host fails when the adapter is created rather
		// than when a row is drawn.
		if (!(mContext instanceof ImageFetcherHolder)) {
			throw new IllegalArgumentException("DownloadedListAdapter can be used only with Context who implements ImageFetcherHolder");
		}
		mArticles = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			// Get a new instance of the row layout view
			LayoutInflater inflater = mContext.getLayoutInflater();
			rowView = inflater.inflate(R.layout.li_downloaded_article, null);

			// Hold the view objects in an object to minimize the number of
			// looksups we do
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.otherRow = (ViewGroup) rowView.findViewById(R.id.vg_row_other);
			viewHolder.title = (ArabicTextView) rowView.findViewById(R.id.tv_article_title);
			viewHolder.date = (ArabicTextView) rowView.findViewById(R.id.tv_article_date);
			viewHolder.downloadDate = (ArabicTextView) rowView.findViewById(R.id.tv_download_date);
			viewHolder.image = (RecyclingImageView) rowView.findViewById(R.id.iv_article_image);
			rowView.setTag(viewHolder);
		}

		// Fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		holder.otherRow.setVisibility(View.VISIBLE);

		holder.title.setArabicText(mArticles.get(position).getTitle());

		// Both date views are hidden with GONE when their value is missing. This stops a recycled
		// row from showing the previous article's date.
		if (mArticles.get(position).hasDate()) {
			holder.date.setArabicText(mArticles.get(position).getFullDate());
			holder.date.setVisibility(View.VISIBLE);
		} else {
			holder.date.setVisibility(View.GONE);
		}
		
		if (mArticles.get(position).getDownloadDate() != null) {
			holder.downloadDate.setArabicText(mSDF.format(mArticles.get(position).getDownloadDate()));
			holder.downloadDate.setVisibility(View.VISIBLE);
		} else {
			holder.downloadDate.setVisibility(View.GONE);
		}

		holder.image.setImageResource(R.drawable.date_bg);

		int resource = 0;
		// Music takes priority over video, so an article that is both gets the audio icon.
		// Anything else gets the generic article icon.
		if (mArticles.get(position).hasMusic()) {
			resource = R.drawable.ic_audio;
		} else if (mArticles.get(position).isVideo()) {
			resource = R.drawable.ic_video;
		} else {
			resource = R.drawable.ic_article;
		}

		if (resource > 0) {
			holder.image.setImageResource(resource);
		} else {
			holder.image.setImageBitmap(null);
		}

		return rowView;
	}

	static class ViewHolder {
		public ViewGroup otherRow;
		public ArabicTextView title;
		public ArabicTextView date;
		public ArabicTextView downloadDate;
		public RecyclingImageView image;
	}
}
