/*
 * Exposes four SQLite tables (settings, led_frame_animation, led_text_animation, led_frame) as
 * content URIs under the authority "kr.co.draledor.pops". Each URI is turned into an integer code
 * by the static Matcher, and query, insert, update, delete and getType all switch on that code. A
 * collection code works on the whole table with the caller's selection, and a "/#" code also
 * restricts the rows to that _id. On creation the provider opens a writable database and, unless
 * settings holds a non-zero load_default row, seeds default settings on a background thread.
 * Cursors are registered on POPSContract.AUTHORITY_URI and notifyChange fires on that same URI, so
 * any write tells every observer of this provider to refresh.
 */
package kr.co.draledor.pops.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class POPSProvider extends SQLiteContentProvider {

	public static final String TAG = "POPSProvider";

	/**
	 * Codes returned by Matcher.match; the x0 code is a table and the x1 code is a single row by
	 * _id. A URI that matches nothing yields UriMatcher.NO_MATCH, which hits no case in any switch
	 * below.
	 */
	private static final int SETTINGS = 1000;
	private static final int SETTINGS_ID = 1001;

	private static final int LED_FRAME_ANIMATION = 1010;
	private static final int LED_FRAME_ANIMATION_ID = 1011;
	private static final int LED_FRAME_ANIMATION_FILTER = 1012;
	
	private static final int LED_TEXT_ANIMATION = 1020;
	private static final int LED_TEXT_ANIMATION_ID = 1021;
	
	private static final int LED_FRAME = 1030;
	private static final int LED_FRAME_ID = 1031;
	
	static final UriMatcher Matcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static final HashMap<String, String> sSettingsProjectionMap;
	private static final HashMap<String, String> sLEDFrameAnimationProjectionMap;
	private static final HashMap<String, String> sLEDTextAnimationProjectionMap;
	private static final HashMap<String, String> sLEDFrameProjectionMap;

	static {

		// "#" matches only a numeric segment, so "led_frame_animation/filter" can never be taken
		// as an _id URI.
		Matcher.addURI("kr.co.draledor.pops",
				"settings", SETTINGS);
		Matcher.addURI("kr.co.draledor.pops",
				"settings/#", SETTINGS_ID);

		Matcher.addURI("kr.co.draledor.pops",
				"led_frame_animation",
				LED_FRAME_ANIMATION);
		Matcher.addURI("kr.co.draledor.pops",
				"led_frame_animation/#",
				LED_FRAME_ANIMATION_ID);
		// Both the bare filter path and the path with a search term share one code; query tells
		// them apart by counting path segments.
		Matcher.addURI("kr.co.draledor.pops", "led_frame_animation/filter",
				LED_FRAME_ANIMATION_FILTER);
		Matcher.addURI("kr.co.draledor.pops", "led_frame_animation/filter/*",
				LED_FRAME_ANIMATION_FILTER);
		
		Matcher.addURI("kr.co.draledor.pops",
				"led_text_animation",
				LED_TEXT_ANIMATION);
		Matcher.addURI("kr.co.draledor.pops",
				"led_text_animation/#",
				LED_TEXT_ANIMATION_ID);
		
		Matcher.addURI("kr.co.draledor.pops",
				"led_frame",
				LED_FRAME);
		Matcher.addURI("kr.co.draledor.pops",
				"led_frame/#",
				LED_FRAME_ID);
		
		// Every map sends each name to itself, so column names reach SQL unchanged.
		// SQLiteQueryBuilder rejects a requested column that is not a key here, and a null
		// projection selects every mapped column.
		sSettingsProjectionMap = new HashMap<String, String>();
		sSettingsProjectionMap.put("_id", "_id");
		sSettingsProjectionMap.put("key", "key");
		sSettingsProjectionMap.put("integer", "integer");
		sSettingsProjectionMap.put("real", "real");
		sSettingsProjectionMap.put("text", "text");
		
		sLEDFrameAnimationProjectionMap = new HashMap<String, String>();
		sLEDFrameAnimationProjectionMap.put("_id", "_id");
		sLEDFrameAnimationProjectionMap.put("name", "name");
		sLEDFrameAnimationProjectionMap.put("width", "width");
		sLEDFrameAnimationProjectionMap.put("height", "height");
		sLEDFrameAnimationProjectionMap.put("pattern", "pattern");
		sLEDFrameAnimationProjectionMap.put("speed", "speed");
		sLEDFrameAnimationProjectionMap.put("loop", "loop");
		sLEDFrameAnimationProjectionMap.put("frame_count", "frame_count");
		sLEDFrameAnimationProjectionMap.put("last_modify", "last_modify");
		sLEDFrameAnimationProjectionMap.put("thumbnail", "thumbnail");
		sLEDFrameAnimationProjectionMap.put("frame_data", "frame_data");

		sLEDTextAnimationProjectionMap = new HashMap<String, String>();
		sLEDTextAnimationProjectionMap.put("_id", "_id");
		sLEDTextAnimationProjectionMap.put("name", "name");
		sLEDTextAnimationProjectionMap.put("width", "width");
		sLEDTextAnimationProjectionMap.put("height", "height");
		sLEDTextAnimationProjectionMap.put("pattern", "pattern");
		sLEDTextAnimationProjectionMap.put("speed", "speed");
		sLEDTextAnimationProjectionMap.put("loop", "loop");
		sLEDTextAnimationProjectionMap.put("last_modify", "last_modify");
		sLEDTextAnimationProjectionMap.put("thumbnail", "thumbnail");
		sLEDTextAnimationProjectionMap.put("text_data", "text_data");
		sLEDTextAnimationProjectionMap.put("text_blink_period", "text_blink_period");
		sLEDTextAnimationProjectionMap.put("text_brightness", "text_brightness");
		
		sLEDFrameProjectionMap = new HashMap<String, String>();
		sLEDFrameProjectionMap.put("_id", "_id");
		sLEDFrameProjectionMap.put("name", "name");
		sLEDFrameProjectionMap.put("width", "width");
		sLEDFrameProjectionMap.put("height", "height");
		sLEDFrameProjectionMap.put("whole_brightness", "whole_brightness");
		sLEDFrameProjectionMap.put("last_modify", "last_modify");
		sLEDFrameProjectionMap.put("frame_data", "frame_data");
		sLEDFrameProjectionMap.put("thumbnail", "thumbnail");
		
	}

	public static final String PHONEBOOK_COLLATOR_NAME = "PHONEBOOK";
	public static final String LOCALIZED_COLLATOR_NAME = "LOCALIZED";

	/**
	 * Both fields are set in initialize. Writes go through mDatabase, while query asks the helper
	 * for a readable database each time.
	 */
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;

	/**
	 * A RuntimeException from opening the database is logged and reported as a failed start
	 * (false) instead of crashing the process.
	 */
	@Override
	public boolean onCreate() {
		super.onCreate();
		try {
			return initialize();
		} catch (RuntimeException e) {
			Log.e(TAG, "onCreate failed!", e);
			return false;
		}
	}

	/**
	 * Returns false only if getWritableDatabase gave null. The check of load_default happens here,
	 * before any client request is served.
	 */
	private boolean initialize() {
		final Context c = getContext();
		mDatabaseHelper = (DatabaseHelper) getDatabaseHelper(c);
		mDatabase = mDatabaseHelper.getWritableDatabase();

		if (!isLoadedDefaultContents()) {
			loadDefaultContents();
		}
		
		return (mDatabase != null);
	}

	/**
	 * True only when a settings row keyed "load_default" exists with a non-null, non-zero integer.
	 * A missing row, a NULL or a 0 all cause a reseed.
	 */
	private boolean isLoadedDefaultContents() {
		boolean loaded = false;
		if (mDatabase != null) {
	        Cursor c = mDatabase.query("settings", new String[]{ "integer" }
            	,"key" + "=?"
            	,new String[]{"load_default"}
                , null
                ,null
                ,null);
			try{
	            // getInt(0) reads the same column as the getColumnIndex check, because the
	            // projection holds the single column "integer".
	            loaded = (c != null && c.moveToFirst() && !c.isNull(c.getColumnIndex("integer"))
	            		&& c.getInt(0)!=0);
	        } finally {
	            if (c != null) c.close();
	        }
		}
		return loaded;
	}

	// Resets the settings table to its defaults in the background.
	private void loadDefaultContents() {
		// The seeding runs on its own thread, so onCreate returns before it finishes, and a query
		// made right after start-up may still see an empty or partial settings table.
		Thread t = new Thread("loadDefaultContentsThread") {
			@Override
			public void run() {
				if (mDatabase != null) {
					// Every existing settings row is wiped first, so values a user changed earlier
					// are lost whenever the load_default flag is found missing or zero.
					String tables[] = {"settings"};
					for (int i = 0; i < tables.length; ++i) {
						mDatabase.delete(tables[i], null, null);
					}

					ContentValues cv = new ContentValues();
					cv.put("key", "auto_service_launch");
					cv.put("integer", 1);
					mDatabase.replace("settings", null, cv);

					cv = new ContentValues();
					cv.put("key", "sound_visualizer");
					cv.put("integer", 1);
					mDatabase.replace("settings", null, cv);

					cv = new ContentValues();
					cv.put("key", "sound_visualizer_type");
					cv.put("integer", 1);
					mDatabase.replace("settings", null, cv);

					// load_default is written last. If the process dies partway through, the flag
					// is still absent on the next start and the whole seeding runs again.
					cv = new ContentValues();
					cv.put("key", "load_default");
					cv.put("integer", 1);
					mDatabase.replace("settings", null, cv);
				}
			}
		};
		t.start();
	}

	/**
	 * The helper comes from DatabaseHelper.getInstance, and initialize casts it back to
	 * DatabaseHelper to keep it in mDatabaseHelper.
	 */
	@Override
	protected SQLiteOpenHelper getDatabaseHelper(final Context context) {
		return DatabaseHelper.getInstance(context);
	}

	/**
	 * Each case picks the table and projection map, and ID cases also add an _id restriction; the
	 * caller's selection and sortOrder are passed through unchanged.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		Cursor c = null;

		switch (Matcher.match(uri)) {
		case SETTINGS:
			setTablesAndProjectionMapForSettings(qb, uri);
			break;

		// For "settings/5" the path segments are ["settings", "5"], so get(1) gives "5" and the
		// builder adds _id = '5', which it ANDs with any caller selection.
		case SETTINGS_ID:
			qb.appendWhere("_id" + " = '"
					+ uri.getPathSegments().get(1) + "'");
			setTablesAndProjectionMapForSettings(qb, uri);
			break;

		case LED_FRAME_ANIMATION:
			setTablesAndProjectionMapForLEDFrameAnimation(qb, uri);
			break;

		case LED_FRAME_ANIMATION_ID:
			qb.appendWhere("_id" + " = '"
					+ uri.getPathSegments().get(1) + "'");
			setTablesAndProjectionMapForLEDFrameAnimation(qb, uri);
			break;

		// "led_frame_animation/filter/abc" has three segments, so lookupName becomes "abc". The
		// bare "led_frame_animation/filter" has two, leaving "", which gives LIKE '%%' and so
		// matches every row whose name is not NULL.
		case LED_FRAME_ANIMATION_FILTER:
			String lookupName="";
			if (uri.getPathSegments().size() > 2) {
				lookupName = uri.getLastPathSegment();
			}
			setTablesAndProjectionMapForLEDFrameAnimationFilter(qb, uri, lookupName);
			break;

		case LED_TEXT_ANIMATION:
			setTablesAndProjectionMapForLEDTextAnimation(qb, uri);
			break;

		case LED_TEXT_ANIMATION_ID:
			qb.appendWhere("_id" + " = '"
					+ uri.getPathSegments().get(1) + "'");
			setTablesAndProjectionMapForLEDTextAnimation(qb, uri);
			break;

		case LED_FRAME:
			setTablesAndProjectionMapForLEDFrame(qb, uri);
			break;

		case LED_FRAME_ID:
			qb.appendWhere("_id" + " = '"
					+ uri.getPathSegments().get(1) + "'");
			setTablesAndProjectionMapForLEDFrame(qb, uri);
			break;

		}

		// With no table set (an unmatched URI) the builder has nothing to select from, so such a
		// query cannot return rows.
		c = qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);

		// The notification URI is the whole authority rather than the requested URI, so a change
		// to any table reaches cursors on all four tables.
		if (c != null) {
			c.setNotificationUri(getContext().getContentResolver(), POPSContract.AUTHORITY_URI);
		}

		return c;
	}

	/**
	 * Only the four collection codes insert; ID, filter and unmatched URIs leave rowId at -1, and
	 * the method returns null.
	 */
	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values) {

		long rowId = -1;
		Uri inserted = null;

		switch (Matcher.match(uri)) {
		case SETTINGS: {
			// Settings go through replace (INSERT OR REPLACE), so a row clashing on a unique
			// constraint is replaced rather than rejected. The LED tables use plain insert and do
			// not set last_modify here.
			rowId = mDatabase.replace("settings", null, values);
			break;
		}

		case LED_FRAME_ANIMATION: {
			rowId = mDatabase.insert("led_frame_animation", null, values);
			break;
		}

		case LED_TEXT_ANIMATION: {
			rowId = mDatabase.insert("led_text_animation", null, values);
			break;
		}

		case LED_FRAME: {
			rowId = mDatabase.insert("led_frame", null, values);
			break;
		}

		}

		// insert and replace both return -1 on failure. On success, inserting into ".../led_frame"
		// with row id 12 gives ".../led_frame/12", which matches LED_FRAME_ID.
		if (rowId >= 0) {
			inserted = ContentUris.withAppendedId(uri, rowId);
		}

		return inserted;
	}

	/**
	 * Unmatched URIs, including the filter URI, update nothing and return 0.
	 */
	@Override
	protected int updateInTransaction(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {

		int updated = 0;
		StringBuilder sb;

		switch (Matcher.match(uri)) {

		case SETTINGS:
			updated = mDatabase.update("settings", values,
					selection, selectionArgs);
			break;

		case SETTINGS_ID:
			sb = new StringBuilder();
			sb.append("_id").append("='")
					.append(uri.getPathSegments().get(1)).append("'");

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(")");
			}

			updated = mDatabase.update("settings", values,
					sb.toString(), selectionArgs);
			break;

		// Every update of an LED table stamps last_modify with the current time in milliseconds,
		// overwriting any value the caller put. The caller's ContentValues object is changed too,
		// because put writes into it.
		case LED_FRAME_ANIMATION:
			values.put("last_modify", System.currentTimeMillis());
			updated = mDatabase.update("led_frame_animation", values,
					selection, selectionArgs);
			break;

		// The id is written into the SQL as a literal, so selectionArgs bind only the caller's own
		// placeholders. Example: "led_frame_animation/7" with selection "name=?" gives _id='7' AND
		// (name=?).
		case LED_FRAME_ANIMATION_ID:
			values.put("last_modify", System.currentTimeMillis());
			sb = new StringBuilder();
			sb.append("_id").append("='")
					.append(uri.getPathSegments().get(1)).append("'");

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(")");
			}

			updated = mDatabase.update("led_frame_animation", values,
					sb.toString(), selectionArgs);
			break;

		case LED_TEXT_ANIMATION:
			values.put("last_modify", System.currentTimeMillis());
			updated = mDatabase.update("led_text_animation", values,
					selection, selectionArgs);
			break;

		case LED_TEXT_ANIMATION_ID:
			values.put("last_modify", System.currentTimeMillis());
			sb = new StringBuilder();
			sb.append("_id").append("='")
					.append(uri.getPathSegments().get(1)).append("'");

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(")");
			}

			updated = mDatabase.update("led_text_animation", values,
					sb.toString(), selectionArgs);
			break;

		case LED_FRAME:
			values.put("last_modify", System.currentTimeMillis());
			updated = mDatabase.update("led_frame", values,
					selection, selectionArgs);
			break;

		case LED_FRAME_ID:
			values.put("last_modify", System.currentTimeMillis());
			sb = new StringBuilder();
			sb.append("_id").append("='")
					.append(uri.getPathSegments().get(1)).append("'");

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(")");
			}

			updated = mDatabase.update("led_frame", values,
					sb.toString(), selectionArgs);
			break;

		}

		return updated;
	}

	/**
	 * Same dispatch as updateInTransaction: a collection URI deletes by the caller's selection
	 * alone, so a null selection removes every row of that table, and an ID URI ANDs the selection
	 * with the _id literal.
	 */
	@Override
	protected int deleteInTransaction(Uri uri, String selection,
			String[] selectionArgs) {

		int deleted = 0;
		StringBuilder sb;

		switch (Matcher.match(uri)) {
		case SETTINGS:
			deleted = mDatabase.delete("settings", selection,
					selectionArgs);
			break;

		case SETTINGS_ID:
			sb = new StringBuilder();

			sb.append("_id").append(" = '")
					.append(uri.getPathSegments().get(1)).append("'");

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(")");
			}

			deleted = mDatabase.delete("settings", sb.toString(),
					selectionArgs);
			break;

		case LED_FRAME_ANIMATION:
			deleted = mDatabase.delete("led_frame_animation", selection,
					selectionArgs);
			break;

		case LED_FRAME_ANIMATION_ID:
			sb = new StringBuilder();

			sb.append("_id").append(" = '")
					.append(uri.getPathSegments().get(1)).append("'");

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(")");
			}

			deleted = mDatabase.delete("led_frame_animation", sb.toString(),
					selectionArgs);
			break;

		case LED_TEXT_ANIMATION:
			deleted = mDatabase.delete("led_text_animation", selection,
					selectionArgs);
			break;

		case LED_TEXT_ANIMATION_ID:
			sb = new StringBuilder();

			sb.append("_id").append(" = '")
					.append(uri.getPathSegments().get(1)).append("'");

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(")");
			}

			deleted = mDatabase.delete("led_text_animation", sb.toString(),
					selectionArgs);
			break;

		case LED_FRAME:
			deleted = mDatabase.delete("led_frame", selection,
					selectionArgs);
			break;

		case LED_FRAME_ID:
			sb = new StringBuilder();

			sb.append("_id").append(" = '")
					.append(uri.getPathSegments().get(1)).append("'");

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(")");
			}

			deleted = mDatabase.delete("led_frame", sb.toString(),
					selectionArgs);
			break;

		}

		return deleted;
	}

	/**
	 * Every write path reports changes on the single authority URI that query registers cursors
	 * on.
	 */
	@Override
	protected void notifyChange() {
		getContext().getContentResolver().notifyChange(POPSContract.AUTHORITY_URI,
				null);
	}

	/**
	 * MIME types use the singular "setting" for the settings table. LED_FRAME_ANIMATION_FILTER has
	 * no case here, so a filter URI falls through to the exception like an unmatched one.
	 */
	@Override
	public String getType(android.net.Uri uri) {
		int uriType = Matcher.match(uri);
		switch (uriType) {
		case SETTINGS:
			return "vnd.android.cursor.dir/setting";
		case SETTINGS_ID:
			return "vnd.android.cursor.item/setting";

		case LED_FRAME_ANIMATION:
			return "vnd.android.cursor.dir/led_frame_animation";
		case LED_FRAME_ANIMATION_ID:
			return "vnd.android.cursor.item/led_frame_animation";

		case LED_TEXT_ANIMATION:
			return "vnd.android.cursor.dir/led_text_animation";
		case LED_TEXT_ANIMATION_ID:
			return "vnd.android.cursor.item/led_text_animation";

		case LED_FRAME:
			return "vnd.android.cursor.dir/led_frame";
		case LED_FRAME_ID:
			return "vnd.android.cursor.item/led_frame";
		}

		throw new UnsupportedOperationException("Not supported uri");
	}

	/**
	 * These helpers all set a single table name and its identity projection map on the builder.
	 */
	private void setTablesAndProjectionMapForSettings(SQLiteQueryBuilder qb,
			Uri uri) {
		StringBuilder sb = new StringBuilder();

		sb.append("settings");

		qb.setTables(sb.toString());
		qb.setProjectionMap(sSettingsProjectionMap);
	}

	private void setTablesAndProjectionMapForLEDFrameAnimation(SQLiteQueryBuilder qb,
			Uri uri) {
		StringBuilder sb = new StringBuilder();

		sb.append("led_frame_animation");

		qb.setTables(sb.toString());
		qb.setProjectionMap(sLEDFrameAnimationProjectionMap);
	}

	/**
	 * The table becomes a subquery, so the LIKE filter is applied before any caller selection, and
	 * the result keeps the led_frame_animation columns.
	 */
	private void setTablesAndProjectionMapForLEDFrameAnimationFilter(SQLiteQueryBuilder qb,
			Uri uri, String lookupName) {
		StringBuilder sb = new StringBuilder();

		sb.append("led_frame_animation");

		qb.setTables(getSearchFilterTable("led_frame_animation", "name", lookupName));
		qb.setProjectionMap(sLEDFrameAnimationProjectionMap);
	}
	
	private void setTablesAndProjectionMapForLEDTextAnimation(SQLiteQueryBuilder qb,
			Uri uri) {
		StringBuilder sb = new StringBuilder();

		sb.append("led_text_animation");

		qb.setTables(sb.toString());
		qb.setProjectionMap(sLEDTextAnimationProjectionMap);
	}
	
	private void setTablesAndProjectionMapForLEDFrame(SQLiteQueryBuilder qb,
			Uri uri) {
		StringBuilder sb = new StringBuilder();

		sb.append("led_frame");

		qb.setTables(sb.toString());
		qb.setProjectionMap(sLEDFrameProjectionMap);
	}
	
	/**
	 * Returns a parenthesised subquery for use as a table. For lookupName "a" the result is " (
	 * SELECT * FROM led_frame_animation WHERE ( name LIKE '%a%'))". A term such as "O'Neil" is
	 * doubled to "O''Neil" so it stays inside one SQL string literal.
	 */
	private String getSearchFilterTable(String tableName, String nameColumn, String lookupName) {
        StringBuilder sb = new StringBuilder();
		sb.append(" ( SELECT * FROM ");
		sb.append(tableName);
		sb.append(" WHERE ");
		// SQL FORMAT 계산
		sb.append("( name LIKE '%" + lookupName.replaceAll("'", "''") + "%'))");
        // Every filtered query's generated SQL, including the user's search term, goes to logcat
        // at debug level.
        Log.d("SQL", sb.toString());
        return sb.toString();
        }
	
}
