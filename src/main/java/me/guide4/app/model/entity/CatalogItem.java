/*
 * Records a guide's place in catalog listings: a position plus flags for top, recent, related,
 * found and featured lists, with the referenced Guide loaded eagerly alongside the row.
 */
package me.guide4.app.model.entity;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;

@Table(name = "catalog_items")
public class CatalogItem extends AbstractGuide {

    @Column(name = "position")
    public int position;

    @Column(name = "is_top")
    public boolean isTop;

    @Column(name = "is_recent")
    public boolean isRecent;

    @Column(name = "is_related")
    public boolean isRelated;

    @Column(name = "is_found")
    public boolean isFound;

    @Column(name = "is_featured")
    public boolean isFeatured;

    @Column(eager = true, name = "guide")
    public Guide guide;

    @Override
    public Guide getGuide() {
        return guide;
    }
}
