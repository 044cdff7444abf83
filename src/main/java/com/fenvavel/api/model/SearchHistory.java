/*
 * Holds one search query. setQuery returns this, so creating and setting fit in one expression.
 */
package com.fenvavel.api.model;

public class SearchHistory {
    public String query;

    public SearchHistory setQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public String toString() {
        return "SearchHistory{" +
                "query='" + query + '\'' +
                '}';
    }
}
