/*
 * Remembers the cursor column index for each column name, so later queries skip the lookup.
 * Indexes come from the first cursor that asks, and a missing column is stored as -1.
 */
package com.ixlaza.sisyphus_service;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

final class ColumnIndexCache {
    private Map<String, Integer> mMap = new HashMap<>();

    public int getColumnIndex(Cursor cursor, String column) {
        if (!mMap.containsKey(column)) {
            mMap.put(column, cursor.getColumnIndex(column));
        }
        return mMap.get(column);
    }

    public void clear() {
        mMap.clear();
    }
}
