/*
 * Holds an error as a numeric code plus a nested Error with a message and raw JSON data. The
 * toString methods render both levels.
 */
package com.fenvavel.api.model;

import org.json.JSONObject;

public class APIError {

    public int code;
    public Error errors;

    public APIError(int code, Error error) {
        this.code = code;
        this.errors = error;
    }

    @Override
    public String toString() {
        return "APIError{" +
                "code=" + code +
                ", errors=" + errors +
                '}';
    }

    /**
     * Static nested, so an Error can be built without an enclosing APIError.
     */
    public static class Error {
        public String message;
        public JSONObject data;
        public Error(String message, JSONObject data) {
            this.message = message;
            this.data = data;

        }

        @Override
        public String toString() {
            return "Error{" +
                    "message='" + message + '\'' +
                    ", data='" + data + '\'' +
                    '}';
        }
    }

}
