/*
 * Storage contract for the saved links JSON and an integer version number.
 */
package com.cylevel.youchat.serviceslinks.domain;

public interface ServicesLinksPreferences {

    String getLinksJson();
    void setLinksJson(String json);

    void setVersion(int version);
    int getVersion();
}
