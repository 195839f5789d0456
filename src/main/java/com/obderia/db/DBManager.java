/*
 * Copies the bundled area SQLite file from raw resources into app storage and opens it. Call
 * openDateBase() before using the database field. closeDatabase() closes the database only when
 * one is open.
 */
package com.obderia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.obderia.bars.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager {

    public static final String DB_NAME = "area.sqlite"; //保存的数据库文件名

    private static final String PACKAGE_NAME = "com.obderia.bars";
    //在手机里存放数据库的位置(/data/data/PACKAGE_NAME)
    public static final String DB_PATH = "/data"
            + Environment.getDataDirectory().getAbsolutePath() + "/"
            + PACKAGE_NAME;
    private SQLiteDatabase database;
    private Context mContext;
    private final int BUFFER_SIZE = 400000;

    public DBManager(Context context) {

        this.mContext = context;

    }

    /**
     * 该函数为打开方法
     * 将dbPath 与dbName 指定到相应的初始化保存的地方
     */
    public void openDateBase() {
        this.database = this.openDateBase(DB_PATH + "/" + DB_NAME);
    }

    /**
     * Returns a newly opened database only when the file was missing and the copy finished. If the
     * file already exists, or copying throws, it returns the current database field instead, which
     * is still null on the first call.
     */
    private SQLiteDatabase openDateBase(String dbfile) {
        SQLiteDatabase db = null;
        File file = new File(dbfile);
        if (!file.exists()) {
            InputStream stream = this.mContext.getResources().openRawResource(
                    R.raw.area);
            try {
                FileOutputStream outputStream = new FileOutputStream(dbfile);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                // read returns -1 at end of stream, so the > 0 test ends the copy. Each chunk
                // holds at most BUFFER_SIZE (400000) bytes.
                while ((count = stream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.close();
                stream.close();
                // The database is opened only after both streams are closed, so SQLite sees the
                // fully written file.
                db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
                return db;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.database;
    }

    public void closeDatabase() {
        // The null and isOpen checks allow this to be called before opening, or twice, without
        // error.
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
        }
    }

}
