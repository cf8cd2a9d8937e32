/*
 * Featured catalog list: sends the sort key "featured" and reads stored pages from the
 * featured-guides selection.
 */
package me.guide4.app.ui.fragment.guide.catalog;

import me.guide4.app.model.entity.CatalogItem;

import org.droidparts.persist.sql.stmt.AbstractSelect;

public class FeaturedGuidesListFragment extends BaseCatalogGuidesFragment {

	@Override
	public String getSorting() {
		return "featured";
	}

	@Override
	public AbstractSelect<CatalogItem> getDbData(int page) {
		return catalogManager.selectFeaturedGuides(page);
	}
}
