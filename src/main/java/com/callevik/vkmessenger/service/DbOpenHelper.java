/*
 * Creates and upgrades the local SQLite database "vkdata", which holds messages, users, dialogs
 * and local contacts as JSON text. Each table's primary key includes account, so the same ids can
 * be stored once per account.
 */
package com.callevik.vkmessenger.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "vkdata";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database instead of
	 * onCreate.
	 */
	private static final int DB_VERSION = 2;
	
	String[] createStatements = {
			"create table messages (mid integer, account integer, uid integer, chat_id integer, m_json text, primary key (mid, account));",
			"create table users (uid integer, is_friend integer, hints integer, account integer, u_json text, primary key (uid, account));",
			"create table dialogs (uid integer, mid integer, chat_id integer, ddate integer, account integer, m_json text, primary key (uid, chat_id, account));",
			"create table localcontacts (localid integer, account integer, uid integer, u_json text, primary key (localid, account));"
			};
	
	public DbOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. Statements run in array order.
		for(String s : createStatements){
			db.execSQL(s);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // Only the step from version 1 to 2 is handled. Any other pair leaves the schema
	    // unchanged.
	    if (oldVersion == 1 && newVersion == 2) {
	        //recreate table "dialogs" with the new primary key
	        db.execSQL("delete from dialogs;");
	        // All stored dialogs are lost; the table comes back empty with the composite key.
	        db.execSQL("drop table dialogs;");
	        db.execSQL("create table dialogs (uid integer, mid integer, chat_id integer, ddate integer, account integer, m_json text, primary key (uid, chat_id, account));");
	    }
	}
}
