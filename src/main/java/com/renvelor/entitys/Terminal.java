/*
 * Mutable bean for a node: an id, its Host and a lastModifiedLocation string, each null until set.
 * TerminalUser points to one, and AgentTest sets only its id.
 */
package com.renvelor.entitys;

/**
 * 节点信息
 */
public class Terminal {

    private String id;

    private Host host;

    private String lastModifiedLocation;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public String getLastModifiedLocation() {
        return lastModifiedLocation;
    }

    public void setLastModifiedLocation(String lastModifiedLocation) {
        this.lastModifiedLocation = lastModifiedLocation;
    }
}
