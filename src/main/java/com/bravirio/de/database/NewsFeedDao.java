/*
 * Keeps news items in table_newsfeed. Saved items are marked is_displayed=1, and loading returns
 * only those rows, newest received first. Updating a stored item rewrites all its fields and sets
 * is_displayed to 0, which removes it from later loads. Each method holds the lock from
 * DbLock.getInstance() and opens and closes its own connection.
 */
package com.bravirio.de.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravirio.de.database.helper.AppDatabaseHelper;
import com.bravirio.de.database.helper.DbLock;
import com.bravirio.de.json.entities.GetNewsItemsEntry;
import com.bravirio.de.model.Newsfeed;
import com.bravirio.de.utils.AppUtils;

import java.util.ArrayList;

public class NewsFeedDao {
    /**
     * Shared monitor, the object from DbLock.getInstance() as used by the other DAOs, that keeps
     * database access one thread at a time.
     */
    private static DbLock dbHelper = DbLock.getInstance();

    /**
     * Returns only displayed items, ordered by receive_date with the newest first. If the query
     * fails partway through, the items read so far are returned.
     */
    public static ArrayList<Newsfeed> loadNewsItems(Context context) {
        ArrayList<Newsfeed> newsItems = new ArrayList<>();

        synchronized (dbHelper) {
            SQLiteDatabase sqLiteDatabase = new AppDatabaseHelper(context,
                    "bravirio_db",
                    6
            ).getWritableDatabase();
            Cursor query = null;

            try {
                if (sqLiteDatabase != null) {
                    query = sqLiteDatabase.rawQuery(
                            "SELECT * FROM table_newsfeed WHERE is_displayed=1 ORDER BY receive_date DESC"
                            ,
                            null
                    );
                    if (query != null && query.moveToFirst()) {
                        do {
                            Newsfeed newsFeedItem = new Newsfeed();
                            // Reading starts at column 1; column 0 is not mapped, and column 5 is
                            // read but its value is dropped.
                            newsFeedItem.itemId = query.getInt(1);
                            newsFeedItem.date = query.getLong(2);
                            newsFeedItem.receiveDate = query.getLong(3);
                            newsFeedItem.expiresIn = query.getInt(4);
                            query.getInt(5);
                            newsFeedItem.subject = query.getString(6);
                            newsFeedItem.body = query.getString(7);
                            newsFeedItem.mediaImage = query.getString(8);
                            newsFeedItem.mediaText = query.getString(9);
                            newsFeedItem.mediaVideo = query.getString(10);
                            newsFeedItem.actionType = query.getString(11);
                            newsFeedItem.actionText = query.getString(12);
                            newsFeedItem.gaPn = query.getString(13);
                            newsFeedItem.gaEc = query.getString(14);
                            newsFeedItem.gaEa = query.getString(15);
                            newsFeedItem.gaEl = query.getString(16);
                            newsFeedItem.gaEv = query.getLong(17);
                            newsItems.add(newsFeedItem);
                        } while (query.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (sqLiteDatabase != null) sqLiteDatabase.close();
                if (query != null) query.close();
            }

        }
        return newsItems;
    }

    /**
     * Inserts the entries in one transaction and returns how many rows went in. A null or empty
     * list returns 0 at once.
     */
    public static int saveNewsItems(ArrayList<GetNewsItemsEntry> newsItems, Context context) {
        ArrayList<ContentValues> cvs = new ArrayList<>();
        // When isNotEmptyList rejects the list, nothing is written and 0 is returned without opening the
        // database.
        if (com.bravirio.de.utils.Helpers.isNotEmptyList(newsItems)) {
            for (GetNewsItemsEntry newsItem : newsItems) {
                ContentValues cv = new ContentValues();
                cv.put("item_id", newsItem.getId());
                if (newsItem.getDate() != null) {
                    // The date column is left out when the entry has no date, so it gets the
                    // table's default.
                    cv.put("date", AppUtils.parseIsoToMillis(newsItem.getDate()));
                }
                cv.put("expires_in", newsItem.getExpiresIn());
                // The receive time is stored in seconds: 1234567890 ms becomes 1234567.
                cv.put("receive_date", System.currentTimeMillis() / 1000);
                // A new item is visible at once to loadNewsItems.
                cv.put("is_displayed", 1);
                cv.put("subject", newsItem.getSubject());
                cv.put("body", newsItem.getBody());
                cv.put("action_type", newsItem.getAction());
                cv.put("action_text", newsItem.getActionText());
                cv.put("media_image", newsItem.getImageUrl());
                cv.put("media_text", newsItem.getImageText());
                cv.put("media_video", newsItem.getVideoUrl());
                cvs.add(cv);
            }
        } else {
            return 0;
        }
        int result = 0;
        synchronized (dbHelper) {
            SQLiteDatabase sqLiteDatabase = new AppDatabaseHelper(context,
                    "bravirio_db",
                    6
            ).getWritableDatabase();

            try {
                if (sqLiteDatabase != null) {
                    result = 0;
                    sqLiteDatabase.beginTransaction();
                    for (ContentValues cv : cvs) {
                        // The count goes up before each insert and back down when it fails, and
                        // failed rows do not stop the commit of the rest.
                        result++;
                        try {
                            if (sqLiteDatabase.insertOrThrow("table_newsfeed", null, cv) == -1) {
                                result--;
                            }
                        } catch (Exception e) {
                            result--;
                        }
                    }
                    sqLiteDatabase.setTransactionSuccessful();
                }

            } catch (Exception se) {
                se.printStackTrace();
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                }
            }
        }
        return result;
    }

    /**
     * Update the values of a news item, if it exists
     */
    public static int updateNewsItem(Newsfeed newsItem, Context context) {
        int result = 0;

        ContentValues cv = new ContentValues();
        cv.put("item_id", newsItem.itemId);
        cv.put("date", newsItem.date);
        cv.put("receive_date", newsItem.receiveDate);
        cv.put("expires_in", newsItem.expiresIn);
        // Setting is_displayed to 0 hides the item from loadNewsItems.
        cv.put("is_displayed", 0);
        cv.put("subject", newsItem.subject);
        cv.put("body", newsItem.body);
        cv.put("media_image", newsItem.mediaImage);
        cv.put("media_text", newsItem.mediaText);
        cv.put("media_video", newsItem.mediaVideo);
        cv.put("action_type", newsItem.actionType);
        cv.put("action_text", newsItem.actionText);
        cv.put("ga_pn", newsItem.gaPn);
        cv.put("ga_ec", newsItem.gaEc);
        cv.put("ga_ea", newsItem.gaEa);
        cv.put("ga_el", newsItem.gaEl);
        cv.put("ga_ev", newsItem.gaEv);

        synchronized (dbHelper) {
            SQLiteDatabase sqLiteDatabase = new AppDatabaseHelper(context,
                    "bravirio_db",
                    6
            ).getWritableDatabase();

            try {
                if (sqLiteDatabase != null) {
                    // The item id is joined into the where clause, and the update runs without an
                    // explicit transaction.
                    result = sqLiteDatabase.update("table_newsfeed", cv, "item_id=" + cv.get("item_id"), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (sqLiteDatabase != null) sqLiteDatabase.close();
            }
        }
        return result;
    }
}
