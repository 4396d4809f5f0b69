/*
 * Makes getTableName return the name passed to the constructor, and final stops subclasses from
 * overriding it.
 */
package com.renverio.app.musicplayer.database.repeat;

public class FixedNameSource extends TableQuery {
    private final String name;

    public FixedNameSource(String name) {
        this.name = name;
    }

    @Override
    protected final String getTableName() {
        return name;
    }

}
