/*
 * Holds a group chat room's name, subject, numeric type and member list, built either directly or
 * from a ChatMessage by fromProto, which maps its parts to members through MucMember.fromApi. The
 * member list belongs to the instance and getOccupants hands it out as is, so callers that change
 * the returned list change this object.
 */
package com.cylevel.youchat.data.chat;

import com.cylevel.youchat.message.MucOccupant;
import com.cylevel.youchat.message.ChatMessage;
import com.cylevel.youchat.muc.MucMember;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomInfo {
  private List<MucMember> occupants = new ArrayList<>();
  private String roomName;
  private String roomSubject;
  private int roomType;

  private ChatRoomInfo() {

  }

  public ChatRoomInfo(String roomName, int roomType) {
    this.roomName = roomName;
    this.roomType = roomType;
  }

  public ChatRoomInfo(String roomName, int roomType, List<MucMember> occupants, String roomSubject) {
    this.roomName = roomName;
    this.roomSubject = roomSubject;
    this.roomType = roomType;
    // A null list leaves the room with no members; otherwise the members are copied in, so later
    // changes to the caller's list do not show here.
    if (occupants != null)
      this.occupants.addAll(occupants);
  }

  public static ChatRoomInfo fromProto(ChatMessage msg) {
    ChatRoomInfo info = new ChatRoomInfo();
    info.roomName = msg.getQuotedText();
    info.roomType = msg.getRetryCount();
    info.roomSubject = msg.getExtraInfo();
    info.occupants.clear();

    for (MucOccupant occupant : msg.getParts()) {
      info.occupants.add(MucMember.fromApi(occupant));
    }

    return info;
  }

  public List<MucMember> getOccupants() {
    return occupants;
  }

  public int getRoomType() {
    return roomType;
  }

  public String getRoomSubject() {
    return roomSubject;
  }

  public String getRoomName() {
    return roomName;
  }
}
