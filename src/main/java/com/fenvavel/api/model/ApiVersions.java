/*
 * Gson fills these two fields from the deprecated and not_supported keys of the getApiVersions
 * response.
 */
package com.fenvavel.api.model;

public class ApiVersions {
    public String deprecated;
    public String not_supported;

    @Override
    public String toString() {
        return "ApiVersions{" +
                "deprecated='" + deprecated + '\'' +
                ", not_supported='" + not_supported + '\'' +
                '}';
    }
}
