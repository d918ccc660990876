/*
 * Common contract for table DAOs: detect rows, replace all rows, read all.
 */
package ro.mivetor.android.GuerrillaLogout.db.dao;

import java.util.List;

public interface DBDaoArrayAdapter<T> {

    public abstract boolean existsRecords();
    public abstract boolean resetDatabase(List<T> newRecords);
    public abstract List<T> getAllToShow();
}
