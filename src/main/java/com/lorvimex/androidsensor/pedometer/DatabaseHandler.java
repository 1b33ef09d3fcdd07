/*
 * Stores step logs in one SQLite table through SQLiteOpenHelper, which creates the schema on first
 * open and recreates it on a version change. Each row holds a text date key, a step count and a
 * day's step count. Callers look rows up by id or by date key, list or count them, update or
 * delete them by id, or wipe the table. Every method gets its own database handle, so no state is
 * kept between calls beyond the helper.
 */
package com.lorvimex.androidsensor.pedometer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The version passed to the super constructor is 1; raising it makes the helper call onUpgrade on
 * next open, which drops and recreates the table and so discards every stored log.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "aupSteplogs";

    // Steplog table name
    private static final String TABLE_STEP_LOGS = "steplogs";

    // Steplog Table Columns names
    private static final String KEY_ID = "id";
    /**
     * Holds free text used as a lookup key, not a parsed date; PedometerController stores keys
     * such as the step-log prefix followed by midnight milliseconds.
     */
    private static final String KEY_DATE = "date";
    private static final String KEY_STEP_COUNT = "step_count";
    private static final String KEY_STEP_COUNT_TODAY = "step_count_today";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it on insert; no column is unique, so
        // several rows may share one date.
        String CREATE_TABLE_STEPLOGS = "CREATE TABLE " + TABLE_STEP_LOGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DATE + " TEXT,"
                + KEY_STEP_COUNT + " INTEGER,"
                + KEY_STEP_COUNT_TODAY + " INTEGER)";
        db.execSQL(CREATE_TABLE_STEPLOGS);
    }
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STEP_LOGS);

        // Create tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new steplog
    void addSteplog(StepLog steplog) {
        // No id is put in the values, so the row gets the next rowid; the insert result is not
        // passed back to the caller.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DATE, steplog.getDate()); // steplog date
        values.put(KEY_STEP_COUNT, steplog.getStepCount()); // steplog step_count
        values.put(KEY_STEP_COUNT_TODAY, steplog.getStepCountToday()); // steplog step_count_today

        // Inserting Row
        db.insert(TABLE_STEP_LOGS, null, values);
        db.close(); // Closing database connection
    }

    // Getting single steplog
    StepLog getSteplog(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Selects the four columns in schema order, so indexes 0 to 3 below map to id, date,
        // step_count and step_count_today.
        Cursor cursor = db.query(TABLE_STEP_LOGS, new String[] { KEY_ID,
                        KEY_DATE, KEY_STEP_COUNT, KEY_STEP_COUNT_TODAY }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        // A missing id leaves the cursor empty and yields null rather than an exception; the id is
        // read as text and parsed back to int.
        StepLog steplog = (cursor != null && cursor.getCount() != 0) ? new StepLog(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getInt(2),
                cursor.getInt(3)) : null;
        // return steplog
        cursor.close();
        return steplog;
    }

    // Getting single steplog by DATE
    StepLog getSteplogByDate(String date) {

        SQLiteDatabase db = this.getReadableDatabase();

        // If several rows share the date, the first row the cursor returns is used; with no ORDER
        // BY that order is not defined.
        Cursor cursor = db.query(TABLE_STEP_LOGS, new String[] { KEY_ID,
                        KEY_DATE, KEY_STEP_COUNT, KEY_STEP_COUNT_TODAY  }, KEY_DATE + "=?",
                new String[] { String.valueOf(date) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        StepLog steplog = (cursor != null && cursor.getCount() != 0) ? new StepLog(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getInt(2),
                cursor.getInt(3)) : null;
        cursor.close();
        // return steplog
        return steplog;
    }

    // Getting All steplogs
    public List getAllSteplog() {
        // Returns an empty list for an empty table; each row is copied into a new StepLog through
        // its setters.
        List steplogList = new ArrayList();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_STEP_LOGS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                StepLog steplog = new StepLog();
                steplog.setID(Integer.parseInt(cursor.getString(0)));
                steplog.setDate(cursor.getString(1));
                steplog.setStepCount(cursor.getInt(2));
                steplog.setStepCountToday(cursor.getInt(3));

                // Adding steplog to list
                steplogList.add(steplog);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return steplog list
        return steplogList;
    }

    // Updating single steplog
    public int updateSteplog(StepLog steplog) {
        // Overwrites the date and both counts of the row whose id matches the StepLog's id;
        // returns the number of rows changed, 0 if that id is absent.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DATE, steplog.getDate());
        values.put(KEY_STEP_COUNT, steplog.getStepCount());
        values.put(KEY_STEP_COUNT_TODAY, steplog.getStepCountToday());

        // updating row
        return db.update(TABLE_STEP_LOGS, values, KEY_ID + " = ?",
                new String[] { String.valueOf(steplog.getID()) });
    }

    // Deleting single steplog
    public void deleteStepLog(StepLog steplog) {
        // Only the id of the given StepLog is used to pick the row.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_STEP_LOGS, KEY_ID + " = ?",
                new String[] { String.valueOf(steplog.getID()) });
        db.close();
    }


    // Getting steplogs Count
    public int getSteplogsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_STEP_LOGS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }

    public void clearTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes all rows but keeps the table, so later inserts need no onCreate.
        String clearDBQuery = "DELETE FROM "+ TABLE_STEP_LOGS;
        db.execSQL(clearDBQuery);
    }
}
