package com.dalbetra.ubersvn.constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Countries and states offered by the billing address forms. */
public class GeoOptions {

    private static final String PLEASE_SELECT = "---Please select one---";

    private static final List<String> countries = new ArrayList<String>();

    private static final List<String> usStates = Collections.unmodifiableList(Arrays.asList(PLEASE_SELECT,
            "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut", "Delaware",
            "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois", "Indiana", "Iowa",
            "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts", "Michigan", "Minnesota",
            "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire", "New Jersey",
            "New Mexico", "New York", "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon",
            "Pennsylvania", "Rhode Island", "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah",
            "Vermont", "Virginia", "Washington", "West Virginia", "Wisconsin", "Wyoming"));

    private static final List<String> canadaStates = Collections.unmodifiableList(Arrays.asList(PLEASE_SELECT,
            "Alberta", "British Columbia", "Manitoba", "New Brunswick", "Newfoundland and Labrador",
            "Northwest Territories", "Nova Scotia", "Nunavut", "Ontario", "Prince Edward Island", "Quebec",
            "Saskatchewan", "Yukon"));

    static {
        for (String code : Locale.getISOCountries()) {
            countries.add(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
        }
        Collections.sort(countries);
    }

    public static List<String> getCountries() {
        return Collections.unmodifiableList(countries);
    }

    public static List<String> getUsStates() {
        return usStates;
    }

    public static List<String> getCanadaStates() {
        return canadaStates;
    }
}
