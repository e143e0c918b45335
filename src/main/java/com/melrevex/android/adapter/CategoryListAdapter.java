/*
 * Binds each Category in the list to a row showing its title and, unless badges are hidden, a
 * count of new items. Each row is inflated once, and its views are cached in a ViewHolder stored
 * as the row's tag, so later calls on a recycled row only rebind data. When the hide flag is set,
 * no badge appears; instead the number inside the title's trailing parentheses is replaced with
 * the category's new count.
 */
package com.melrevex.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrevex.android.R;
import com.melrevex.android.model.Category;
import com.melrevex.android.view.ArabicTextView;

import java.util.List;
import java.util.Locale;

public class CategoryListAdapter extends ArrayAdapter<Category> {
	private final Activity mContext;
	private final List<Category> mCategories;
	/**
	 * When true, the badge is always hidden and the title's bracketed number is rewritten with
	 * getNewCount.
	 */
	private final boolean mHideBadge;

	public CategoryListAdapter(Activity context, List<Category> list, boolean hideBadge) {
		super(context, R.layout.li_category, list);
		mContext = context;
		mCategories = list;
		mHideBadge = hideBadge;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			// Get a new instance of the row layout view
			LayoutInflater inflater = mContext.getLayoutInflater();
			rowView = inflater.inflate(R.layout.li_category, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (ArabicTextView) rowView.findViewById(R.id.tv_category_title);
			viewHolder.badge = (TextView) rowView.findViewById(R.id.tv_badge);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		// The badge shows only for a positive count. Zero or less hides it with GONE, so the row
		// reserves no space for it.
		if (mCategories.get(position).getNewItems() > 0 && !mHideBadge) {
			holder.badge.setVisibility(View.VISIBLE);
			holder.badge.setText(String.format(Locale.ENGLISH, "%d", mCategories.get(position).getNewItems()));
		} else {
			holder.badge.setVisibility(View.GONE);
		}

		if (mHideBadge) {
			// Replace the count in the title's trailing parentheses with the new count
			int pos = mCategories.get(position).getTitle().indexOf("(", mCategories.get(position).getTitle().length() - 6);
			int lastPos = mCategories.get(position).getTitle().lastIndexOf(")");
			// The search for "(" starts six characters before the end, so only a bracket near the
			// end counts. For "News (12)" (length 9) the search starts at 3, finds "(" at 5, and
			// the title becomes "News (" plus the new count plus ")". A start index below zero is
			// treated as zero by indexOf. pos > 0 also rejects a bracket at index 0, which leaves
			// the title unchanged.
			if (pos > 0 && lastPos > 0) {
				holder.title.setArabicText(mCategories.get(position).getTitle().substring(0, pos + 1)
						+ mCategories.get(position).getNewCount() + ")");
			} else {
				holder.title.setArabicText(mCategories.get(position).getTitle());
			}
		} else {
			holder.title.setArabicText(mCategories.get(position).getTitle());
		}

		return rowView;
	}

	static class ViewHolder {
		public ArabicTextView title;
		public TextView badge;
	}
}
