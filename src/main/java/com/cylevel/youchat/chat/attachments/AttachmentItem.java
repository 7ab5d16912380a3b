package com.cylevel.youchat.chat.attachments;

/**
 * Set only through Builder and never changed afterwards. The id is the key the repository uses to
 * skip duplicates and to remove items.
 */
public class AttachmentItem {

    private int id;
    private String name;
    private int size;
    private boolean local;

    private AttachmentItem(int id, String name, int size, boolean local) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.local = local;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return size;
    }

    public String getPath() {
        return name;
    }

    public boolean isEdited() {
        return local;
    }

    public static class Builder {

        private int id;
        private String name;
        private int size;
        /**
         * When true, name is treated as a file path, and that file is deleted when the item is
         * removed or cleared.
         */
        private boolean local = false;

        public Builder() {
        }

        /**
         * Unset fields keep Java defaults (id 0, name null, size 0).
         */
        public AttachmentItem build() {
            return new AttachmentItem(id, name, size, local);
        }


        public void setId(int id) {
            this.id = id;
        }

        public void setPath(String name) {
            this.name = name;
        }

        public void setEdited(boolean local) {
            this.local = local;
        }

        public void setType(int size) {
            this.size = size;
        }
    }

}
