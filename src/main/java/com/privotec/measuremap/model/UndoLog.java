package com.privotec.measuremap.model;

import android.database.Cursor;

import com.privotec.measuremap.database.AwesomeTables.UndoLogs;

/**
 * One row of the undo log: the statement that reverts a change, written by the database triggers.
 */
public class UndoLog {
    public int id;
    public String statement;
    public int statementType;
    public int geometryType;
    public int geometryId;
    /**
     * For points, the id of their polygon.
     */
    public String extras;

    public UndoLog(Cursor c) {
        id = c.getInt(c.getColumnIndexOrThrow(UndoLogs.KEY_ID));
        statement = c.getString(c.getColumnIndexOrThrow(UndoLogs.KEY_STATEMENT));
        statementType = c.getInt(c.getColumnIndexOrThrow(UndoLogs.KEY_STATEMENT_TYPE));
        geometryType = c.getInt(c.getColumnIndexOrThrow(UndoLogs.KEY_GEOMETRY_TYPE));
        geometryId = c.getInt(c.getColumnIndexOrThrow(UndoLogs.KEY_GEOMETRY_ID));
        extras = c.getString(c.getColumnIndexOrThrow(UndoLogs.KEY_EXTRAS));
    }

    @Override
    public String toString() {
        return "UndoLog(id=" + id + "; type=" + statementType + "; geometry=" + geometryType + ":" + geometryId
                + "; extras=" + extras + "; " + statement + ")";
    }
}
