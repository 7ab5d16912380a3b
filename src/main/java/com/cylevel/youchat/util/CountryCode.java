/*
 * Holds a fixed table of countries with their calling codes. The static initializer builds it
 * once, when the class loads, and getCountries exposes it. Each entry exposes only its numeric
 * calling code through getCallingCode. Many entries share a code, so a calling code alone does not
 * identify a single row. The rows keep the exact order of the add calls, because nothing sorts the
 * list afterwards.
 */
package com.cylevel.youchat.util;

import java.util.ArrayList;
import java.util.List;

public class CountryCode {
    /**
     * Shared by every caller: getCountries returns this same list object, not a copy, so any
     * change made through the returned list is seen by all later callers.
     */
    static ArrayList<CountryCode> countries;
    /**
     * Not unique across entries. The value 1 alone appears on a large number of rows, and several
     * other values appear two to four times.
     */
    private final int callingCode;

    public CountryCode(int callingCode, String countryName) {
        this.callingCode = callingCode;
    }

    public int getCallingCode() {
        return callingCode;
    }

    /**
     * Returns the list filled by the static block. Class initialization runs before any static
     * method executes, so callers always see the complete table.
     */
    public static List<CountryCode> getCountries()
    {
        return countries;
    }

    static {
        // Rows are added in plain character order of their names. Names containing an accented
        // letter sort by that letter's code value, which is above every plain letter. So Côte
        // d'Ivoire comes after Czech Republic, Réunion after Rwanda, São Tomé and Príncipe after
        // Syria, and Åland Islands last of all.
        countries = new ArrayList<>();

        countries.add(new CountryCode(93, "Afghanistan"));
        countries.add(new CountryCode(355, "Albania"));
        countries.add(new CountryCode(213, "Algeria"));
        // Code 1 first appears here and recurs on many later rows, among them Anguilla, Bahamas,
        // Barbados, Bermuda, Canada, Jamaica, Puerto Rico and United States. Any lookup keyed by
        // code 1 matches all of them.
        countries.add(new CountryCode(1, "American Samoa"));
        countries.add(new CountryCode(376, "Andorra"));
        countries.add(new CountryCode(244, "Angola"));
        countries.add(new CountryCode(1, "Anguilla"));
        countries.add(new CountryCode(1, "Antigua and Barbuda"));
        countries.add(new CountryCode(54, "Argentina"));
        countries.add(new CountryCode(374, "Armenia"));
        countries.add(new CountryCode(297, "Aruba"));
        countries.add(new CountryCode(247, "Ascension Island"));
        // 61 is shared with Christmas Island and Cocos [Keeling] Islands further down the table.
        countries.add(new CountryCode(61, "Australia"));
        countries.add(new CountryCode(43, "Austria"));
        countries.add(new CountryCode(994, "Azerbaijan"));
        countries.add(new CountryCode(1, "Bahamas"));
        countries.add(new CountryCode(973, "Bahrain"));
        countries.add(new CountryCode(880, "Bangladesh"));
        countries.add(new CountryCode(1, "Barbados"));
        countries.add(new CountryCode(375, "Belarus"));
        countries.add(new CountryCode(32, "Belgium"));
        countries.add(new CountryCode(501, "Belize"));
        countries.add(new CountryCode(229, "Benin"));
        countries.add(new CountryCode(1, "Bermuda"));
        countries.add(new CountryCode(975, "Bhutan"));
        countries.add(new CountryCode(591, "Bolivia"));
        countries.add(new CountryCode(387, "Bosnia and Herzegovina"));
        countries.add(new CountryCode(267, "Botswana"));
        countries.add(new CountryCode(55, "Brazil"));
        countries.add(new CountryCode(246, "British Indian Ocean Territory"));
        countries.add(new CountryCode(1, "British Virgin Islands"));
        countries.add(new CountryCode(673, "Brunei"));
        countries.add(new CountryCode(359, "Bulgaria"));
        countries.add(new CountryCode(226, "Burkina Faso"));
        countries.add(new CountryCode(257, "Burundi"));
        countries.add(new CountryCode(855, "Cambodia"));
        countries.add(new CountryCode(237, "Cameroon"));
        countries.add(new CountryCode(1, "Canada"));
        countries.add(new CountryCode(238, "Cape Verde"));
        // 599 appears again below for Curaçao.
        countries.add(new CountryCode(599, "Caribbean Netherlands"));
        countries.add(new CountryCode(1, "Cayman Islands"));
        countries.add(new CountryCode(236, "Central African Republic"));
        countries.add(new CountryCode(235, "Chad"));
        countries.add(new CountryCode(56, "Chile"));
        countries.add(new CountryCode(86, "China"));
        countries.add(new CountryCode(61, "Christmas Island"));
        countries.add(new CountryCode(61, "Cocos [Keeling] Islands"));
        countries.add(new CountryCode(57, "Colombia"));
        countries.add(new CountryCode(269, "Comoros"));
        countries.add(new CountryCode(243, "Congo [DRC]"));
        countries.add(new CountryCode(242, "Congo [Republic]"));
        countries.add(new CountryCode(682, "Cook Islands"));
        countries.add(new CountryCode(506, "Costa Rica"));
        countries.add(new CountryCode(385, "Croatia"));
        countries.add(new CountryCode(53, "Cuba"));
        // Curaçao sits after Cuba because 'r' follows 'b'. Its escaped letter comes later in the
        // name, so it does not affect its place.
        countries.add(new CountryCode(599, "Cura\u00e7ao"));
        countries.add(new CountryCode(357, "Cyprus"));
        countries.add(new CountryCode(420, "Czech Republic"));
        // Côte d'Ivoire stands after Czech Republic rather than beside Costa Rica, because the
        // escaped ô compares greater than any plain lowercase letter.
        countries.add(new CountryCode(225, "C\u00f4te d\u2019Ivoire"));
        countries.add(new CountryCode(45, "Denmark"));
        countries.add(new CountryCode(253, "Djibouti"));
        countries.add(new CountryCode(1, "Dominica"));
        countries.add(new CountryCode(1, "Dominican Republic"));
        countries.add(new CountryCode(593, "Ecuador"));
        countries.add(new CountryCode(20, "Egypt"));
        countries.add(new CountryCode(503, "El Salvador"));
        countries.add(new CountryCode(240, "Equatorial Guinea"));
        countries.add(new CountryCode(291, "Eritrea"));
        countries.add(new CountryCode(372, "Estonia"));
        countries.add(new CountryCode(251, "Ethiopia"));
        countries.add(new CountryCode(500, "Falkland Islands [Islas Malvinas]"));
        countries.add(new CountryCode(298, "Faroe Islands"));
        countries.add(new CountryCode(679, "Fiji"));
        // 358 is shared with Åland Islands, which is the final row.
        countries.add(new CountryCode(358, "Finland"));
        countries.add(new CountryCode(33, "France"));
        countries.add(new CountryCode(594, "French Guiana"));
        countries.add(new CountryCode(689, "French Polynesia"));
        countries.add(new CountryCode(241, "Gabon"));
        countries.add(new CountryCode(220, "Gambia"));
        countries.add(new CountryCode(995, "Georgia"));
        countries.add(new CountryCode(49, "Germany"));
        countries.add(new CountryCode(233, "Ghana"));
        countries.add(new CountryCode(350, "Gibraltar"));
        countries.add(new CountryCode(30, "Greece"));
        countries.add(new CountryCode(299, "Greenland"));
        countries.add(new CountryCode(1, "Grenada"));
        // 590 recurs below for Saint Barthélemy and Saint Martin.
        countries.add(new CountryCode(590, "Guadeloupe"));
        countries.add(new CountryCode(1, "Guam"));
        countries.add(new CountryCode(502, "Guatemala"));
        // 44 is shared by Guernsey, Isle of Man, Jersey and United Kingdom.
        countries.add(new CountryCode(44, "Guernsey"));
        countries.add(new CountryCode(224, "Guinea"));
        countries.add(new CountryCode(245, "Guinea-Bissau"));
        countries.add(new CountryCode(592, "Guyana"));
        countries.add(new CountryCode(509, "Haiti"));
        countries.add(new CountryCode(504, "Honduras"));
        countries.add(new CountryCode(852, "Hong Kong"));
        countries.add(new CountryCode(36, "Hungary"));
        countries.add(new CountryCode(354, "Iceland"));
        countries.add(new CountryCode(91, "India"));
        countries.add(new CountryCode(62, "Indonesia"));
        countries.add(new CountryCode(98, "Iran"));
        countries.add(new CountryCode(964, "Iraq"));
        countries.add(new CountryCode(353, "Ireland"));
        countries.add(new CountryCode(44, "Isle of Man"));
        countries.add(new CountryCode(972, "Israel"));
        // 39 recurs below for Vatican City.
        countries.add(new CountryCode(39, "Italy"));
        countries.add(new CountryCode(1, "Jamaica"));
        countries.add(new CountryCode(81, "Japan"));
        countries.add(new CountryCode(44, "Jersey"));
        countries.add(new CountryCode(962, "Jordan"));
        // 7 is shared by Kazakhstan and Russia.
        countries.add(new CountryCode(7, "Kazakhstan"));
        countries.add(new CountryCode(254, "Kenya"));
        countries.add(new CountryCode(686, "Kiribati"));
        countries.add(new CountryCode(965, "Kuwait"));
        countries.add(new CountryCode(996, "Kyrgyzstan"));
        countries.add(new CountryCode(856, "Laos"));
        countries.add(new CountryCode(371, "Latvia"));
        countries.add(new CountryCode(961, "Lebanon"));
        countries.add(new CountryCode(266, "Lesotho"));
        countries.add(new CountryCode(231, "Liberia"));
        countries.add(new CountryCode(218, "Libya"));
        countries.add(new CountryCode(423, "Liechtenstein"));
        countries.add(new CountryCode(370, "Lithuania"));
        countries.add(new CountryCode(352, "Luxembourg"));
        countries.add(new CountryCode(853, "Macau"));
        countries.add(new CountryCode(389, "Macedonia [FYROM]"));
        countries.add(new CountryCode(261, "Madagascar"));
        countries.add(new CountryCode(265, "Malawi"));
        countries.add(new CountryCode(60, "Malaysia"));
        countries.add(new CountryCode(960, "Maldives"));
        countries.add(new CountryCode(223, "Mali"));
        countries.add(new CountryCode(356, "Malta"));
        countries.add(new CountryCode(692, "Marshall Islands"));
        countries.add(new CountryCode(596, "Martinique"));
        countries.add(new CountryCode(222, "Mauritania"));
        countries.add(new CountryCode(230, "Mauritius"));
        // 262 recurs below for Réunion.
        countries.add(new CountryCode(262, "Mayotte"));
        countries.add(new CountryCode(52, "Mexico"));
        countries.add(new CountryCode(691, "Micronesia"));
        countries.add(new CountryCode(373, "Moldova"));
        countries.add(new CountryCode(377, "Monaco"));
        countries.add(new CountryCode(976, "Mongolia"));
        countries.add(new CountryCode(382, "Montenegro"));
        countries.add(new CountryCode(1, "Montserrat"));
        // 212 recurs below for Western Sahara.
        countries.add(new CountryCode(212, "Morocco"));
        countries.add(new CountryCode(258, "Mozambique"));
        countries.add(new CountryCode(95, "Myanmar [Burma]"));
        countries.add(new CountryCode(264, "Namibia"));
        countries.add(new CountryCode(674, "Nauru"));
        countries.add(new CountryCode(977, "Nepal"));
        countries.add(new CountryCode(31, "Netherlands"));
        countries.add(new CountryCode(687, "New Caledonia"));
        countries.add(new CountryCode(64, "New Zealand"));
        countries.add(new CountryCode(505, "Nicaragua"));
        countries.add(new CountryCode(227, "Niger"));
        countries.add(new CountryCode(234, "Nigeria"));
        countries.add(new CountryCode(683, "Niue"));
        countries.add(new CountryCode(672, "Norfolk Island"));
        countries.add(new CountryCode(850, "North Korea"));
        countries.add(new CountryCode(1, "Northern Mariana Islands"));
        // 47 recurs below for Svalbard and Jan Mayen.
        countries.add(new CountryCode(47, "Norway"));
        countries.add(new CountryCode(968, "Oman"));
        countries.add(new CountryCode(92, "Pakistan"));
        countries.add(new CountryCode(680, "Palau"));
        countries.add(new CountryCode(970, "Palestine"));
        countries.add(new CountryCode(507, "Panama"));
        countries.add(new CountryCode(675, "Papua New Guinea"));
        countries.add(new CountryCode(595, "Paraguay"));
        countries.add(new CountryCode(51, "Peru"));
        countries.add(new CountryCode(63, "Philippines"));
        countries.add(new CountryCode(48, "Poland"));
        countries.add(new CountryCode(351, "Portugal"));
        countries.add(new CountryCode(1, "Puerto Rico"));
        countries.add(new CountryCode(974, "Qatar"));
        countries.add(new CountryCode(40, "Romania"));
        countries.add(new CountryCode(7, "Russia"));
        countries.add(new CountryCode(250, "Rwanda"));
        // Réunion follows Rwanda because é compares above every plain lowercase letter, including
        // 'w'.
        countries.add(new CountryCode(262, "R\u00e9union"));
        countries.add(new CountryCode(590, "Saint Barth\u00e9lemy"));
        // 290 recurs below for Tristan da Cunha.
        countries.add(new CountryCode(290, "Saint Helena"));
        countries.add(new CountryCode(1, "Saint Kitts and Nevis"));
        countries.add(new CountryCode(1, "Saint Lucia"));
        countries.add(new CountryCode(590, "Saint Martin"));
        countries.add(new CountryCode(508, "Saint Pierre and Miquelon"));
        countries.add(new CountryCode(1, "Saint Vincent and the Grenadines"));
        countries.add(new CountryCode(685, "Samoa"));
        countries.add(new CountryCode(378, "San Marino"));
        countries.add(new CountryCode(966, "Saudi Arabia"));
        countries.add(new CountryCode(221, "Senegal"));
        countries.add(new CountryCode(381, "Serbia"));
        countries.add(new CountryCode(248, "Seychelles"));
        countries.add(new CountryCode(232, "Sierra Leone"));
        countries.add(new CountryCode(65, "Singapore"));
        countries.add(new CountryCode(1, "Sint Maarten"));
        countries.add(new CountryCode(421, "Slovakia"));
        countries.add(new CountryCode(386, "Slovenia"));
        countries.add(new CountryCode(677, "Solomon Islands"));
        countries.add(new CountryCode(252, "Somalia"));
        countries.add(new CountryCode(27, "South Africa"));
        countries.add(new CountryCode(82, "South Korea"));
        countries.add(new CountryCode(211, "South Sudan"));
        countries.add(new CountryCode(34, "Spain"));
        countries.add(new CountryCode(94, "Sri Lanka"));
        countries.add(new CountryCode(249, "Sudan"));
        countries.add(new CountryCode(597, "Suriname"));
        countries.add(new CountryCode(47, "Svalbard and Jan Mayen"));
        countries.add(new CountryCode(268, "Swaziland"));
        countries.add(new CountryCode(46, "Sweden"));
        countries.add(new CountryCode(41, "Switzerland"));
        countries.add(new CountryCode(963, "Syria"));
        // São Tomé and Príncipe follows Syria because ã compares above 'y'.
        countries.add(new CountryCode(239, "S\u00e3o Tom\u00e9 and Pr\u00edncipe"));
        countries.add(new CountryCode(886, "Taiwan"));
        countries.add(new CountryCode(992, "Tajikistan"));
        countries.add(new CountryCode(255, "Tanzania"));
        countries.add(new CountryCode(66, "Thailand"));
        countries.add(new CountryCode(670, "Timor-Leste"));
        countries.add(new CountryCode(228, "Togo"));
        countries.add(new CountryCode(690, "Tokelau"));
        countries.add(new CountryCode(676, "Tonga"));
        countries.add(new CountryCode(1, "Trinidad and Tobago"));
        countries.add(new CountryCode(290, "Tristan da Cunha"));
        countries.add(new CountryCode(216, "Tunisia"));
        countries.add(new CountryCode(90, "Turkey"));
        countries.add(new CountryCode(993, "Turkmenistan"));
        countries.add(new CountryCode(1, "Turks and Caicos Islands"));
        countries.add(new CountryCode(688, "Tuvalu"));
        // U.S. Virgin Islands precedes Uganda because '.' compares below any letter.
        countries.add(new CountryCode(1, "U.S. Virgin Islands"));
        countries.add(new CountryCode(256, "Uganda"));
        countries.add(new CountryCode(380, "Ukraine"));
        countries.add(new CountryCode(971, "United Arab Emirates"));
        countries.add(new CountryCode(44, "United Kingdom"));
        // United States shares code 1 with Canada and the many Caribbean and Pacific rows listed
        // above.
        countries.add(new CountryCode(1, "United States"));
        countries.add(new CountryCode(598, "Uruguay"));
        countries.add(new CountryCode(998, "Uzbekistan"));
        countries.add(new CountryCode(678, "Vanuatu"));
        countries.add(new CountryCode(39, "Vatican City"));
        countries.add(new CountryCode(58, "Venezuela"));
        countries.add(new CountryCode(84, "Vietnam"));
        countries.add(new CountryCode(681, "Wallis and Futuna"));
        countries.add(new CountryCode(212, "Western Sahara"));
        countries.add(new CountryCode(967, "Yemen"));
        countries.add(new CountryCode(260, "Zambia"));
        countries.add(new CountryCode(263, "Zimbabwe"));
        // Åland Islands is last because Å compares above every plain letter. No later sort step
        // runs, so this position is final.
        countries.add(new CountryCode(358, "\u00c5land Islands"));
    }
}
