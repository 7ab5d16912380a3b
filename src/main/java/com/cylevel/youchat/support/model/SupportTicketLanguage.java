/*
 * Lists the languages a support ticket can use, pairing each with a flag drawable, a language-tag
 * id and a display name, all exposed through read-only getters.
 */
package com.cylevel.youchat.support.model;

import com.cylevel.youchat.R;

public enum SupportTicketLanguage {
    EN(R.drawable.ic_united_kingdom, "en", "English"),
    RU(R.drawable.ic_russia, "ru", "P\u0443\u0441\u0441\u043a\u0438\u0439"),
    JA(R.drawable.ic_japan, "ja", "日本語"),
    KO(R.drawable.ic_south_korea, "ko", "한국어"),
    /**
     * ZHS and ZHT share one flag drawable, so only their id and name distinguish the two scripts.
     */
    ZHS(R.drawable.ic_china, "zh-Hans", "简体中文"),
    ZHT(R.drawable.ic_china, "zh-Hant", "繁體中文");

    private final int mResId;
    private final String mId;
    private final String mName;

    SupportTicketLanguage(int resId, String id, String name) {
        mResId = resId;
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getResId() {
        return mResId;
    }
}
