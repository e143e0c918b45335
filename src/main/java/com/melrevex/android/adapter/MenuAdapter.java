/*
 * Lists sections, each with a title and a checkbox that toggles whether the section is a favorite.
 * A toggle updates the Section, saves it through the app's ORM section DAO, and then tells a
 * ListsHolder host, unless the host is finishing. The last row's checkbox is always invisible and
 * unchecked. Rows are reused through a ViewHolder tag.
 */
package com.melrevex.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.R;
import com.melrevex.android.interfaces.ListsHolder;
import com.melrevex.android.model.Section;
import com.melrevex.android.view.ArabicTextView;

import java.sql.SQLException;
import java.util.List;

public class MenuAdapter extends ArrayAdapter<Section> {
	private final Activity mContext;
	private final List<Section> mSections;

	public MenuAdapter(Activity context, List<Section> list) {
		super(context, R.layout.li_menu_item, list);
		mContext = context;
		mSections = list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			// Get a new instance of the row layout view
			LayoutInflater inflater = mContext.getLayoutInflater();
			rowView = inflater.inflate(R.layout.li_menu_item, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (ArabicTextView) rowView.findViewById(R.id.tv_section_title);
			viewHolder.checked = (CheckBox) rowView.findViewById(R.id.cb_section_favorited);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.title.setText(mSections.get(position).getTitle());
		// Detach the listener of a recycled row so setChecked doesn't update its old section
		holder.checked.setOnCheckedChangeListener(null);
		// The final position never offers a favorite toggle. With 5 sections, position 4 gets an
		// invisible, unchecked box.
		if (position == mSections.size() - 1) {
			holder.checked.setVisibility(View.INVISIBLE);
			holder.checked.setChecked(false);
		} else {
			holder.checked.setVisibility(View.VISIBLE);
			holder.checked.setChecked(mSections.get(position).isFavorite());
		}

		// A fresh listener is set on each bind and captures this call's position, so a toggle
		// applies to the section the row currently shows.
		holder.checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				try {
					// The in-memory flag changes before the DAO write, so the flag must be
					// reverted if the write throws.
					mSections.get(position).setFavorite(isChecked);

					MelreVexApp_.get().getOrmHelper().getSectionDao().update(mSections.get(position));

					// The host is notified only after a successful write, and only while the
					// Activity is not finishing.
					if (mContext != null && mContext instanceof ListsHolder) {
						if (!mContext.isFinishing()) {
							((ListsHolder) mContext).sectionFavorited(mSections.get(position));
						}
					}

				} catch (SQLException e) {
					// Undoes the in-memory change after a failed write. The checkbox keeps its new
					// state until the row is bound again.
					mSections.get(position).setFavorite(!isChecked);
				}
			}
		});

		return rowView;
	}

	static class ViewHolder {
		public ArabicTextView title;
		public CheckBox checked;
	}

}
