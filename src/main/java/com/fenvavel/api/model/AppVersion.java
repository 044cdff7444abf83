/*
 * Response of getAppVersion; Gson matches field names to JSON keys exactly, so renaming a field
 * stops it being filled. toString lists version_tag first.
 */
package com.fenvavel.api.model;

public class AppVersion {
    public String app_type;
    public String change_log;
    public String url;
    public String version_tag;

    @Override
    public String toString() {
        return "AppVersion{" +
                "version_tag='" + version_tag + '\'' +
                ", url='" + url + '\'' +
                ", change_log='" + change_log + '\'' +
                ", app_type='" + app_type + '\'' +
                '}';
    }
}
