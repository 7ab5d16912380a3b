/*
 * Builds one instance of each vendor helper and finds the one that matches the device, the one the
 * user picked, or the one with a given name. Lookups scan the list in insertion order and return
 * the first hit, so the order of the adds decides which helper wins when several match.
 */
package com.priteren.brand;

import java.util.ArrayList;
import java.util.List;

public class BrandList {
    enum SearchCriteria {
        CURRENT,
        SELECTED
    }

    private final List<Brand> brands = new ArrayList<>();

    public BrandList() {
        brands.add(new CoolpadBrand());
        brands.add(new GioneeBrand());
        brands.add(new HtcBrand());
        brands.add(new HuaweiBrand());
        brands.add(new LeEcoBrand());
        brands.add(new LenovoBrand());
        brands.add(new LgBrand());
        brands.add(new MeizuBrand());
        brands.add(new NubiaBrand());
        brands.add(new OppoBrand());
        brands.add(new SamsungBrand());
        brands.add(new SmartisanBrand());
        brands.add(new SonyBrand());
        brands.add(new VivoBrand());
        brands.add(new XiaomiBrand());
        brands.add(new YunOsBrand());
        brands.add(new ZteBrand());
        brands.add(new AsusBrand());
        //Default Brand always at end
        DefaultBrand defaultBrand = new DefaultBrand();
        // This check runs before the default entry is added, so it sees only the vendor entries.
        // When one of them matched, the default entry is stopped from matching as well.
        if (getCurrentBrand() != null) {
            defaultBrand.needsTip = false;
        }
        brands.add(defaultBrand);
    }

    private static Brand findBrand(List<Brand> list, SearchCriteria criteria) {
        for (Brand brand : list) {
            if (criteria == SearchCriteria.CURRENT && brand.isNeedsTip()) {
                return brand;
            }
            if (criteria == SearchCriteria.SELECTED && brand.isSelected()) {
                return brand;
            }
        }
        return null;
    }

    private static Brand findBrandByName(List<Brand> list, String name) {
        // Null or empty names give null; otherwise the match is exact and case-sensitive.
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (Brand brand : list) {
            if (name.equals(brand.getBrandName())) {
                return brand;
            }
        }
        return null;
    }

    public Brand getCurrentBrand() {
        return findBrand(brands, SearchCriteria.CURRENT);
    }

    public Brand getBrandByName(String brandName) {
        return findBrandByName(brands, brandName);
    }

    public void setSelectedBrand(Brand brand) {
        for (Brand otherBrand : brands) {
            // The brand argument must not be null. The entry with an equal name takes the
            // argument's selected value and every other entry is cleared. For example, passing an
            // Oppo helper with selected set to true marks the listed Oppo entry and clears the
            // rest, and passing a name that is not in the list clears them all.
            otherBrand.setSelected(brand.equals(otherBrand) ? brand.isSelected() : false);
        }
    }
}
