package com.cylevel.youchat.chat;

/**
 * Equality and hashing use only the name, so rooms with the same name and different ids compare
 * equal.
 */
public class ChatRoom {

    private String id;
    private String name;
    private int unreadCount;

    private boolean publicRoom;


    public ChatRoom(String name, String id) {
        this.name = name;
        this.id = id;
        this.publicRoom = false;
    }

    public ChatRoom(String name, String id, String type) {
        this.name = name;
        this.id = id;
        // type must be non-null. Only the exact string "public" marks the room public.
        this.publicRoom = type.equals("public");
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void incrementUnread() {
        this.unreadCount++;
    }

    public boolean isPublic() {
        return publicRoom;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null || ChatRoom.class != obj.getClass()) {
            return false;
        }
        ChatRoom rhs = (ChatRoom) obj;
        return this.name.equals(rhs.getName());
    }

    @Override
    public int hashCode() {
        // A null name hashes to 27.
        return 27 + (name == null ? 0 : name.hashCode());
    }
}
