/*
 * Opens the SQLite database popsledmessageallow.db and creates two tables, messageallow and
 * groubcontrolmessage, each with an auto-numbered _id and a text content column.
 */
package kr.co.draledor.pops;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager extends SQLiteOpenHelper
{


	private final static String				DATABASE_NAME = "popsledmessageallow.db";
	
	private final static int				DATABASE_VERSION = 1;


	public DBManager(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// SQLiteOpenHelper calls this only when the database file is first created.
		db.execSQL("CREATE TABLE messageallow ( _id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT);");
		db.execSQL("CREATE TABLE groubcontrolmessage ( _id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// On a version increase both tables are dropped and rebuilt empty, so every stored row is
		// lost.
		db.execSQL("DROP TABLE IF EXISTS " + "messageallow");
		db.execSQL("DROP TABLE IF EXISTS " + "groubcontrolmessage");
		onCreate(db);
	}

}
