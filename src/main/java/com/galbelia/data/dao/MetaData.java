/*
 * Immutable pair of a column name and its type label.
 */
package com.galbelia.data.dao;

public class MetaData {
    private final String name;
    private final String type;

    public MetaData(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public String getType() { return type; }
}
