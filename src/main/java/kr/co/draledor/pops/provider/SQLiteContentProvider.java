/*
 * Subclasses supply the database helper and the body of each write; the base opens the writable
 * database, wraps the body in a transaction and signals observers afterwards. Queries are left to
 * subclasses. If a body throws, setTransactionSuccessful is skipped, endTransaction rolls back,
 * the exception propagates and no notification is sent.
 */
package kr.co.draledor.pops.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of POPSProvider: runs each insert, update and delete in one database transaction and
 * calls notifyChange() once it has committed a change.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database is opened by the first getWritableDatabase call in
		// a write.
		mOpenHelper = getDatabaseHelper(getContext());
		return true;
	}

	protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

	protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

	protected abstract int updateInTransaction(Uri uri, ContentValues values,
			String selection, String[] selectionArgs);

	protected abstract int deleteInTransaction(Uri uri, String selection,
			String[] selectionArgs);

	protected abstract void notifyChange();

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Uri result;
		db.beginTransaction();
		try {
			result = insertInTransaction(uri, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Notified only after endTransaction, so observers that re-read see committed rows; a null
		// result means nothing was inserted.
		if (result != null) {
			notifyChange();
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			count = updateInTransaction(uri, values, selection, selectionArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Zero affected rows sends no notification; the same rule holds in delete.
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			count = deleteInTransaction(uri, selection, selectionArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}
}
