/*
 * Holds one mutable key string; the no-arg constructor leaves key null until setKey is called.
 */
package com.renvelor.entitys;

/**
 * 主机信息
 */
public class Host {
    private String key;

    public Host(String key) {
        this.key = key;
    }

    public Host() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
