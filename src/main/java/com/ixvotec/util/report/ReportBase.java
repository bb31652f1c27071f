/*
 * Builds one report row as named JSON fields under a table name, read back as a JSON string.
 */
package com.ixvotec.util.report;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a report table: its fields are kept as one JSON object.
 */
public class ReportBase {

    private final String tableName;
    private final JSONObject data = new JSONObject();

    public ReportBase(String tableName) {
        this.tableName = tableName;
    }

    /**
     * A later put with the same key replaces the earlier value; JSONException, such as for a NaN
     * number, is rethrown unchecked so subclasses need no try.
     */
    protected void put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Serialises the fields as they are now, so a later put changes the next result.
     */
    public String getReportData() {
        return data.toString();
    }
}
