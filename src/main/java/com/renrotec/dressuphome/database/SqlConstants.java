/*
 * Table and column names for the items table, held as shared string constants for code that builds
 * queries.
 */
package com.renrotec.dressuphome.database;

public interface SqlConstants {

	String TABLE_ITEMS = "items";

	String COLUMN_ITEM_ID = "itemId";

	String COLUMN_CATEGORY_ID = "categoryId";

	String COLUMN_NAME = "name";

	String COLUMN_IS_FREE = "isFree";

	String COLUMN_IS_PURCHASED = "isPurchased";

	String COLUMN_NOT_SUBMITTED = "notSubmittedOnTheServer";
	
	String COLUMN_MARK_AS_PURCHASED = "notMarkedAsPurchasedOnTheServer";

}
