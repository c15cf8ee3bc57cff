// Stand-in for the absent com.aapeli framework: one row of a top list.
package com.aapeli.singleclient;

public class TopListUnit {

    private final String name;
    private final String[] columns;

    public TopListUnit(String name, String[] columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public String getColumn(int index) {
        return index < columns.length ? columns[index] : "";
    }

    /** No player pictures are served. */
    public String getBitmapUrlSmall() {
        return null;
    }
}
