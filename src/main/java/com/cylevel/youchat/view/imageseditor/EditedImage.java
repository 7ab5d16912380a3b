package com.cylevel.youchat.view.imageseditor;

import java.io.Serializable;

/**
 * One image of an editor session: the picked file, and the edited copy when the user cropped or
 * filtered it (null otherwise).
 */
public class EditedImage implements Serializable {
    private final String originalPath;
    private String editedPath;

    public EditedImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getEditedPath() {
        return editedPath;
    }

    void setEditedPath(String editedPath) {
        this.editedPath = editedPath;
    }
}
