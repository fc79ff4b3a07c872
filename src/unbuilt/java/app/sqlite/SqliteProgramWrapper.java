package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import h1.d_2;

/**
 * Binding indices follow SQLiteProgram and start at 1. bindString and bindBlob reject null values,
 * so null must go through h0.
 */
public class SqliteProgramWrapper implements d_2 {
    public final SQLiteProgram program;

    public SqliteProgramWrapper(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void A(int col, long val) {
        program.bindLong(col, val);
    }

    @Override
    public void F(int col, byte[] val) {
        program.bindBlob(col, val);
    }

    @Override
    public void close() {
        program.close();
    }

    @Override
    public void h0(int col) {
        program.bindNull(col);
    }

    @Override
    public void j(int col, String val) {
        program.bindString(col, val);
    }

    @Override
    public void o(int col, double val) {
        program.bindDouble(col, val);
    }
}
