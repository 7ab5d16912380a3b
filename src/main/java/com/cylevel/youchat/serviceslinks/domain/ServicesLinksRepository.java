/*
 * Contract for reading the ordered service links and saving a new order.
 */
package com.cylevel.youchat.serviceslinks.domain;

import java.util.List;

public interface ServicesLinksRepository {
    List<ServicesLinks> getLinks();
    void saveLinks( List<ServicesLinks> servicesLinks);
}
