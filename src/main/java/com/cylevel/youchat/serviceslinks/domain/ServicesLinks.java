/*
 * Lists the service shortcuts, each holding the web address it opens. The constant names are also
 * the saved form: the local store writes names and reads them back through valueOf, and
 * ServicesResources declares the same names for its icons.
 */
package com.cylevel.youchat.serviceslinks.domain;

import java.util.ArrayList;
import java.util.List;

public enum ServicesLinks {
     ADX("https://login.portal.example/") ,
     ADX_MAIL("https://inbox.example"),
     A_PAY("https://wallet.funds.example"),
     CRYPTO ("https://node.coinworks.example/index.php/login"),
     CMLX("https://exchange.example/en/auth/login"),
     A_SPORTS("https://games.example"),
     DISCOVER("https://discover.portal.example"),
     E_WALLET("https://account.purse.example"),
     APP_MART("https://apps.portal.example"),
     REWARDS("https://rewards.bazaar.example/cn/"),
     A_BEY("http://chain.example"),
     TUTORIALS("https://support.portal.example/en/tutorials/index"),
     ADX_APP_MART("https://catalog.example/store/marketplaceitemdetails.aspx?appid=APP_ID_PLACEHOLDER"),
     ABEY_SHOP("https://classifieds.portal.example/en/search?shop_only=1");

    public String url;

    ServicesLinks(String url) {
        this.url = url;
    }

    /**
     * Builds a new list on each call, in the same order as the repository's defaults. CRYPTO is
     * declared above but is not in this list.
     */
    public static List<ServicesLinks> generateDefaultServicesList() {
        List<ServicesLinks> servicesLinks = new ArrayList<>();
        servicesLinks.add(ServicesLinks.ADX);
        servicesLinks.add(ServicesLinks.ADX_MAIL);
        servicesLinks.add(ServicesLinks.A_PAY);
        servicesLinks.add(ServicesLinks.CMLX);
        servicesLinks.add(ServicesLinks.A_SPORTS);
        servicesLinks.add(ServicesLinks.DISCOVER);
        servicesLinks.add(ServicesLinks.E_WALLET);
        servicesLinks.add(ServicesLinks.APP_MART);
        servicesLinks.add(ServicesLinks.REWARDS);
        servicesLinks.add(ServicesLinks.A_BEY);
        servicesLinks.add(ServicesLinks.TUTORIALS);
        servicesLinks.add(ServicesLinks.ADX_APP_MART);
        servicesLinks.add(ServicesLinks.ABEY_SHOP);
        return servicesLinks;
    }
}
