/*
 * Creates the tables of the models in TABLES on first open. When the stored schema version
 * differs, it discards all rows of those tables and recreates them on the same connection. The
 * getters return typed ORMLite DAOs, keyed by Integer ids except for Page.
 */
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
 * Opens the app's database and hands out the DAO of each model class (ORMLite's DaoManager keeps
 * one per class). An upgrade drops every table and creates it again.
 */
public class OrmLiteHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "melrevex.db";
	/**
	 * Changing this number makes onUpgrade run on existing installs, and every stored row is lost.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * onCreate and onUpgrade both walk this array, so a model class missing here gets no table and
	 * is never dropped.
	 */
	private static final Class<?>[] TABLES = {Article.class, Section.class, Category.class, Queue.class, Page.class};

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
			// The overridden method cannot declare SQLException, so the error is rethrown
			// unchecked.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// The true flag ignores drop errors, such as a table that does not exist yet, so
				// the loop goes on to the next class.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
		onCreate(database, connectionSource);
	}

	public Dao<Article, Integer> getArticleDao() throws SQLException {
		return getDao(Article.class);
	}

	public Dao<Section, Integer> getSectionDao() throws SQLException {
		return getDao(Section.class);
	}

	public Dao<Category, Integer> getCategoryDao() throws SQLException {
		return getDao(Category.class);
	}

	public Dao<Queue, Integer> getQueueDao() throws SQLException {
		return getDao(Queue.class);
	}

	/**
	 * The only DAO keyed by String, so Page ids are text.
	 */
	public Dao<Page, String> getPageDao() throws SQLException {
		return getDao(Page.class);
	}
}
