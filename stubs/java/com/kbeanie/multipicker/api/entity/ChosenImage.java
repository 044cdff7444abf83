// Stand-in for kbeanie multipicker's ChosenImage (com.kbeanie:multipicker): a picked image's file path.
package com.kbeanie.multipicker.api.entity;

public class ChosenImage {
    private final String originalPath;

    public ChosenImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    @Override
    public String toString() {
        return "ChosenImage{" +
                "originalPath='" + originalPath + '\'' +
                '}';
    }
}
