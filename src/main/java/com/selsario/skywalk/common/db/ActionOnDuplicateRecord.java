/*
 * Lists three ways to handle a duplicate record: skip, insert or update.
 */
package com.selsario.skywalk.common.db;

public enum ActionOnDuplicateRecord {

	SKIP_ON_DUPLICATE, INSERT_ON_DUPLICATE, UPDATE_ON_DUPLICATE
}
