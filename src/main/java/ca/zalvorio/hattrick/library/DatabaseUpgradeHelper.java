package ca.zalvorio.hattrick.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ca.zalvorio.hattrick.data.gen.DaoMaster;

/**
 * Opens the app's databases. An older schema keeps its rows: upgrading only adds the tables that
 * it lacks.
 */
public class DatabaseUpgradeHelper extends DaoMaster.OpenHelper {

    public DatabaseUpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DaoMaster.createAllTables(db, true);
    }
}
