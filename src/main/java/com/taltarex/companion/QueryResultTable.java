package com.taltarex.companion;

import android.database.MatrixCursor;

/**
 * In-memory copy of a query result, readable after the database session is closed.
 */
public class QueryResultTable extends MatrixCursor {

	public QueryResultTable(String[] columnNames) {
		super(columnNames);
	}
}
