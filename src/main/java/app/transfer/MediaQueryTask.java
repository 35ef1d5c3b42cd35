/*
 * Lists one page of the device's images or videos from MediaStore, newest modified first, and
 * posts that page with a total count to the main handler. run picks the collection from type. On
 * API 29 and later it pages with query arguments; before that it puts a LIMIT/OFFSET clause into
 * the sort order. Each row becomes a name/path/size/modified map, and all of them are wrapped in
 * one JSON object. The total comes from a separate count query unless the provider reports it. Any
 * exception is logged and posted as a NamedErrorTask that carries the type.
 */
package app.transfer;

import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import callbacks.CallbackMessage;

import app.channel.ResultCallback;

import com.jalletor.app.MainActivity;

import kotlin.io.CloseableKt;

import kotlin.collections.MapsKt;

import reporting.NamedErrorTask;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the request for one page. page is 1-based, since the offset is computed as (page - 1) *
 * pageSize.
 */
public final class MediaQueryTask implements Runnable {
    public final String type;
    public final int page;
    public final int pageSize;
    public final MainActivity activity;
    public final ResultCallback callback;

    public MediaQueryTask(String type, int page, int pageSize, MainActivity activity, ResultCallback callback) {
        this.type = type;
        this.page = page;
        this.pageSize = pageSize;
        this.activity = activity;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String type = this.type;
        MainActivity activity = this.activity;
        ResultCallback callback = this.callback;
        try {
            // Any type other than exactly "video" queries images, so "image" and "photo" both end
            // up in the image collection.
            Uri uri = type.equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] columns = {"_display_name", "_data", "_size", "date_modified"};
            int page = this.page;
            int pageSize = this.pageSize;
            // Rows to skip before this page. For example, page 3 with pageSize 20 gives offset 40,
            // so rows 41 to 60 come back.
            int offset = (page - 1) * pageSize;
            int total;
            // Videos leave out rows whose display name ends in .ts, and images use no filter. The
            // count queries reuse the same selection, so the total matches the filtered list.
            String selection = type.equals("video") ? "_display_name NOT LIKE '%.ts'" : null;
            ArrayList items = new ArrayList();
            // API 29+ pages through query arguments; older versions put LIMIT/OFFSET into the sort order
            if (Build.VERSION.SDK_INT >= 29) {
                Bundle queryArgs = new Bundle();
                queryArgs.putStringArray("android:query-arg-sort-columns", new String[]{"date_modified"});
                // Direction 1 is the ContentResolver descending value, so the most recently
                // modified items come first, the same as the DESC clause on older versions.
                queryArgs.putInt("android:query-arg-sort-direction", 1);
                queryArgs.putInt("android:query-arg-limit", pageSize);
                queryArgs.putInt("android:query-arg-offset", offset);
                if (selection != null) {
                    queryArgs.putString("android:query-arg-sql-selection", selection);
                }
                Cursor cursor = activity.getContentResolver().query(uri, columns, queryArgs, null);
                if (cursor != null) {
                    // -1 means the provider gave no total, and it triggers the count query below.
                    int totalCount = -1;
                    try {
                        BaseBundle extras = cursor.getExtras();
                        if (extras != null) {
                            totalCount = extras.getInt("android.content.extra.TOTAL_COUNT", -1);
                        }
                        int nameIdx = cursor.getColumnIndexOrThrow("_display_name");
                        int pathIdx = cursor.getColumnIndexOrThrow("_data");
                        int sizeIdx = cursor.getColumnIndexOrThrow("_size");
                        int dateIdx = cursor.getColumnIndexOrThrow("date_modified");
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(pathIdx);
                            // Rows without a file path are dropped. A page can then hold fewer
                            // items than pageSize, while total still counts those rows.
                            if (path == null) {
                                continue;
                            }
                            // Strips the 20-character primary storage prefix, so
                            // /storage/emulated/0/DCIM/a.jpg becomes DCIM/a.jpg. Paths on other
                            // volumes stay absolute.
                            if (path.startsWith("/storage/emulated/0/")) {
                                path = path.substring(20);
                            }
                            String name = cursor.getString(nameIdx);
                            if (name == null) {
                                name = "";
                            }
                            Pair pair = new Pair("name", name);
                            Pair pair2 = new Pair("path", path);
                            Pair pair3 = new Pair("size", Long.valueOf(cursor.getLong(sizeIdx)));
                            // MediaStore date_modified is in seconds, so multiplying by 1000 gives
                            // milliseconds; a stored 5 becomes 5000.
                            items.add(MapsKt.mapOf(pair, pair2, pair3, new Pair("modified", Long.valueOf(cursor.getLong(dateIdx) * 1000))));
                        }
                    } catch (Throwable e) {
                        // Closes the cursor and rethrows, so a failure while reading rows still
                        // reaches the outer catch and is reported as an error.
                        CloseableKt.closeFinally(cursor, e);
                        throw e;
                    }
                    CloseableKt.closeFinally(cursor, null);
                    // Fall back to counting rows when the provider reports no total
                    if (totalCount < 0) {
                        // Counts every matching row, not just this page, by querying only _id with
                        // the same selection. A null cursor counts as 0.
                        Cursor countCursor = activity.getContentResolver().query(uri, new String[]{"_id"}, selection, null, null);
                        totalCount = countCursor != null ? countCursor.getCount() : 0;
                        if (countCursor != null) {
                            countCursor.close();
                        }
                    }
                    total = totalCount;
                } else {
                    total = 0;
                }
            } else {
                // Before API 29, paging rides on the sort order string. For example, page 2 with
                // pageSize 50 gives date_modified DESC LIMIT 50 OFFSET 50.
                String sortOrder = "date_modified DESC LIMIT " + pageSize + " OFFSET " + offset;
                Cursor cursor2 = activity.getContentResolver().query(uri, columns, selection, null, sortOrder);
                if (cursor2 != null) {
                    try {
                        int nameIdx2 = cursor2.getColumnIndexOrThrow("_display_name");
                        int pathIdx2 = cursor2.getColumnIndexOrThrow("_data");
                        int sizeIdx2 = cursor2.getColumnIndexOrThrow("_size");
                        int dateIdx2 = cursor2.getColumnIndexOrThrow("date_modified");
                        while (cursor2.moveToNext()) {
                            String path2 = cursor2.getString(pathIdx2);
                            if (path2 == null) {
                                continue;
                            }
                            String path3 = !path2.startsWith("/storage/emulated/0/") ? path2 : path2.substring(20);
                            String name2 = cursor2.getString(nameIdx2);
                            if (name2 == null) {
                                name2 = "";
                            }
                            items.add(MapsKt.mapOf(new Pair("name", name2), new Pair("path", path3), new Pair("size", Long.valueOf(cursor2.getLong(sizeIdx2))), new Pair("modified", Long.valueOf(cursor2.getLong(dateIdx2) * 1000))));
                        }
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(cursor2, e);
                        throw e;
                    }
                    CloseableKt.closeFinally(cursor2, null);
                }
                // This branch never reads a total from cursor extras, so the count query always
                // runs here, even when the page query returned no cursor.
                Cursor countCursor2 = activity.getContentResolver().query(uri, new String[]{"_id"}, selection, null, null);
                total = countCursor2 != null ? countCursor2.getCount() : 0;
                if (countCursor2 != null) {
                    countCursor2.close();
                }
            }
            JSONObject resultObj = new JSONObject();
            resultObj.put("type", type);
            resultObj.put("total", total);
            resultObj.put("page", page);
            JSONArray jsonArray = new JSONArray();
            Iterator it = items.iterator();
            while (it.hasNext()) {
                // Each item map becomes a JSONObject with its four keys.
                jsonArray.put(new JSONObject((Map) it.next()));
            }
            resultObj.put("items", jsonArray);
            Log.d("JalleTor", "[queryMedia] type=" + type + " page=" + page + " total=" + total + " items=" + items.size());
            // Delivered on the main handler as a CallbackMessage of kind 8 that carries the result
            // object.
            activity.mainHandler.post(new CallbackMessage(8, callback, resultObj));
        } catch (Exception e2) {
            Log.e("JalleTor", "[queryMedia] error: " + e2.getMessage(), e2);
            // The requested type is posted along with the exception.
            activity.mainHandler.post(new NamedErrorTask(callback, type, e2, 3));
        }
    }
}
