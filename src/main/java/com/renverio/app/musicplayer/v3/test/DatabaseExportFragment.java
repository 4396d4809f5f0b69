/*
 * A debug screen that lists the database tables in a spinner, shows the selected table's rows as
 * text lines, and exports data as JSON to a document the user creates. Export takes two steps: the
 * save button asks the hosting activity to start a create-document request with code 43, and when
 * the activity gets a successful result it calls exportDatabase with the returned URI. The written
 * JSON is an array whose first object holds the rows of the track query, labelled "songs",
 * followed by one object for each table in sqlite_master. listState owns the items the
 * RecyclerView adapter displays.
 */
package com.renverio.app.musicplayer.v3.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.database.repeat.FixedNameSource;
import com.renverio.app.musicplayer.database.repeat.QueryBuilder;
import com.renverio.app.musicplayer.events.MediaQuery;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.RootItem;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.images.SpinnerHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseExportFragment extends Fragment {

    /**
     * The adapter is given listState.getItems() and linked through listState.attach, so rows are
     * changed through listState and shown once it notifies.
     */
    protected ItemManager<TextItem> listState = new ItemManager<>();
    protected ItemListAdapter adapter;
    private RecyclerView recyclerView;
    private List<String> tableNames;

    // The result comes back to TestActivity.onActivityResult with request code 43.
    private static void launchCreateDocument(Activity activity, String mineType, String suggestedName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, which
        // exportDatabase needs when it opens the URI for writing.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mineType);
        intent.putExtra(Intent.EXTRA_TITLE, suggestedName);
        activity.startActivityForResult(intent, 43);
    }

    /**
     * Returns {"table_name": name, "array": [rows]}; each row read by FixedNameSource.queryRows
     * inside a DbTransactions read is converted by QueryBuilder.rowToJson. A row whose conversion
     * throws is printed and left out, so the array can hold fewer entries than the table.
     */
    private JSONObject exportTable(String tableName) throws JSONException {
        JSONObject exportTable = new JSONObject();
        exportTable.put("table_name", tableName);
        final JSONArray array = new JSONArray();
        DbTransactions.readWith(getContext(), database -> new FixedNameSource(tableName).queryRows(database, cursor -> {
            try {
                array.put(QueryBuilder.rowToJson(cursor));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }));
        exportTable.put("array", array);
        return exportTable;
    }

    /**
     * Same output shape as exportTable, but the rows come from the inherited track query and the
     * name is fixed to "songs" whatever tables exist.
     */
    private JSONObject exportSongsTable() throws JSONException {
        JSONObject exportTable = new JSONObject();
        exportTable.put("table_name", "songs");
        final JSONArray array = new JSONArray();
        new TableQueryHelper().forEachTrack(getContext(), cursor -> {
            try {
                array.put(QueryBuilder.rowToJson(cursor));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        exportTable.put("array", array);
        return exportTable;
    }

    private void onSaveClicked(View view) {
        requestExport(getActivity());
    }

    /**
     * The query filters only on type, so every table entry in sqlite_master is returned, including
     * bookkeeping tables if any exist. An empty schema makes moveToFirst fail and yields an empty
     * list.
     */
    private List<String> loadTableNames() {
        final List<String> tableNames = new ArrayList<>();

        DbTransactions.readWith(getContext(), database -> {
            String TABLES_QUERY = "SELECT name FROM sqlite_master WHERE type='table'";
            Cursor cursor = database.rawQuery(TABLES_QUERY, null);
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    tableNames.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        });
        return tableNames;
    }

    private void addTableRows(String tableName, RootItem rootItem, SQLiteDatabase database) {
        for(String row: new FixedNameSource(tableName).toRowStrings(database)) {
            rootItem.addItem(new TextItem(listState, row));
        }
    }

    /**
     * Notifications stay off while the rows are added and are turned back on with a single
     * notifyDataChanged, so the list refreshes once for the whole table rather than once per row.
     */
    private void onTableSelected(String tableName) {
        listState.getRootItem().removeAllChildren();
        listState.disableNotify();
        final RootItem rootItem = listState.getRootItem();
        DbTransactions.readWith(getContext(), database -> addTableRows(tableName, rootItem, database));
        listState.enableNotify();
        listState.notifyDataChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            String ARG_PARAM1 = getArguments().getString("param1");
            String ARG_PARAM2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_test, container, false);
        rootView.findViewById(R.id.saveBtn)
                .setOnClickListener(view -> {
                    onSaveClicked(view);
                });

        recyclerView = rootView.findViewById(R.id.list);
        adapter = new ItemListAdapter(listState.getItems());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        listState.attach(recyclerView, adapter);

        // The same list is passed to the spinner and kept in the field, so the spinner position
        // indexes it directly in onItemSelected.
        tableNames = loadTableNames();
        Spinner spinner = rootView.findViewById(R.id.spinner2);
        SpinnerHelper.setupSpinner(getContext(), spinner, tableNames, 0, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Each selection replaces the list contents with the rows of the chosen table.
                DatabaseExportFragment.this.onTableSelected(DatabaseExportFragment.this.tableNames.get(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        return rootView;
    }

    /**
     * Opens the document for writing, builds the whole JSON array in memory, and writes it in one
     * call. Table names are read again from the database here. The nested finally closes the
     * descriptor even if closing the stream throws.
     */
    public void exportDatabase(Activity activity, Uri uri) throws IOException, JSONException {
        ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "w");
        FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
        try {
            List<String> tableNames = loadTableNames();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(exportSongsTable());
            for(String tableName: tableNames) {
                jsonArray.put(exportTable(tableName));
            }

            // toString(3) indents each nesting level by three spaces; getBytes uses the platform
            // default charset, which is UTF-8 on Android.
            fileOutputStream.write(jsonArray.toString(3).getBytes());
        } finally {
            // Let the document provider know you're done by closing the stream.
            try {
                fileOutputStream.close();
            } finally {
                pfd.close();
            }
        }
    }

    /**
     * Only launches the document picker and always returns true; the file is written later, when
     * TestActivity.onActivityResult receives the URI.
     */
    public boolean requestExport(Activity activity) {
        launchCreateDocument(activity, "text/plain", "db_data.txt");
        return true;
    }

    /**
     * Used only to run the track query in exportSongsTable; its forEachTrack passes straight
     * through to MediaQuery.TrackQuery.
     */
    private static class TableQueryHelper extends MediaQuery.TrackQuery {

        @Override
        public void forEachTrack(Context context, DbTransactions.CursorReader cursorReader) {
            super.forEachTrack(context, cursorReader);
        }
    }
}
