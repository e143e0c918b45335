package com.melrevex.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrevex.android.model.Article;
import com.melrevex.android.model.Category;
import com.melrevex.android.model.Page;
import com.melrevex.android.model.Queue;
import com.melrevex.android.model.Section;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the app's database and hands out one DAO per model class. An upgrade drops every table and
 * creates it again.
 */
public class OrmLiteHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "melrevex.db";
	private static final int DATABASE_VERSION = 1;

	private static final Class<?>[] TABLES = {Article.class, Section.class, Category.class, Queue.class, Page.class};

	private Dao<Article, Integer> mArticleDao;
	private Dao<Section, Integer> mSectionDao;
	private Dao<Category, Integer> mCategoryDao;
	private Dao<Queue, Integer> mQueueDao;
	private Dao<Page, String> mPageDao;

	public OrmLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
		onCreate(database, connectionSource);
	}

	public Dao<Article, Integer> getArticleDao() throws SQLException {
		if (mArticleDao == null) {
			mArticleDao = getDao(Article.class);
		}
		return mArticleDao;
	}

	public Dao<Section, Integer> getSectionDao() throws SQLException {
		if (mSectionDao == null) {
			mSectionDao = getDao(Section.class);
		}
		return mSectionDao;
	}

	public Dao<Category, Integer> getCategoryDao() throws SQLException {
		if (mCategoryDao == null) {
			mCategoryDao = getDao(Category.class);
		}
		return mCategoryDao;
	}

	public Dao<Queue, Integer> getQueueDao() throws SQLException {
		if (mQueueDao == null) {
			mQueueDao = getDao(Queue.class);
		}
		return mQueueDao;
	}

	public Dao<Page, String> getPageDao() throws SQLException {
		if (mPageDao == null) {
			mPageDao = getDao(Page.class);
		}
		return mPageDao;
	}
}
