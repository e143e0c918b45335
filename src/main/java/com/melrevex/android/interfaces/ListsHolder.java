/*
 * Host callbacks that supply favorite sections and featured articles, open an article by href, and
 * record a favorited section.
 */
package com.melrevex.android.interfaces;

import com.melrevex.android.model.Article;
import com.melrevex.android.model.Section;

import java.util.List;

public interface ListsHolder {

	public List<Section> getFavoriteSections();

	public List<Article> getFeaturedArticles();

	public void gotoArticle(String articleHref);

	public void sectionFavorited(Section section);
}
