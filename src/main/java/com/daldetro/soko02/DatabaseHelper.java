package com.daldetro.soko02;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Opens the player's database. On a fresh install it runs the asset soko.sql, which makes the
 * tables and fills in the shipped collections and levels.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "soko.db";
    private static final String DB_SCRIPT = "soko.sql";
    private final Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                mContext.getAssets().open(DB_SCRIPT), StandardCharsets.UTF_8))) {
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("--")) continue;
                statement.append(line).append('\n');
                if (line.trim().endsWith(";")) { // a statement ends with ";" at the end of a line
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
        }
        catch (IOException e) {
            throw new SQLException("cannot read " + DB_SCRIPT, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
