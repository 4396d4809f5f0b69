/*
 * Builds the WHERE clause, its bound arguments, the column list and the ordering for an SQLite
 * query, so that a subclass can pass them straight to SQLiteDatabase calls. Each where method
 * appends one condition joined with AND and pushes its values in the same order as the
 * placeholders it writes. The getters return null for empty parts, which the database methods read
 * as "no filter" or "all columns". A static helper also converts the current cursor row into a
 * JSONObject.
 */
package com.renverio.app.musicplayer.database.repeat;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryBuilder {
    /**
     * Grows as AND-joined conditions; selectionArgs holds one value per '?', in the order the
     * placeholders appear here.
     */
    private StringBuilder selection = new StringBuilder();
    private List<String> selectionArgs = new ArrayList<>();
    private List<String> columns = new ArrayList<>();
    private String orderBy;

    /**
     * Maps each column by its runtime SQLite type. A SQL NULL becomes the string "NULL" and a blob
     * becomes the string "blob", so the JSON cannot tell a null column from a text column holding
     * "NULL".
     */
    public static JSONObject rowToJson(@NonNull Cursor cursor) throws JSONException {
        JSONObject result = new JSONObject();
        int columnCount = cursor.getColumnCount();
        for(int i = 0; i < columnCount; i++) {
            int type = cursor.getType(i);
            String columnName = cursor.getColumnName(i);
            switch(type) {
                case Cursor.FIELD_TYPE_NULL:
                    result.put(columnName, "NULL");
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    result.put(columnName, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    result.put(columnName, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    result.put(columnName, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    result.put(columnName, "blob");
                    break;
            }
        }
        return result;
    }



    /**
     * For example, whereEquals("albumId", "7") on an empty builder gives "albumId=?" with args
     * ["7"], and a second call prefixes " AND ".
     */
    protected void whereEquals(String key, String value) {
        if(selection.length() != 0)
            selection.append(" AND ");

        selection.append(key).append("=?");
        selectionArgs.add(value);
    }

    /**
     * Inclusive range written as two bounds; the args go in as until then from to match "<= ?"
     * then ">= ?". For example, whereBetween("SortOrder", 10, 20) adds "SortOrder <= ? AND
     * SortOrder >= ?" with args ["20", "10"].
     */
    protected void whereBetween(String key, long from, long until) {
        if(selection.length() != 0)
            selection.append(" AND ");

        selection.append(key).append(" <= ?");
        selection.append(" AND ");
        selection.append(key).append(" >= ?");
        selectionArgs.add(Long.toString(until));
        selectionArgs.add(Long.toString(from));
    }

    /**
     * Null tells SQLiteDatabase.query to return every column.
     */
    protected String[] getColumns() {
        if(columns.size() == 0)
            return null;
        return columns.toArray(new String[0]);
    }

    /**
     * Null when no condition has been added, which SQLiteDatabase treats as matching all rows.
     */
    @Nullable
    public String getSelection() {
        String result = selection.toString();
        if(result.length() == 0)
            return null;
        return result;
    }

    @Nullable
    public String[] getSelectionArgs() {
        if(selectionArgs.size() == 0)
            return null;

        return selectionArgs.toArray(new String[0]);
    }

    protected String getOrderBy() {
        return orderBy;
    }

    /**
     * Replaces the selection text and clears the args and the ordering, so the next where call
     * starts a fresh clause without a leading AND.
     */
    public void reset() {
        this.selection = new StringBuilder();
        this.selectionArgs.clear();
        this.orderBy = null;
    }
}
