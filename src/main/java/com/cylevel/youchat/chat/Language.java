/*
 * Maps each supported language to its ISO language code, which toString returns. LOCALE reads the
 * device default once, when the class loads, and both Chinese entries give the same code.
 */
package com.cylevel.youchat.chat;

import java.util.Locale;

public enum Language {
    ENGLISH(Locale.ENGLISH.getLanguage()),
    RUSSIAN(new Locale("ru").getLanguage()),
    JAPANESE(Locale.JAPANESE.getLanguage()),
    KOREAN(Locale.KOREAN.getLanguage()),
    CHINESE(Locale.SIMPLIFIED_CHINESE.getLanguage()),
    CHINESE_T(Locale.TRADITIONAL_CHINESE.getLanguage()),
    LOCALE(Locale.getDefault().getLanguage());

    private String language;
    Language(String language) {
			this.language = language;
    }

    @Override
    public String toString() {
        return language;
    }

}
