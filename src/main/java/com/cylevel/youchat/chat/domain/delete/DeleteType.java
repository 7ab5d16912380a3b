/*
 * Delete kinds; privateFor picks PRIVATE_MY or PRIVATE_BOTH and stores sendTo on that shared
 * constant, replacing its earlier value.
 */
package com.cylevel.youchat.chat.domain.delete;

public enum DeleteType {
    PRIVATE_MY,
    PRIVATE_BOTH,
    GROUP,
    WITH_PRIVILEGE;

    private String mSendTo;

    public static DeleteType privateFor(boolean deleteForMy, String sendTo) {
        DeleteType x = deleteForMy ? PRIVATE_MY : PRIVATE_BOTH;
        x.mSendTo = sendTo;
        return x;
    }

    public String getSendTo() {
        return mSendTo;
    }
}
