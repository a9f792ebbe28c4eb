/*
 * Holds a name/value string pair; DbUtils.findAll builds one for each row of sub_property.
 */
package com.renvelor.entitys;

/**
 * 本地属性
 */
public class SubProperty {

    private String name;

    private String value;

    public SubProperty(String name, String value) {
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
