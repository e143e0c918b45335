/*
 * Hosts every screen of the app in one container view, swapping fragments tagged FRAGMENT_TAG in
 * response to the right-hand sliding menu, the action bar buttons and intents that carry an
 * article id. A refresh first shows what the local database holds. When the device is online and
 * no article id came in, it then sends the stored sections to the server, merges the reply into
 * the database, asks for featured articles, flags them, and redraws from the database again. Each
 * network step starts the next from its listener, so the chain always runs in that order. The
 * section, featured and favorite lists are single instances refilled in place, and the download
 * service is bound in onResume and unbound in onPause.
 */
package com.melrevex.android.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.adapter.MenuAdapter;
import com.melrevex.android.fragments.ArticleDetailsFragment_;
import com.melrevex.android.fragments.ArticleListFragment_;
import com.melrevex.android.fragments.CategoryListFragment_;
import com.melrevex.android.fragments.DownloadedCategoryListFragment_;
import com.melrevex.android.fragments.HomeFragment_;
import com.melrevex.android.fragments.QueueListFragment_;
import com.melrevex.android.interfaces.GeneralUiHolder;
import com.melrevex.android.interfaces.ImageFetcherHolder;
import com.melrevex.android.interfaces.ListsHolder;
import com.melrevex.android.interfaces.ListsUser;
import com.melrevex.android.interfaces.SpiceManagerHolder;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Category;
import com.melrevex.android.model.FeaturedResponse;
import com.melrevex.android.model.Section;
import com.melrevex.android.model.SectionsResponse;
import com.melrevex.android.request.GetFeaturedRequest;
import com.melrevex.android.request.GetSectionsRequest;
import com.melrevex.android.service.DownloadService;
import com.melrevex.android.service.DownloadService_;
import com.melrevex.android.utils.DeviceDisplay;
import com.melrevex.android.utils.ImageFetcher;
import com.melrevex.android.view.ArabicTextView;
import com.crittercism.app.Crittercism;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the holder for the image fetchers, the request manager, the featured and favorite lists
 * and the general UI calls named by the interfaces it implements.
 */
@EActivity(R.layout.ac_main)
public class MainActivity extends SherlockFragmentActivity implements ImageFetcherHolder, SpiceManagerHolder, ListsHolder, GeneralUiHolder {

	/**
	 * Denominator of the loading title; onAfterViews formats it together with mCurrentStep, giving
	 * for example step 1 of 2.
	 */
	private static final int STEPS_TOTAL_NUMBER = 2;
	
	//UI variables
	@ViewById(R.id.vg_menu)
	protected ViewGroup mMenuContainer;
	
	/**
	 * Covers the screen while busy; setBusy toggles it together with the action bar buttons.
	 */
	@ViewById(R.id.vg_overlay)
	protected ViewGroup mOverlay;
	
	@ViewById(R.id.tv_progress_title)
	protected TextView mProgressTitle;
	
	@ViewById(R.id.tv_progress_message)
	protected TextView mProgressMessage;
	
	@ViewById(R.id.tv_progress_suffix)
	protected TextView mProgressSuffix;
	
	/**
	 * Offline banner, slid in and out by setOfflineMessageVisibility and flashed by
	 * highlightOffline.
	 */
	@ViewById(R.id.tv_offline)
	protected TextView mOfflineLabel;
	
	//Action bar variables
	private View mMenuButton;
	/**
	 * The left action bar slot is shared: setModeActionBar shows either this refresh button or the
	 * back button below, never both.
	 */
	private View mRefreshButton;
	
	private View mBackButton;
		
	//Module variables
	private List<Section> mSections = new ArrayList<Section>();
	/**
	 * Holds the first-run flag, which addSectionsToDB reads and then clears.
	 */
	@Pref
	protected MelreVexPrefs_ mPrefs;
	/**
	 * Set when the bound download service connects and cleared on disconnect; null until the first
	 * connection.
	 */
	private DownloadService mService;
	/**
	 * Step number shown in the loading title; onAfterViews reads and post-increments it, and the
	 * refresh button resets it to 1.
	 */
	private int mCurrentStep = 1;
	/**
	 * True only when the layout has a menu container; every toggle of mSlidingMenu checks it,
	 * because the menu is not built otherwise.
	 */
	private boolean mHasSlideMenu = false;
	
	//Image module
	private ImageFetcher mImageFetcherListThumb;
	/**
	 * Each fetcher is created lazily by getImageFetcher on the first request that has create set,
	 * then reused.
	 */
	private ImageFetcher mImageFetcherGallery;
	private ImageFetcher mImageFetcherGridThumb;
	
	//Internal flags
	public static final String FRAGMENT_TAG = "fragment_tag";
	/**
	 * Remembers whether the offline banner is on screen, so its slide animation plays only when
	 * that state changes.
	 */
	private boolean mIsOfflineShown = false;
	
	//Slide menu variables
	private SlidingMenu mSlidingMenu;
	/**
	 * Built over mSections, the same list that loadSectionsFromDB refills, so notifyDataSetChanged
	 * is enough to redraw the menu.
	 */
	private MenuAdapter mMenuAdapter;
	private ListView mMenuList;
	private ArabicTextView mHome;
	private ArabicTextView mDownloaded;
	private ArabicTextView mQueue;
	private ArabicTextView mSettings;
	
	/**
	 * Final lists returned by the getters; they are cleared and refilled in place, never replaced,
	 * so any caller holding a returned list sees each refill.
	 */
	private final List<Article> mFeaturedArticles = new ArrayList<Article>();
	private final List<Section> mFavoriteSections = new ArrayList<Section>();
	
	/**
	 * Request listener for the sections request.
	 */
	private final RequestListener<SectionsResponse> mSectionsResponseListener = new RequestListener<SectionsResponse>() {

		@Override
		public void onRequestSuccess(SectionsResponse result) {
			// A reply with sections goes on to storage and the featured request; a reply without
			// them ends the chain here and only clears the overlay.
			if (result != null && result.getSections() != null) {
				addSectionsToDB(result.getSections());
			} else {
				setBusy(false);
			}
		}

		@Override
		public void onRequestFailure(SpiceException error) {
			setBusy(false);
			
			// Skips the alert while the activity is finishing.
			if (!MainActivity.this.isFinishing()) {
				MelreVexApp_.get().getAlert(MainActivity.this, "Error", error.getMessage(), new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		}
	};
	
	private final RequestListener<FeaturedResponse> mFeaturedResponseListener = new RequestListener<FeaturedResponse>() {

		// With no featured list the stored flags stay, and the sections already stored are still
		// shown.
		@Override
		public void onRequestSuccess(FeaturedResponse result) {
			if (result != null && result.getArticles() != null) {
				addFeaturedToDB(result.getArticles());
			} else {
				refreshUI();
			}
		}
		
		// Handled as a failed sections request: the overlay clears and the alert shows while the
		// activity is not finishing.
		@Override
		public void onRequestFailure(SpiceException error) {
			mSectionsResponseListener.onRequestFailure(error);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The custom action bar view must be set before the three buttons are looked up in it
		// below.
		super.onCreate(savedInstanceState);
		
		//Inflate new custom view as ActionBar
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.ab_custom);
		
		//Initialize crittercism
		Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
		
		//Attach menu button for sliding menu
		mMenuButton = getSupportActionBar().getCustomView().findViewById(R.id.ib_ab_right);
		mMenuButton.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				if (mHasSlideMenu) {
					mSlidingMenu.toggle();
				}
			}
		});
		
		mRefreshButton = getSupportActionBar().getCustomView().findViewById(R.id.ib_ab_left);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Restarts the whole load chain from refresh().
				mCurrentStep = 1;
				refresh();
			}
		});
		
		mBackButton = getSupportActionBar().getCustomView().findViewById(R.id.ib_ab_left2);
		mBackButton.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// A fragment under FRAGMENT_TAG already exists when the activity is recreated, so the home
		// fragment is added only on a fresh start and no second copy is stacked on top.
		FragmentManager fm = getSupportFragmentManager();
		Fragment oldFragment = fm.findFragmentByTag(FRAGMENT_TAG);
		if (oldFragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.vg_main_container, new HomeFragment_(), FRAGMENT_TAG);
			ft.commit();
		}
	}

	/**
	 * Switches the action bar between showing the refresh button (0) and the back button (1).
	 */
	public void setModeActionBar(int mode) {
		// Ignored while finishing; any mode other than 0 or 1 leaves both buttons as they are.
		if (!isFinishing()) {
			switch (mode) {
				case 0:
					mRefreshButton.setVisibility(View.VISIBLE);
					mBackButton.setVisibility(View.GONE);
					break;
					
				case 1:
					mRefreshButton.setVisibility(View.GONE);
					mBackButton.setVisibility(View.VISIBLE);
					break;
			}
		}
	}
	
	/**
	 * After all views have been created.
	 */
	@AfterViews
	protected void onAfterViews() {
		// Post-increment: shows the current step, 1 on first creation, and leaves mCurrentStep one
		// higher.
		mProgressTitle.setText(getString(R.string.loading_format, mCurrentStep++, STEPS_TOTAL_NUMBER));
		mProgressMessage.setText(R.string.loading_sections);
		mProgressSuffix.setText(R.string.loading_suffix_2);
		
		mMenuAdapter = new MenuAdapter(this, mSections);
		// A null container means the layout has no menu slot, so no sliding menu is built and none
		// of the handlers below are attached.
		if (mMenuContainer != null) {
			mHasSlideMenu = true;
			mSlidingMenu = new SlidingMenu(this);
			
			mSlidingMenu.setMode(SlidingMenu.RIGHT);
			// With touch mode none, the menu opens only through the action bar menu button.
			mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
			mSlidingMenu.setShadowDrawable(R.drawable.shadow);
			mSlidingMenu.setBehindWidthRes(R.dimen.slide_menu_width);
			mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
			mSlidingMenu.setMenu(R.layout.in_slide_menu);
			mMenuList = (ListView) mSlidingMenu.findViewById(R.id.lv_menu);
			mMenuList.setAdapter(mMenuAdapter);
			mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					// The last position is treated as a single article: its href opens the details
					// view directly, with category -1. Other positions open a category list when
					// the section has categories, otherwise an article list.
					if (position == mSections.size() - 1) {
						//Last entry opens directly as an article
						FragmentManager fm = getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ArticleDetailsFragment_ fragment = new ArticleDetailsFragment_();
						Bundle bundle = new Bundle();
						bundle.putString("article_index", mMenuAdapter.getItem(position).getHref());
						bundle.putInt("section_id", mMenuAdapter.getItem(position).getSectionId());
						bundle.putInt("category_id", -1);
						fragment.setArguments(bundle);
						ft.replace(R.id.vg_main_container, fragment, FRAGMENT_TAG);
						ft.addToBackStack(null);
						ft.commit();
					} else {
						Bundle bundle = new Bundle();
						bundle.putInt("section_id", mMenuAdapter.getItem(position).getSectionId());
						
						FragmentManager fm = getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						if (mSections.get(position).hasCategories()) {
							//Go to Category list
							CategoryListFragment_ fragment = new CategoryListFragment_();
							fragment.setArguments(bundle);
							ft.replace(R.id.vg_main_container, fragment, FRAGMENT_TAG);
						} else {
							//Go to Article list
							ArticleListFragment_ fragment = new ArticleListFragment_();
							fragment.setArguments(bundle);
							ft.replace(R.id.vg_main_container, fragment, FRAGMENT_TAG);
						}
						// Menu navigation goes on the back stack, so the back button returns to
						// the previous screen.
						ft.addToBackStack(null);
						ft.commit();
					}
					
					if (mHasSlideMenu) {
						mSlidingMenu.toggle();
					}
				}
			});
			
			mHome = (ArabicTextView) mSlidingMenu.findViewById(R.id.tv_home);
			mHome.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					FragmentManager fm = getSupportFragmentManager();
					Fragment oldFragment = fm.findFragmentByTag(FRAGMENT_TAG);
					// Home replaces the current screen without a back stack entry and does nothing
					// when home is already shown.
					if (oldFragment != null && !(oldFragment instanceof HomeFragment_)) {
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.vg_main_container, new HomeFragment_(), FRAGMENT_TAG);
						ft.commit();
					}
					
					if (mHasSlideMenu) {
						mSlidingMenu.toggle();
					}
				}
			});
			
			mDownloaded = (ArabicTextView) mSlidingMenu.findViewById(R.id.tv_downloaded_list);
			mDownloaded.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					FragmentManager fm = getSupportFragmentManager();
					Fragment oldFragment = fm.findFragmentByTag(FRAGMENT_TAG);
					// Skipped when the downloaded list is already shown, so repeated taps do not
					// stack copies.
					if (oldFragment != null && 
							!(oldFragment instanceof DownloadedCategoryListFragment_)) {
						FragmentTransaction ft = fm.beginTransaction();
						DownloadedCategoryListFragment_ fragment = new DownloadedCategoryListFragment_();
						ft.replace(R.id.vg_main_container, fragment, FRAGMENT_TAG);
						ft.addToBackStack(null);
						ft.commit();
					}
					
					if (mHasSlideMenu) {
						mSlidingMenu.toggle();
					}
				}
			});
			
			mQueue = (ArabicTextView) mSlidingMenu.findViewById(R.id.tv_downloaded_queue);
			mQueue.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					FragmentManager fm = getSupportFragmentManager();
					Fragment oldFragment = fm.findFragmentByTag(FRAGMENT_TAG);
					if (oldFragment != null && 
							!(oldFragment instanceof QueueListFragment_)) {
						FragmentTransaction ft = fm.beginTransaction();
						QueueListFragment_ fragment = new QueueListFragment_();
						ft.replace(R.id.vg_main_container, fragment, FRAGMENT_TAG);
						ft.addToBackStack(null);
						ft.commit();
					}
					
					if (mHasSlideMenu) {
						mSlidingMenu.toggle();
					}
				}
			});
			
			mSettings = (ArabicTextView) mSlidingMenu.findViewById(R.id.tv_settings);
			mSettings.setVisibility(View.GONE);
		}
		
		// Starts the load chain only after the views and the menu adapter exist, since refresh
		// feeds both.
		refresh();
	}
	
	
	@UiThread
	protected void setBusy(boolean busy) {
		// The overlay and the action bar buttons always change together, so the buttons are
		// disabled whenever the overlay covers the screen.
		if (busy) {
			setActionBarEnabled(false);
			mOverlay.setVisibility(View.VISIBLE);
		} else {
			setActionBarEnabled(true);
			mOverlay.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Method used to call the web service in order to refresh all the content in the application
	 */
	@Background
	protected void refresh() {
		// The overlay set here is cleared by refreshUI at the end of refreshFromDB, so it covers
		// the local load, not the network requests that follow.
		setBusy(true);
		refreshFromDB();
		
		// The server is contacted only when online and when the activity was not opened for one
		// article. Such an intent goes straight to queryArticleById instead, online or not.
		// Offline without one, nothing more happens.
		if (MelreVexApp_.get().isOnline() && 
				(getIntent() == null || !getIntent().hasExtra(DownloadService.EXTRA_ARTICLE_ID))) {
			try {
				// Each stored section is sent with its categories and with the newest stored
				// article of each category and of the section, found by article_id descending with
				// a limit of 1.
				List<Section> sections = MelreVexApp_.get().getOrmHelper().getSectionDao().queryForAll();
				for (Section section : sections) {
					//Populate categories for sections
					section.setCategories(MelreVexApp_.get().getOrmHelper().getCategoryDao().queryForEq("parent_section", section.getSectionId()));
					for (Category category : section.getCategories()) {
						//Populate latest article for categories
						QueryBuilder<Article, Integer> builder = MelreVexApp_.get().getOrmHelper().getArticleDao().queryBuilder();
						builder.orderBy("article_id", false).limit(1L).where().like("parent_category", category.getCategoryId());
						category.setArticles(builder.query());
					}
					
					//Populate latest article for sections
					QueryBuilder<Article, Integer> builder = MelreVexApp_.get().getOrmHelper().getArticleDao().queryBuilder();
					builder.orderBy("article_id", false).limit(1L).where().like("parent_section", section.getSectionId());
					section.setArticles(builder.query());
				}
				
				GetSectionsRequest request = new GetSectionsRequest(sections);
				getSpiceManager().execute(request, mSectionsResponseListener);
			} catch (SQLException ex) {
				// On a database error no request is sent, and the stored data already shown stays
				// on screen.
				ex.printStackTrace();
			}
		} else {
			if (getIntent() != null && getIntent().hasExtra(DownloadService.EXTRA_ARTICLE_ID)) {
				queryArticleById(getIntent().getExtras().getInt(DownloadService.EXTRA_ARTICLE_ID));
			}
		}
	}
	
	/**
	 * Handles an article intent delivered to the running activity; refresh is not rerun for it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
			
		if (intent != null && intent.hasExtra(DownloadService.EXTRA_ARTICLE_ID)) {
			queryArticleById(intent.getExtras().getInt(DownloadService.EXTRA_ARTICLE_ID));
		}
	}
	
	@Background
	protected void queryArticleById(int id) {
		try {
			QueryBuilder<Article, Integer> builder = MelreVexApp_.get().getOrmHelper().getArticleDao().queryBuilder();
			builder.where().eq("article_id", id);
			List<Article> articles = builder.query();
			// Only the first match is used. No match does nothing, and an article not yet
			// downloaded only shows a toast.
			if (articles != null && articles.size() > 0) {
				if (articles.get(0).isDownloaded()) {
					openArticle(articles.get(0).getHref());
				} else {
					//Toasts need a looper, so show it on the UI thread
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, getString(R.string.article_not_downloaded), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs on the UI thread because queryArticleById calls it from a background thread.
	 */
	@UiThread
	protected void openArticle(String href) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ArticleDetailsFragment_ fragment = new ArticleDetailsFragment_();
		Bundle bundle = new Bundle();
		bundle.putString("article_index", href);
		fragment.setArguments(bundle);
		ft.replace(R.id.vg_main_container, fragment, FRAGMENT_TAG);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Method used to refresh information from the database
	 */
	protected void refreshFromDB() {
		// Swaps the loading text for the offline message, then reloads every list from the
		// database.
		updateUIBeforeLoadFromDB();
		refreshUI();
	}
	
	@UiThread
	protected void updateUIBeforeLoadFromDB() {
		//Update UI
		mProgressTitle.setText(getString(R.string.loading_offline));
		mProgressMessage.setText("");
		mProgressSuffix.setText("");
	}
	
	/**
	 * Method used to retrieve sections from the database
	 */
	protected void loadSectionsFromDB() {
		// On a database error the list keeps whatever was added before the failure, possibly
		// nothing.
		try {
			mSections.clear();
			QueryBuilder<Section, Integer> builder = MelreVexApp_.get().getOrmHelper().getSectionDao().queryBuilder();
			// Sections come ordered by mOrder ascending, each with its categories newest
			// mLastUpdated first.
			mSections.addAll(builder.orderBy("mOrder", true).query());
			for (Section section : mSections) {
				section.setCategories(MelreVexApp_.get().getOrmHelper().getCategoryDao().queryBuilder().orderBy("mLastUpdated", false).where().eq("parent_section", section.getSectionId()).query());
			}
		} catch (SQLException e) {
			Log.e("ALH", e.getMessage());
		}
	}
	
	/**
	 * Order matters: the lists are refilled before the adapter and the current fragment are told
	 * to redraw, and the overlay clears last.
	 */
	@UiThread
	protected void refreshUI() {
		loadSectionsFromDB();
		populateListFeatured();
		populateListFavorites();
		mMenuAdapter.notifyDataSetChanged();
		notifyListsUserFeatured();
		notifyListsUserFavorites();
		setBusy(false);
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		
		// Bound here and unbound in onPause, so the binding lasts only while the activity is in
		// the foreground.
		bindService(new Intent(this, DownloadService_.class), mConnection, Context.BIND_AUTO_CREATE);
				
		setOfflineMessageVisibility();
		Type.onResume(this);
	}
	
	/**
	 * Runs one second after the call. When online, a banner that is showing slides down by the
	 * device height. When offline, the banner is made visible, jumps off screen at once and slides
	 * up to 0 over 1.5 s, but only on the first offline check; later checks leave it in place.
	 */
	@UiThread(delay=1000)
	protected void setOfflineMessageVisibility() {
		if (MelreVexApp_.get().isOnline()) {
			if (mIsOfflineShown) {
				ObjectAnimator.ofFloat(mOfflineLabel, "translationY", DeviceDisplay.getDeviceY()).setDuration(1500).start();
			}
			mIsOfflineShown = false;
		} else {
			mOfflineLabel.setVisibility(View.VISIBLE);
			if (!mIsOfflineShown) {
				ObjectAnimator.ofFloat(mOfflineLabel, "translationY", DeviceDisplay.getDeviceY()).setDuration(0).start();
				ObjectAnimator.ofFloat(mOfflineLabel, "translationY", 0).setDuration(1500).start();
			}
			mIsOfflineShown = true;
		}
	}
	
	/**
	 * Merges the server reply into the database. On the first run nothing is flagged new and no
	 * counts are kept. Otherwise each incoming article is flagged new and counted: a category gets
	 * its incoming count plus its stored count, and a section adds each category's incoming count
	 * and its own stored count. Example: a stored section with 2 new items and a category with 1
	 * stored and 3 incoming articles ends with the category at 4 and the section at 5, if the
	 * reply section starts at 0.
	 */
	@Background
	protected void addSectionsToDB(List<Section> sections) {
		
		try {
			boolean isFirstRun = mPrefs.isFirstRun().get();
			for (Section section : sections) {
				// A section without categories counts its own articles; one with categories counts
				// theirs in the loop below.
				if ((section.getCategories() == null || section.getCategories().size() == 0) && section.getArticles() != null) {
					if (!isFirstRun) {
						section.setNewItems(section.getArticles().size());
					}
					
					for (Article art : section.getArticles()) {
						if (!isFirstRun) {
							art.setIsNew(true);
						}
						// Every incoming article gets the current time as its last update.
						art.setLastUpdatedDate(new Date());
						MelreVexApp_.get().getOrmHelper().getArticleDao().createOrUpdate(art);
					}
				}
				
				if (section.getCategories() != null) {
					for (Category cat : section.getCategories()) {
						boolean catUpdated = false;
						
						if (cat.getArticles() != null) {
							for (Article art: cat.getArticles()) {
								if (!isFirstRun) {
									art.setIsNew(true);
								}
								art.setLastUpdatedDate(new Date());
								MelreVexApp_.get().getOrmHelper().getArticleDao().createOrUpdate(art);
							}
							
							// The category's time advances only when articles came in; otherwise
							// the stored time is kept below.
							if (cat.getArticles().size() > 0) {
								cat.setLastUpdatedDate(new Date());
								catUpdated = true;
							}
							
							if (!isFirstRun) {
								section.setNewItems(section.getNewItems() + cat.getArticles().size());
								cat.setNewItems(cat.getArticles().size());
							}
						}
						
						Category oldCategory = MelreVexApp_.get().getOrmHelper().getCategoryDao().queryForSameId(cat);
						if (oldCategory != null) {
							if (!catUpdated) {
								cat.setLastUpdatedDate(oldCategory.getLastUpdated());
							}
							if (!isFirstRun) {
								cat.setNewItems(cat.getNewItems() + oldCategory.getNewItems());
							}
							// The favorite flag is copied from the stored row before
							// createOrUpdate overwrites it with the reply.
							cat.setFavorite(oldCategory.isFavorite());
						}
						
						MelreVexApp_.get().getOrmHelper().getCategoryDao().createOrUpdate(cat);
					}
				}
					
				Section oldSection = MelreVexApp_.get().getOrmHelper().getSectionDao().queryForSameId(section);
				if (oldSection != null) {
					// Keeps the stored display order and favorite flag, which the reply would
					// otherwise replace.
					section.setOrder(oldSection.getOrder());
					if (!isFirstRun) {
						section.setNewItems(section.getNewItems() + oldSection.getNewItems());
					}
					section.setFavorite(oldSection.isFavorite());
				}
				
				MelreVexApp_.get().getOrmHelper().getSectionDao().createOrUpdate(section);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
		// The flag is cleared even after a database error, and the chain continues to the featured
		// request either way.
		mPrefs.isFirstRun().put(false);
		afterSectionsLoad();
	}
	
	@UiThread
	protected void afterSectionsLoad() {
		// Second network step; its listener stores the result through addFeaturedToDB.
		GetFeaturedRequest request = new GetFeaturedRequest();
		getSpiceManager().execute(request, mFeaturedResponseListener);
	}
	
	@Background
	protected void addFeaturedToDB(List<Article> featured) {
		try {
			// All featured flags are cleared first, so only articles in this reply end up
			// featured.
			UpdateBuilder<Article, Integer> builder = MelreVexApp_.get().getOrmHelper().getArticleDao().updateBuilder();
			builder.updateColumnValue("featured", false);
			builder.update();
			
			for (Article article : featured) {
				QueryBuilder<Article, Integer> b = MelreVexApp_.get().getOrmHelper().getArticleDao().queryBuilder();
				b.where().eq("mHref", article.getHref());
				// Only articles already stored can be featured; reply entries with an unknown href
				// are skipped. A matched row takes the reply's image.
				Article storedArticle = b.queryForFirst();
				
				if (storedArticle != null) {
					storedArticle.setFeatured(true);
					storedArticle.setImage(article.getImage());
					MelreVexApp_.get().getOrmHelper().getArticleDao().update(storedArticle);
				}
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		refreshUI();
	}
	
	@Override
	protected void onPause() {
		Type.onPause(this);
		super.onPause();
		
		unbindService(mConnection);
	}
	
	@Override
	protected void onDestroy() {
		Type.onDestroy(this);
		super.onDestroy();
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to the download service's binder class to reach the service.
			mService = ((DownloadService.AlHabibServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@Override
	public ImageFetcher getImageFetcher(Type cacheType, boolean create) {
		// Fetchers are made lazily per type. With create false the existing fetcher or null is
		// returned, and a type not listed also returns null.
		ImageFetcher result = null;
		switch (cacheType) {
		
		case THUMBNAILS_LIST:
			if (create && mImageFetcherListThumb == null) {
				mImageFetcherListThumb = Type.THUMBNAILS_LIST.getImageFetcher(this);
			}
			result = mImageFetcherListThumb;
			break;
			
		case GALLERY:
			if (create && mImageFetcherGallery == null) {
				mImageFetcherGallery = Type.GALLERY.getImageFetcher(this);
			}
			result = mImageFetcherGallery;
			break;
			
		case THUMBNAILS_GRID:
			if (create && mImageFetcherGridThumb == null) {
				mImageFetcherGridThumb = Type.THUMBNAILS_GRID.getImageFetcher(this);
			}
			
			result = mImageFetcherGridThumb;
			break;
		}
		
		return result;
	}

	@Override
	public SpiceManager getSpiceManager() {
		// Every call returns the application's shared manager, not one owned by this activity.
		return MelreVexApp_.get().getSpiceManager();
	}

	@Override
	public List<Section> getFavoriteSections() {
		return mFavoriteSections;
	}

	@Override
	public List<Article> getFeaturedArticles() {
		return mFeaturedArticles;
	}
	
	/**
	 * Method used to retrieve supplied featured entries.
	 */
	protected void populateListFeatured() {
		try {
			mFeaturedArticles.clear();
			QueryBuilder<Article, Integer> builder = MelreVexApp_.get().getOrmHelper().getArticleDao().queryBuilder();
			builder.where().eq("featured", true);
			mFeaturedArticles.addAll(builder.query());
		} catch (SQLException e) {
			Log.e("ALH", e.getMessage());
		}
	}
	
	/**
	 * Pads the list to a multiple of three with new sections, then swaps the first and third item
	 * of each row of three. Example: A B C D is padded to A B C D P P, then becomes C B A P P D.
	 * The list is changed in place and returned.
	 */
	private List<Section> rearrangeForArabic(List<Section> list) {
		if (list.size() % 3 == 1) {
			list.add(new Section());
			list.add(new Section());
		} else if (list.size() % 3 == 2) {
			list.add(new Section());
		}
		
		for (int i = 0; i < list.size(); i+= 3) {
			Section temp = list.get(i+0);
			list.set(i + 0, list.get(i + 2));
			list.set(i + 2, temp);
		}
				
		return list;
	}
	
	/**
	 * Method used to retrieve supplied favorites.
	 */
	protected void populateListFavorites() {
		try {
			mFavoriteSections.clear();
			QueryBuilder<Section, Integer> builder = MelreVexApp_.get().getOrmHelper().getSectionDao().queryBuilder();
			builder.orderBy("mOrder", true).where().eq("favorite", true);
			// The stored favorites are rearranged before use, so this list holds the padding
			// entries too.
			mFavoriteSections.addAll(rearrangeForArabic(builder.query()));
			for (Section section : mFavoriteSections) {
				// Entries whose href is null get no categories or articles.
				if (section.getHref() != null) {
					section.setCategories(MelreVexApp_.get().getOrmHelper().getCategoryDao().queryForEq("parent_section", section.getSectionId()));
					for (Category category : section.getCategories()) {
						QueryBuilder<Article, Integer> builder2 = MelreVexApp_.get().getOrmHelper().getArticleDao().queryBuilder();
						// Unlike refresh, this loads all articles of each category and section,
						// not just the newest.
						category.setArticles(builder2.where().eq("parent_category", category.getCategoryId()).query());
					}
					QueryBuilder<Article, Integer> builder3 = MelreVexApp_.get().getOrmHelper().getArticleDao().queryBuilder();
					section.setArticles(builder3.where().like("parent_section", section.getSectionId()).query());
				}
			}
		} catch (SQLException e) {
			Log.e("ALH", e.getMessage());
		}
	}
	
	protected void notifyListsUserFeatured() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment oldFragment = fm.findFragmentByTag(FRAGMENT_TAG);
		// Only the fragment currently under FRAGMENT_TAG is told, and only if it implements
		// ListsUser.
		if (oldFragment != null && oldFragment instanceof ListsUser) {
			((ListsUser) oldFragment).refreshFeatured();
		}
	}
	
	protected void notifyListsUserFavorites() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment oldFragment = fm.findFragmentByTag(FRAGMENT_TAG);
		if (oldFragment != null && oldFragment instanceof ListsUser) {
			((ListsUser) oldFragment).refreshFavorites();
		}
	}
	
	@Override
	public void sectionFavorited(Section section) {
		// Undoes the row swap first, since swapping twice restores the order. This relies on the
		// size being a multiple of three, which rearrangeForArabic keeps.
		for (int i = 0; i < getFavoriteSections().size(); i+= 3) {
			Section temp = getFavoriteSections().get(i+0);
			
			getFavoriteSections().set(i + 0, getFavoriteSections().get(i + 2));
			getFavoriteSections().set(i + 2, temp);
		}
		
		// Drops entries with a null href; i steps back after each removal so the element that slid
		// into place is checked.
		for (int i = 0; i < getFavoriteSections().size(); i++) {
			if (getFavoriteSections().get(i).getHref() == null) {
				getFavoriteSections().remove(i);
				i--;
			}
		}
		
		// Toggles membership: a section already present is removed, otherwise it is appended, and
		// the list is then padded and swapped again.
		if (getFavoriteSections().contains(section)) {
			getFavoriteSections().remove(section);
		} else {
			getFavoriteSections().add(section);
		}
		
		rearrangeForArabic(getFavoriteSections());
		
		notifyListsUserFavorites();
	}
	
	/**
	 * Opens the article with only its href; no section or category id is passed, unlike the menu's
	 * last entry.
	 */
	@Override
	public void gotoArticle(String href) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ArticleDetailsFragment_ fragment = new ArticleDetailsFragment_();
		Bundle bundle = new Bundle();
		bundle.putString("article_index", href);
		fragment.setArguments(bundle);
		ft.replace(R.id.vg_main_container, fragment, FRAGMENT_TAG);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	@Override
	public void highlightOffline() {
		// Flashes only a visible banner. The color goes from the overlay color to red and back in
		// 500 ms, repeated three more times, so four runs in all.
		if (mOfflineLabel != null && mOfflineLabel.getVisibility() == View.VISIBLE) {
			final int startColor = getResources().getColor(R.color.overlay_bg);
	        final int endColor = Color.parseColor("#ffff0000");
	        
	        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor, startColor);
	        colorAnimation.setDuration(500);
	        colorAnimation.setRepeatCount(3);
	        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

	            @Override
	            public void onAnimationUpdate(ValueAnimator animator) {
	                mOfflineLabel.setBackgroundColor((Integer)animator.getAnimatedValue());
	            }

	        });
	        colorAnimation.start();
		}
	}
	
	@Override
	public void setActionBarEnabled(boolean isEnabled) {
		// Changes all three buttons together, including the one setModeActionBar has hidden.
		mMenuButton.setEnabled(isEnabled);
		mBackButton.setEnabled(isEnabled);
		mRefreshButton.setEnabled(isEnabled);
	}
}
