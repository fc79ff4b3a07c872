package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import h1.f_2;

/**
 * Keeps the statement typed as SQLiteStatement so execution needs no cast from the base field.
 */
public class SqliteStatementWrapper extends SqliteProgramWrapper implements f_2 {
    public final SQLiteStatement statement;

    public SqliteStatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long A0() {
        return statement.executeInsert();
    }

    @Override
    public int k() {
        return statement.executeUpdateDelete();
    }
}
