/*
 * Runs the selection built by QueryBuilder against one table that a subclass names in
 * getTableName. queryRows executes the query and hands each row to a DbTransactions.CursorReader,
 * and then it closes the cursor. toRowStrings reuses queryRows to turn every row into a typed text
 * description. deleteMatching deletes the rows that match the same selection.
 */
package com.renverio.app.musicplayer.database.repeat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.renverio.app.musicplayer.track.db.DbTransactions;

import java.util.ArrayList;
import java.util.List;

public abstract class TableQuery extends QueryBuilder {
    private String groupBy;

    /**
     * Writes each column as a type tag, the name and the value in parentheses, with columns
     * separated by " , " and a newline. For example, a row (_id 3, title "x") gives " INT _id(3) ,
     * \n STRING title(x)". A NULL column shows only its name, and a blob is shown through the byte
     * array's toString.
     */
    private String describeRow(@NonNull Cursor cursor) {
        StringBuilder result = new StringBuilder();
        int columnCount = cursor.getColumnCount();
        for(int i = 0; i < columnCount; i++) {
            if(i != 0)
                result.append(" , \n");

            int type = cursor.getType(i);
            String columnName = cursor.getColumnName(i);
            switch(type) {
                case Cursor.FIELD_TYPE_NULL:
                    result.append(" NULL ")
                            .append(columnName);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    result.append(" INT ")
                            .append(columnName).append("(")
                            .append(cursor.getLong(i)).append(")");
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    result.append(" FLOAT ")
                            .append(columnName).append("(")
                            .append(cursor.getDouble(i)).append(")");
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    result.append(" STRING ")
                            .append(columnName).append("(")
                            .append(cursor.getString(i)).append(")");
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    result.append(" BLOB ")
                            .append(columnName).append("(")
                            .append(cursor.getBlob(i).toString()).append(")");
                    break;
            }
        }
        return result.toString();
    }

    private void addRowDescription(List<String> result, @NonNull Cursor cursor) {
        String description = describeRow(cursor);
        result.add(description);
    }

    protected abstract String getTableName();

    /**
     * Produces one description string per returned row, in the order the query yields them.
     */
    public List<String> toRowStrings(@NonNull SQLiteDatabase database) {
        List<String> result = new ArrayList<>();
        queryRows(database, (Cursor cursor) -> {
            addRowDescription(result, cursor);
        });
        return result;
    }


    public void queryRows(@NonNull SQLiteDatabase database, DbTransactions.CursorReader cursorReader) {
        // Passes null for HAVING; every other part comes from the builder, and a null part adds no
        // clause.
        Cursor cursor = database.query(
                getTableName(),
                getColumns(),
                getSelection(),
                getSelectionArgs(),
                getGroupBy(),
                null,
                getOrderBy());

        // The reader is called once for each row while the cursor sits on that row, and the cursor
        // is closed after the last row.
        while(cursor.moveToNext()) {
            cursorReader.read(cursor);
        }

        cursor.close();
    }


    public void deleteMatching(@NonNull SQLiteDatabase database) {
        // When no condition has been added, getSelection returns null, and SQLiteDatabase.delete
        // then removes every row in the table.
        database.delete(
                getTableName(),
                getSelection(),
                getSelectionArgs());
    }

    protected String getGroupBy() {
        return groupBy;
    }
}
