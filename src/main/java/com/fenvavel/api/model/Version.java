/*
 * Holds a build-update response: code and message strings plus a Data block with build numbers, a
 * download URL, a shortcut URL and update notes. Neither service interface in this package returns
 * it.
 */
package com.fenvavel.api.model;

public class Version {
    public String code;
    public String message;
    public Data data;

    /**
     * Non-static inner class, so each Data instance belongs to an enclosing Version.
     */
    public class Data
    {
        public String buildBuildVersion;
        public String downloadURL;
        public String buildVersionNo;
        public String buildVersion;
        public String buildShortcutUrl;
        public String buildUpdateDescription;

        @Override
        public String toString() {

            // Only buildBuildVersion is quoted in the output; the other values print bare, with
            // null shown as the text null.
            return "Data{" +
                    "buildBuildVersion='" + buildBuildVersion + '\'' +
                    ", downloadURL=" + downloadURL +
                    ", buildVersionNo=" + buildVersionNo +
                    ", buildVersion=" + buildVersion +
                    ", buildShortcutUrl=" + buildShortcutUrl +
                    ", buildUpdateDescription=" + buildUpdateDescription +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "Version{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
