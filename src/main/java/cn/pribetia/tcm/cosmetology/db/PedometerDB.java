package cn.pribetia.tcm.cosmetology.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.pribetia.tcm.cosmetology.entity.Step;

/**
 * Daily step counts, one row per day (yyyyMMdd).
 */
public class PedometerDB {

	private static final String DB_NAME = "pedometer.db";
	private static final int VERSION = 1;

	private static PedometerDB instance;

	private final SQLiteDatabase db;

	private PedometerDB(Context context) {
		db = new SQLiteOpenHelper(context, DB_NAME, null, VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table step (date text primary key, number integer not null)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public static synchronized PedometerDB getInstance(Context context) {
		if (instance == null) {
			instance = new PedometerDB(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The steps stored for the day, or a Step with 0 when that day has none yet.
	 */
	public Step loadSteps(String date) {
		Cursor cursor = db.rawQuery("select number from step where date = ?", new String[] { date });
		try {
			if (cursor.moveToFirst()) {
				return new Step(date, cursor.getInt(0));
			}
			return new Step(date, 0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the step's number for its day, replacing an earlier count.
	 */
	public void updateStep(Step step) {
		ContentValues values = new ContentValues();
		values.put("date", step.getDate());
		values.put("number", step.getNumber());
		db.insertWithOnConflict("step", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
