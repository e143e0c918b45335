/*
 * Binds Article rows for a list. The first article, when it has an image, gets a large header
 * layout with a gallery-sized picture; every other row gets a compact layout with a thumbnail or a
 * type icon plus its number. Tapping a row's badge toggles the article's new flag: the row is
 * restyled at once, and updateNew then writes the flag and adjusts the parent category's and
 * section's new-item counters on a background task. mPendingArticles holds the ids whose write is
 * still running, so repeated taps on the same article are ignored until it finishes.
 */
package com.melrevex.android.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.R;
import com.melrevex.android.interfaces.ImageFetcherHolder;
import com.melrevex.android.interfaces.ListsHolder;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Category;
import com.melrevex.android.model.Section;
import com.melrevex.android.utils.ImageFetcher;
import com.melrevex.android.view.ArabicTextView;
import com.melrevex.android.view.RecyclingImageView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArticleListAdapter extends ArrayAdapter<Article> {
	/**
	 * Caches the child views of an inflated row so recycled rows skip findViewById; one holder
	 * covers both the first-row and the other-row layouts.
	 */
	static class ViewHolder {
		public ArabicTextView date;
		public RecyclingImageView image;
		public ArabicTextView title;
		public ArabicTextView titleFirst;
		public ViewGroup overlay;
		public RecyclingImageView imageFirst;
		public ViewGroup firstRow;
		public ViewGroup otherRow;
		public ArabicTextView num;
		public ArabicTextView dateFirst;
		public TextView badge;
	}
	
	private final Activity mContext;
	private final List<Article> mArticles;
	/**
	 * Ids of articles whose new-flag update is running; added in the click handler and removed in
	 * onPostExecute, both on the UI thread.
	 */
	private final Set<Integer> mPendingArticles;
	private final ImageFetcher mImageFether;
	private final ImageFetcher mImageFetherLarge;
	
	public ArticleListAdapter (Activity context, List<Article> articles){
		super(context, R.layout.li_article, articles);
		mContext = context;
		
		// The context must supply both fetchers; any other Activity makes the constructor throw
		// IllegalArgumentException.
		if (mContext instanceof ImageFetcherHolder) {
			mImageFether = ((ImageFetcherHolder) mContext).getImageFetcher(ImageFetcherHolder.Type.THUMBNAILS_LIST, true);
			mImageFetherLarge = ((ImageFetcherHolder) mContext).getImageFetcher(ImageFetcherHolder.Type.GALLERY, true);
		} else {
			throw new IllegalArgumentException("ArticleListAdapter can be used only with Context who implements ImageFetcherHolder");
		}
		
		mArticles = articles;
		mPendingArticles = new HashSet<Integer>();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		if (rowView == null) {
		
			rowView = mContext.getLayoutInflater().inflate(R.layout.li_article, null);
			final ViewHolder viewHolder = new ViewHolder();

			viewHolder.overlay = (ViewGroup) rowView.findViewById(R.id.vg_overlay);
			viewHolder.badge = (TextView) rowView.findViewById(R.id.tv_badge);
			viewHolder.firstRow = (ViewGroup) rowView.findViewById(R.id.vg_row_first);
			viewHolder.otherRow = (ViewGroup) rowView.findViewById(R.id.vg_row_other);
			viewHolder.titleFirst = (ArabicTextView) rowView.findViewById(R.id.tv_first_article_title);
			viewHolder.dateFirst = (ArabicTextView) rowView.findViewById(R.id.tv_first_article_date);
			viewHolder.imageFirst = (RecyclingImageView) rowView.findViewById(R.id.iv_first_article_image);
			
			viewHolder.title = (ArabicTextView) rowView.findViewById(R.id.tv_article_title);
			viewHolder.date = (ArabicTextView) rowView.findViewById(R.id.tv_article_date);
			viewHolder.num  = (ArabicTextView) rowView.findViewById(R.id.tv_article_num);
			viewHolder.image = (RecyclingImageView) rowView.findViewById(R.id.iv_article_image);
			
			rowView.setTag(viewHolder);	
		}
		
		// Works for recycled and new rows alike, because every inflated row gets its holder as its
		// tag just above.
		final ViewHolder holder = (ViewHolder) rowView.getTag();

		// The listener is replaced on each bind so it captures the current position; a recycled
		// view would otherwise toggle the article it showed before.
		holder.badge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A second tap while the same article's write is pending does nothing, so one
				// article's counters are not adjusted twice at once.
				if (!mPendingArticles.contains(mArticles.get(position).getArticleId())){
					mPendingArticles.add(mArticles.get(position).getArticleId());
					// The model is flipped first so that updateNew reads the new value; the
					// styling below repeats the bind-time branch for the visible row.
					mArticles.get(position).setIsNew(!mArticles.get(position).isNew());
					if (mArticles.get(position).isNew()){
		    			holder.badge.setVisibility(View.VISIBLE);
		    			holder.badge.setBackgroundResource(R.color.badge_bg);
		    			holder.badge.setText(R.string.new_item);
		    			holder.firstRow.setBackgroundColor(mContext.getResources().getColor(R.color.new_item_color));
		    			holder.otherRow.setBackgroundColor(mContext.getResources().getColor(R.color.new_item_color));
		    		} else {
		    			holder.badge.setVisibility(View.VISIBLE);
		    			holder.badge.setBackgroundResource(R.color.badge_hidden_bg);
		    			holder.badge.setText(R.string.renew_item);
		    			holder.firstRow.setBackgroundColor(Color.TRANSPARENT);
		    			holder.otherRow.setBackgroundColor(Color.TRANSPARENT);
		    		}
					
					updateNew(mArticles.get(position));	
				}
				
				
			}
		});
		
		// The badge stays visible in both states; only its background, its text and the row tint
		// tell a new article from one that is not.
		if (mArticles.get(position).isNew()){
			holder.badge.setVisibility(View.VISIBLE);
			holder.badge.setBackgroundResource(R.color.badge_bg);
			holder.badge.setText(R.string.new_item);
			holder.firstRow.setBackgroundColor(mContext.getResources().getColor(R.color.new_item_color));
			holder.otherRow.setBackgroundColor(mContext.getResources().getColor(R.color.new_item_color));
		} else {
			holder.badge.setVisibility(View.VISIBLE);
			holder.badge.setBackgroundResource(R.color.badge_hidden_bg);
			holder.badge.setText(R.string.renew_item);
			holder.firstRow.setBackgroundColor(Color.TRANSPARENT);
			holder.otherRow.setBackgroundColor(Color.TRANSPARENT);
		}
		
		if (mArticles.get(position).isDownloaded()) {
			holder.overlay.setVisibility(View.GONE);
		} else {
			holder.overlay.setVisibility(View.VISIBLE);
		}

		// Only position 0 can use the large layout, and only if it has an image; a first article
		// without one falls back to the compact row.
		if (position == 0 && mArticles.get(position).hasImage()) {
			holder.firstRow.setVisibility(View.VISIBLE);
			holder.otherRow.setVisibility(View.GONE);
			holder.titleFirst.setArabicText(mArticles.get(position).getTitle());
			if (mArticles.get(position).hasDate()){ 
				holder.dateFirst.setArabicText(mArticles.get(position).getFullDate());
				holder.dateFirst.setVisibility(View.VISIBLE);
			} else {
				holder.dateFirst.setVisibility(View.GONE);
			}
			// The placeholder is set before the asynchronous load so a recycled view does not
			// briefly show the previous article's picture.
			holder.imageFirst.setImageResource(R.drawable.date_bg);
			// replaceAll takes a regular expression, so the dot matches any character; a URL
			// ending in "photos.jpg" becomes "photo.jpg" before the gallery fetcher loads it.
			mImageFetherLarge.loadImage(mArticles.get(position).getImage().replaceAll("s.jp", ".jp"), holder.imageFirst);
			
		} else {
			
			holder.otherRow.setVisibility(View.VISIBLE);
			holder.firstRow.setVisibility(View.GONE);
			holder.title.setArabicText(mArticles.get(position).getTitle());
			
			if (mArticles.get(position).hasDate()){ 
				holder.date.setArabicText(mArticles.get(position).getFullDate());
				holder.date.setVisibility(View.VISIBLE);
			} else {
				holder.date.setVisibility(View.GONE);
			}

			holder.image.setImageResource(R.drawable.date_bg);
	        if (mArticles.get(position).hasImage()){
	        	mImageFether.loadImage(mArticles.get(position).getImage(), holder.image);	            
	        } else {
	        	// Without an image, the icon is chosen in order: music first, then video,
	        	// otherwise the plain article icon.
	        	int icon = 0; 
	            if (mArticles.get(position).hasMusic()){
	            	icon = R.drawable.ic_audio;
	            } else if (mArticles.get(position).isVideo()){
	            	icon = R.drawable.ic_video;
	            } else {
	            	icon = R.drawable.ic_article;
	            }
	            if (icon > 0){
	            	holder.image.setImageResource(icon);
	            } else {
	            	holder.image.setImageBitmap(null);
	            }	            
	        }
	        
	        // The number is set only in the compact row; no number view is bound for the header
	        // layout.
	        holder.num.setArabicText(mArticles.get(position).getNumId());
	        
		}

		return rowView;
	}
	
	/**
	 * Runs as an AsyncTask: doInBackground does the database work, and onPostExecute, on the UI
	 * thread, releases the article id from mPendingArticles.
	 */
	private final void updateNew (final Article article) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {
				// Also runs after a SQLException, because doInBackground catches it, so the badge
				// does not stay locked after a database error.
				mPendingArticles.remove(article.getArticleId());
				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					final UpdateBuilder<Article, Integer> updateBuilder = MelreVexApp_.get().getOrmHelper().getArticleDao().updateBuilder();
					
					// Only the mIsNew column of the row whose article_id matches is written; the
					// rest of the stored article is left as it is.
					updateBuilder.updateColumnValue("mIsNew", article.isNew()).where().eq("article_id", article.getArticleId());

					updateBuilder.update();
					
					final QueryBuilder<Category, Integer> categoryQueryBuilder = MelreVexApp_.get().getOrmHelper().getCategoryDao().queryBuilder();

					categoryQueryBuilder.limit(Long.valueOf(1)).where().eq("mCategoryId", article.getParentCategory());

					Category parentCategory = categoryQueryBuilder.queryForFirst();

					if (parentCategory != null) {
						// update category
						if (article.isNew()){
							// Each toggle moves the count by one: a category at 3 goes to 4 when
							// an article becomes new and back to 3 when it is cleared, and a count
							// of 0 is never taken below zero.
							parentCategory.setNewItems(parentCategory.getNewItems() + 1);
						} else {
							if (parentCategory.getNewItems() > 0){
								parentCategory.setNewItems(parentCategory.getNewItems() - 1);
							}
						}
						MelreVexApp_.get().getOrmHelper().getCategoryDao().update(parentCategory);
					}
					
					final QueryBuilder<Section, Integer> queryBuilder = MelreVexApp_.get().getOrmHelper().getSectionDao().queryBuilder();

					queryBuilder.limit(Long.valueOf(1)).where().eq("mSectionId", article.getParentSection());

					Section parentSection = queryBuilder.queryForFirst();

					if (parentSection != null) {
						// update section
						if (article.isNew()){
							parentSection.setNewItems(parentSection.getNewItems() + 1);
						} else {
							if (parentSection.getNewItems() > 0){
								parentSection.setNewItems(parentSection.getNewItems() - 1);
							}
						}
						
						// keep the in-memory favorite section counter in sync
						if (mContext instanceof ListsHolder) {
							// The matching favorite Section held by the activity gets the freshly
							// computed count, so the in-memory copy matches the value about to be
							// stored.
							List<Section> favSections = ((ListsHolder) mContext).getFavoriteSections();
							for (Section s : favSections) {
								if (s.getSectionId() == article.getParentSection()) {
									s.setNewItems(parentSection.getNewItems());
									break;
								}
							}
						}
						
						
						MelreVexApp_.get().getOrmHelper().getSectionDao().update(parentSection);
					}
					 
					
				} catch (SQLException ex){
					
				}
				return null;
			}
			
		}.execute();
	}
	
	
}
