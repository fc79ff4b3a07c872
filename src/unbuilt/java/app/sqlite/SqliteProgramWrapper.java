package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

/**
 * Binding indices follow SQLiteProgram and start at 1. bindString and bindBlob reject null values,
 * so null must go through bindNull.
 */
public class SqliteProgramWrapper implements SupportSQLiteProgram {
    public final SQLiteProgram program;

    public SqliteProgramWrapper(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void bindLong(int col, long val) {
        program.bindLong(col, val);
    }

    @Override
    public void bindBlob(int col, byte[] val) {
        program.bindBlob(col, val);
    }

    @Override
    public void close() {
        program.close();
    }

    @Override
    public void bindNull(int col) {
        program.bindNull(col);
    }

    @Override
    public void bindString(int col, String val) {
        program.bindString(col, val);
    }

    @Override
    public void bindDouble(int col, double val) {
        program.bindDouble(col, val);
    }
}
