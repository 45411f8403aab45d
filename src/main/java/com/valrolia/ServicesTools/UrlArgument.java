/*
 * Holds one immutable name and value pair that ServiceToolsV2.buildUrl places into a path as
 * "/name/value".
 */
package com.valrolia.ServicesTools;

/**
 * One "/name/value" pair of an API path.
 */
public class UrlArgument {

    private final String name;
    private final String value;

    public UrlArgument(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
