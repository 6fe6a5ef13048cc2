/*
 * Creates and versions the SQLite database behind the app's content provider. Callers share one
 * instance from getInstance. onCreate builds the settings, frame, frame-animation and
 * text-animation tables, plus a unique index on the settings key, with column names taken from
 * POPSContract. onUpgrade rebuilds the schema when the stored version is below 1 and throws on any
 * other version change.
 */
package kr.co.draledor.pops.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import kr.co.draledor.pops.provider.POPSContract.LEDFrame;
import kr.co.draledor.pops.provider.POPSContract.LEDFrameAnimation;
import kr.co.draledor.pops.provider.POPSContract.LEDTextAnimation;
import kr.co.draledor.pops.provider.POPSContract.Settings;
import kr.co.draledor.pops.provider.POPSContract.SettingsColumns;

/**
 * 프로바이더 구현을 위해 데이터베이스를 관리하는 객체
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String TAG = "DatabaseHelper";

	/**
	 * Holds the single helper; it is created on the first getInstance call with that caller's
	 * context, and the context passed to later calls is ignored.
	 */
	private static DatabaseHelper mInstance = null;

	private static final String DATABASE_NAME = "seriespops.db";
	private static final int DATABASE_VERSION = 1;

	private Context mContext;

	/**
	 * These table names are the same strings as the CONTENT_URI path segments in POPSContract, so
	 * a URI path names its table directly.
	 */
	protected interface Tables {
		/** POPS App 관련 각종 설정 정보를 저장할 테이블 */
		String TABLE_SETTINGS = "settings";
		/** 프레임 데이터를 저장할 테이블 */
		String TABLE_LED_FRAME = "led_frame";
		/** 프레임 애니메이션을 저장할 테이블 */
		String TABLE_LED_FRAME_ANIMATION = "led_frame_animation";
		/** 텍스트 애니메이션을 저장할 테이블 */
		String TABLE_LED_TEXT_ANIMATION = "led_text_animation";
	}

	protected DatabaseHelper(Context context) {
		// SQLiteOpenHelper compares the version stored in the file with DATABASE_VERSION when the
		// database is opened, and calls onCreate or onUpgrade from that comparison.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * 데이터베이스 헬퍼 객체를 생성한다.
	 * 
	 * @param context
	 *            콘텍스트
	 * @return 데이터베이스 헬퍼 객체
	 */
	protected synchronized static DatabaseHelper getInstance(Context context) {
		// The method is synchronized, so concurrent first calls cannot build two helpers over the
		// same file.
		if (mInstance == null)
			mInstance = new DatabaseHelper(context);

		return mInstance;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate called");

		// The settings table must exist before createSettingsIndexes runs, because the index is
		// built on its key column.
		createSettingsTable(db);
		createLEDFrameTable(db);
		createLEDFrameAnimationTable(db);
		createLEDTextAnimationTable(db);
		createSettingsIndexes(db);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
	 * .SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade called, oldVersion = " + oldVersion
				+ ", newVersion = " + newVersion);

		// Drops the listed tables and rebuilds the schema through onCreate; existing rows are
		// lost, as the error log states.
		if (oldVersion < 1) {
			Log.e(TAG, "database initializing... data will be lost!");
			db.execSQL("DROP TABLE IF EXISTS settings;");
			db.execSQL("DROP TABLE IF EXISTS led_frame;");
			db.execSQL("DROP TABLE IF EXISTS led_text_animation;");

			onCreate(db);

		} else if (oldVersion != newVersion) {
			// Raising DATABASE_VERSION without adding a matching branch above makes opening an
			// older database throw here.
			throw new IllegalStateException("error upgrading the database to version " + newVersion);
		}
	}

	private void createSettingsTable(SQLiteDatabase db) {
		StringBuffer sbSQL = new StringBuffer();

		sbSQL.append("CREATE TABLE ");
		sbSQL.append(Tables.TABLE_SETTINGS);
		sbSQL.append("(");
		sbSQL.append(" ");
		sbSQL.append(Settings._ID);
		// AUTOINCREMENT makes SQLite hand out ids larger than any used before, so ids of deleted
		// rows are not reused.
		sbSQL.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// A settings row has a required key and three value columns for the INTEGER, REAL and TEXT
		// storage types; each value column defaults to NULL.
		sbSQL.append(Settings.KEY);
		sbSQL.append(" TEXT NOT NULL, ");
		sbSQL.append(Settings.INTEGER);
		sbSQL.append(" INTEGER DEFAULT NULL, ");
		sbSQL.append(Settings.REAL);
		sbSQL.append(" REAL DEFAULT NULL, ");
		sbSQL.append(Settings.TEXT);
		sbSQL.append(" TEXT DEFAULT NULL");
		sbSQL.append(" );");

		db.execSQL(sbSQL.toString());
	}

	private void createLEDFrameAnimationTable(SQLiteDatabase db) {
		StringBuffer sbSQL = new StringBuffer();

		sbSQL.append("CREATE TABLE ");
		sbSQL.append(Tables.TABLE_LED_FRAME_ANIMATION);
		sbSQL.append("(");
		sbSQL.append(" ");
		sbSQL.append(LEDFrameAnimation._ID);
		sbSQL.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sbSQL.append(LEDFrameAnimation.NAME);
		sbSQL.append(" TEXT, ");
		sbSQL.append(LEDFrameAnimation.WIDTH);
		// The numeric columns are NOT NULL DEFAULT 0, so an insert that omits them stores 0
		// instead of failing.
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDFrameAnimation.HEIGHT);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDFrameAnimation.PATTERN);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDFrameAnimation.SPEED);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDFrameAnimation.LOOP);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDFrameAnimation.FRAME_COUNT);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDFrameAnimation.LAST_MODIFY);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDFrameAnimation.THUMBNAIL);
		sbSQL.append(" BLOB, ");
		// The frames are stored together as one BLOB, with frame_count kept in its own column.
		sbSQL.append(LEDFrameAnimation.FRAME_DATA);
		sbSQL.append(" BLOB ");
		sbSQL.append(" );");

		db.execSQL(sbSQL.toString());
	}

	private void createLEDTextAnimationTable(SQLiteDatabase db) {
		StringBuffer sbSQL = new StringBuffer();

		sbSQL.append("CREATE TABLE ");
		sbSQL.append(Tables.TABLE_LED_TEXT_ANIMATION);
		sbSQL.append("(");
		sbSQL.append(" ");
		sbSQL.append(LEDTextAnimation._ID);
		sbSQL.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sbSQL.append(LEDTextAnimation.NAME);
		sbSQL.append(" TEXT, ");
		sbSQL.append(LEDTextAnimation.WIDTH);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDTextAnimation.HEIGHT);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDTextAnimation.PATTERN);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDTextAnimation.SPEED);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDTextAnimation.LOOP);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDTextAnimation.LAST_MODIFY);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDTextAnimation.THUMBNAIL);
		sbSQL.append(" BLOB, ");
		// Text animations store their content as TEXT together with blink period and brightness,
		// and have no frame_count or frame_data columns.
		sbSQL.append(LEDTextAnimation.TEXT_DATA);
		sbSQL.append(" TEXT, ");
		sbSQL.append(LEDTextAnimation.TEXT_BLINK_PERIOD);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDTextAnimation.TEXT_BRIGHTNESS);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0 ");
		sbSQL.append(" );");

		db.execSQL(sbSQL.toString());
	}

	private void createLEDFrameTable(SQLiteDatabase db) {
		StringBuffer sbSQL = new StringBuffer();

		sbSQL.append("CREATE TABLE ");
		sbSQL.append(Tables.TABLE_LED_FRAME);
		sbSQL.append("(");
		sbSQL.append(" ");
		sbSQL.append(LEDFrame._ID);
		sbSQL.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sbSQL.append(LEDFrame.NAME);
		sbSQL.append(" TEXT, ");
		sbSQL.append(LEDFrame.WIDTH);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDFrame.HEIGHT);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDFrame.WHOLE_BRIGHTNESS);
		// whole_brightness defaults to 7, while every other numeric column here defaults to 0.
		sbSQL.append(" INTEGER NOT NULL DEFAULT 7, ");
		sbSQL.append(LEDFrame.LAST_MODIFY);
		sbSQL.append(" INTEGER NOT NULL DEFAULT 0, ");
		sbSQL.append(LEDFrame.THUMBNAIL);
		sbSQL.append(" BLOB, ");
		sbSQL.append(LEDFrame.FRAME_DATA);
		sbSQL.append(" BLOB ");
		sbSQL.append(" );");

		db.execSQL(sbSQL.toString());
	}

	private void createSettingsIndexes(SQLiteDatabase db) {
		// Dropping any existing settings_idx first lets the CREATE succeed even when an index with
		// that name is already present.
		db.execSQL("DROP INDEX IF EXISTS settings_idx");
		// The UNIQUE index makes SQLite reject a second settings row with the same key.
		db.execSQL("CREATE UNIQUE INDEX settings_idx ON "
				+ Tables.TABLE_SETTINGS + " ( " + SettingsColumns.KEY + ");");
	}
}
