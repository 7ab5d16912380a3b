/*
 * Immutable attachment record holding an id, a file path, a type code and an edited flag.
 * Instances are made only through the nested Builder, whose setters fill fields before build
 * copies them into a new item. The repository compares ids to reject duplicates and to find items
 * to remove.
 */
package com.cylevel.youchat.chat.attachments;

public class AttachmentItem {

    private int id;
    private String path;
    private int type;
    private boolean edited;

    private AttachmentItem(int id, String path, int type, boolean edited) {
        this.id = id;
        this.path = path;
        this.type = type;
        this.edited = edited;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public boolean isEdited() {
        return edited;
    }

    /**
     * Each build call creates a new item from the builder's current field values, so one builder
     * can produce several items with shared settings.
     */
    public static class Builder {

        private int id;
        private String path;
        private int type;
        /**
         * When true, the file at path is deleted when the item is removed or cleared.
         */
        private boolean edited = false;

        public Builder() {
        }

        /**
         * Unset fields keep Java defaults (id 0, path null, type 0).
         */
        public AttachmentItem build() {
            return new AttachmentItem(id, path, type, edited);
        }


        public void setId(int id) {
            this.id = id;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setEdited(boolean edited) {
            this.edited = edited;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

}
