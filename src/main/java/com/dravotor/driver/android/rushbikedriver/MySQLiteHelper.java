/*
 * Stores jobs as JSON text in one SQLite table keyed by a string id, with a status and owner on
 * each row. Callers upsert with insertOrUpdateIfExist, fetch one job's JSON by id,
 * substring-search the JSON, list all jobs, or count an owner's rows not marked "Delivered". A
 * schema version change drops the table and recreates it, so stored jobs do not survive an
 * upgrade.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class MySQLiteHelper extends SQLiteOpenHelper {
    //Database
    public static final String DATABASE_NAME = "driver_jobdb";

    // Job list table name and columns
    public static final String JOBLIST_TABLE_NAME = "job_list";
    public static final String JOBLIST_COLUMNS_ID = "_id";
    public static final String JOBLIST_COLUMNS_JSON = "job_json";
    public static final String JOBLIST_COLUMNS_STATUS = "status";
    public static final String JOBLIST_COLUMNS_OWNER = "owner";

    public MySQLiteHelper(Context context) {
        // Schema version 1; raising it makes onUpgrade drop and recreate the table.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the primary key, so a second insert with the same id conflicts;
        // insertOrUpdateIfExist relies on that conflict.
        db.execSQL("create table "+JOBLIST_TABLE_NAME+" (_id text primary key, job_json text, status text, owner text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS "+JOBLIST_TABLE_NAME);
        onCreate(db);
    }

    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The cursor is returned open, so the caller must close it.
        return db.rawQuery( "select * from "+JOBLIST_TABLE_NAME+" where _id="+id, null );
    }

    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(db, JOBLIST_TABLE_NAME);
    }

    public long insertOrUpdateIfExist(String _id, String jobJson, String status, String owner){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(JOBLIST_COLUMNS_ID, _id);
        contentValues.put(JOBLIST_COLUMNS_JSON, jobJson);
        contentValues.put(JOBLIST_COLUMNS_STATUS, status);
        contentValues.put(JOBLIST_COLUMNS_OWNER, owner);

        // With CONFLICT_IGNORE an existing id makes the insert return -1 instead of throwing.
        // Example: the first call for "J1" returns the new row id; a second call for "J1" gets -1,
        // then the update returns 1 rows changed.
        long ret = db.insertWithOnConflict(JOBLIST_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (ret < 0) {
            ret = db.update(JOBLIST_TABLE_NAME, contentValues, JOBLIST_COLUMNS_ID+" = ? ", new String[] { _id } );
        }

        return ret;
    }

    public Integer deleteJobById(String _id){
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows deleted, 0 when no job has that id.
        return db.delete(JOBLIST_TABLE_NAME, JOBLIST_COLUMNS_ID+" = ? ", new String[] { _id });
    }

    /**
     * Empties the store by dropping the table and recreating it with the same schema.
     */
    public void dropTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS "+JOBLIST_TABLE_NAME);
        onCreate(db);
    }

    public String getJobById(String _id){
        // Stays "" when no row has that id.
        String job = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.query(JOBLIST_TABLE_NAME, new String[] { JOBLIST_COLUMNS_ID, JOBLIST_COLUMNS_JSON }, JOBLIST_COLUMNS_ID+" = ?", new String[] { _id }, null, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            job = cur.getString(cur.getColumnIndex(JOBLIST_COLUMNS_JSON));
        }
        cur.close();

        return job;
    }

    public int getUndoneJob(String owner){
        int result = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        // Rows with a NULL status are not counted, because SQL != on NULL is never true. Example:
        // an owner with rows Delivered, Picked and Pending gives 2.
        Cursor cur = db.query(JOBLIST_TABLE_NAME, new String[] { JOBLIST_COLUMNS_STATUS, JOBLIST_COLUMNS_OWNER },
                JOBLIST_COLUMNS_STATUS+" != ? AND "+JOBLIST_COLUMNS_OWNER+" = ?", new String[] { "Delivered", owner }, null, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                result += 1;
                cur.moveToNext();
            }
        }
        cur.close();

        return result;
    }

    public ArrayList<String> search(String keyword){
        ArrayList<String> result = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The keyword is bound as a parameter and wrapped in %, so it matches anywhere in the
        // JSON; any % or _ in it acts as a wildcard.
        Cursor cur = db.query(JOBLIST_TABLE_NAME, new String[] { JOBLIST_COLUMNS_ID, JOBLIST_COLUMNS_JSON }, JOBLIST_COLUMNS_JSON+" LIKE '%' || ? || '%'", new String[] { keyword }, null, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            result.clear();
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                result.add(cur.getString(cur.getColumnIndex(JOBLIST_COLUMNS_JSON)));
                cur.moveToNext();
            }
        }
        cur.close();

        return result;
    }

    public ArrayList<String> getAllJob() {
        ArrayList<String> array_list = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        // With no ORDER BY, the order of the returned JSON strings is whatever SQLite yields.
        Cursor cur = db.rawQuery( "select * from "+JOBLIST_TABLE_NAME, null );

        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                array_list.add(cur.getString(cur.getColumnIndex(JOBLIST_COLUMNS_JSON)));
                cur.moveToNext();
            }
        }
        cur.close();

        return array_list;
    }
}
