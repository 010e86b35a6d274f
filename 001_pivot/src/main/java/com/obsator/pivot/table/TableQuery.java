/*
 * Pairs a tuple with an optional OlapSet; cloneQuery builds a query for another tuple that keeps
 * the same set, and setSet also marks the set as assigned.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.olap.data.OlapSet;

public class TableQuery {
    protected TableTuple tuple;
    private OlapSet set;
    private boolean assigned = false;

    public TableQuery(TableTuple tuple) {
        this(tuple, null);
    }

    TableQuery(TableTuple tuple, OlapSet set) {
        this.tuple = tuple;
        this.set = set;
    }

    public TableQuery cloneQuery(TableTuple tuple) {
        return new TableQuery(tuple, set);
    }

    OlapSet getSet() {
        return set;
    }

    public TableTuple getTuple() {
        return tuple;
    }

    void setSet(OlapSet set) {
        this.set = set;
        assigned = true;
    }
}
