/*
 * Stand-in for the robot SDK's IClientId (the robot and its SDK can't be had): the name a client app
 * registers with the robot service under.
 */
package com.braririo.service;

public class IClientId {

    private final String id;

    public IClientId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
