/*
 * Common base for stored guide-related rows, each of which resolves to a Guide through getGuide.
 * State lists purchase, sample, draft and journal states for downloading or uploading.
 */
package me.guide4.app.model.entity;

import org.droidparts.model.Entity;

public abstract class AbstractGuide extends Entity {

    public enum State {
        PURCHASE_NOT_DOWNLOADED,
        PURCHASE_IS_DOWNLOADING,
        PURCHASE_IS_DOWNLOADED,
        SAMPLE_IS_DOWNLOADED,
        PURCHASE_IS_UPDATED_AVAILABLE,
        DRAFT_NOT_DOWNLOADED,
        DRAFT_IS_DOWNLOADING,
        DRAFT_IS_DOWNLOADED,
        JOURNAL_NOT_UPLOADED,
        JOURNAL_IS_UPLOADING,
        JOURNAL_IS_UPLOADED,
        NOT_PURCHASED,
        PURCHASE_PENDING
    }

    /**
     * Guide returns itself, while CatalogItem and PurchasedGuide return their guide column.
     */
    public abstract Guide getGuide();
}
