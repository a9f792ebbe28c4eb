/*
 * Mutable bean for a node user: an id, a password, a lastModifiedLocation string and the Terminal
 * it belongs to. The bean does no encoding of its own, and AgentTest stores DESUtils.encode output
 * in password before it sends the user to the cloud.
 */
package com.renvelor.entitys;

/**
 * 节点用户信息
 */
public class TerminalUser {

    private String id;

    private String password;

    private String lastModifiedLocation;

    private Terminal terminal;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLastModifiedLocation() {
        return lastModifiedLocation;
    }

    public void setLastModifiedLocation(String lastModifiedLocation) {
        this.lastModifiedLocation = lastModifiedLocation;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }
}
