/*
 * Adapts a platform SQLiteStatement to the support statement interface: binding and close go
 * through the parent wrapper over the same object, while both execute calls go straight to the
 * statement.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

public class SqliteStatementWrapper extends SqliteProgramWrapper implements SupportSQLiteStatement {
    public final SQLiteStatement statement;

    public SqliteStatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }
}
