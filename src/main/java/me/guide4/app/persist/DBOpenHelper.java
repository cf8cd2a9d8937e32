/*
 * Opens the SQLite file guides.sqlite at schema version 2 through the droidparts base helper,
 * creating a table for each of the seven entity classes on first creation and, when moving from
 * version 1 to 2, adding the CatalogItem columns the old table lacks.
 */
package me.guide4.app.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import me.guide4.app.model.entity.CatalogItem;
import me.guide4.app.model.entity.Comment;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.PaymentTransaction;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.model.entity.PurchaseTransaction;
import me.guide4.app.model.entity.PurchasedGuide;

import org.droidparts.persist.sql.AbstractDBOpenHelper;

public class DBOpenHelper extends AbstractDBOpenHelper {

	public DBOpenHelper(Context ctx) {
		super(ctx, "guides.sqlite", 2);
	}

	@Override
	protected void onCreateTables(SQLiteDatabase db) {
		createTables(db, Guide.class, CatalogItem.class, Comment.class, PurchasedGuide.class, Poi.class, PaymentTransaction.class, PurchaseTransaction.class);
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact step from 1 to 2 is handled; any other version pair leaves the schema
        // unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            addMissingColumns(db, CatalogItem.class);
        }
    }
}
