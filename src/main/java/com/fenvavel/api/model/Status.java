/*
 * Single-field wrapper for a status string, which toString prints.
 */
package com.fenvavel.api.model;

public class Status {
    public String status;

    @Override
    public String toString() {
        return "Status{" +
                "Status='" + status + '\'' +
                '}';
    }
}
