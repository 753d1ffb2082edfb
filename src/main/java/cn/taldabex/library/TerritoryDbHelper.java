package cn.taldabex.library;

import android.app.Activity;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TerritoryDbHelper extends SQLiteOpenHelper {

	// Directory of the copied database file (the app's files directory).
	private static String dbDirPath;
	
	private static String dbName = "territory.db";

	private SQLiteDatabase database; 

	private Activity activity;

	public TerritoryDbHelper(Activity activity) {
		super(activity, dbName, null, 1);
		this.activity = activity;
		dbDirPath = activity.getFilesDir().toString() + "/";
	}

	/**
	 * Copies the database from the assets if it doesn't exist yet.
	 * */
	public void ensureDatabase() throws IOException {

		boolean dbExist = databaseExists();

		if (!dbExist) {
			this.getReadableDatabase();
			try {
				copyFromAssets();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}

	}

	/**
	 * Check if the territory database already exist to avoid re-copying the
	 * file each time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean databaseExists() {
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(dbDirPath + dbName, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB == null ? false : true;
	}

	/**
	 * Copies the database from the assets folder into the files directory.
	 * This is done by transfering bytestream.
	 * */
	private void copyFromAssets() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = activity.getAssets().open(dbName);
		String outFileName = dbDirPath + dbName;
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer byte to input file
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public SQLiteDatabase openDatabase() throws SQLException {
		String myPath = dbDirPath + dbName;
		database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		return database;
	}

	@Override
	public synchronized void close() {

		if (database != null) {
			database.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
