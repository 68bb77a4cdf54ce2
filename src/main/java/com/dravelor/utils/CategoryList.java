/*
 * Builds a fixed list of nineteen marketplace categories once, at class load, in display order,
 * and hands them out by index or as a copy of the list. Each entry pairs subcategory data with a
 * value slot. Plain categories get a String[] of subcategory names, or null, and a single Integer.
 * Filterable ones get a TreeMap from filter group to option strings. Several entries get a
 * LinkedHashMap with an Integer per subcategory or option. Readers must check the runtime type of
 * both Object slots, since getSubcategories and getFilters return Object.
 */
package com.dravelor.utils;

import com.dravelor.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class CategoryList {

    /**
     * Shared by all callers; it is filled only by the static block, and no method here adds or
     * removes entries afterwards.
     */
    private static List<Category> categories;

    static {
        // Insertion order defines the index used by getCategory, so inserting or reordering
        // entries shifts every later index; for example, Baby is 1 and Antiquitäten is 18.
        categories = new ArrayList<>();

        //Autos
        categories.add(new Category(new String[] {"Fahrzeuge", "Motorräder", "Ersatzteile", "Zubehör", "Tuning"}, R.drawable.car_motorcycle_white, R.drawable.car_motorcycle_color, "Auto & Motorrad", new LinkedHashMap<String, Integer>(){{
            // The anonymous LinkedHashMap subclass keeps insertion order, so iterating these
            // values follows the same order as the subcategory array above.
            put("Fahrzeuge", 25000);
            put("Motorräder", 15000);
            put("Ersatzteile", 5000);
            put("Zubehör", 3000);
            put("Tuning", 5000);
        }}));

        //Baby
        Map<String, String[]> babyFilters = new TreeMap<>();
        // TreeMap orders filter groups by key, not by insertion, so "Geschlecht" comes before
        // "Größen" when iterated.
        babyFilters.put("Geschlecht", new String[]{"Weiblich", "Männlich"});
        babyFilters.put("Größen", new String[]{"42", "44", "46", "50", "56", "62", "68", "74", "80", "86", "92", "98"});
        // Here the filter map goes into the subcategories slot and a lone Integer into the filters
        // slot, unlike the array-plus-map layout of the car entry.
        categories.add(new Category(babyFilters, R.drawable.baby_white, R.drawable.baby_color, "Baby", 1500));

        //Baumarkt
        categories.add(new Category(new String[]{"Werkzeug", "Renovieren"}, R.drawable.buildmarket_white, R.drawable.buildmarket_color, "Baumarkt", 2000));

        //Beauty
        categories.add(new Category(null, R.drawable.beauty_white, R.drawable.beauty_color, "Beauty", 500));

        //Bekleidung
        Map<String, String[]> bekleidungFilters = new TreeMap<>();
        bekleidungFilters.put("Geschlecht", new String[]{"Weiblich", "Männlich"});
        bekleidungFilters.put("Größen", new String[]{"XS", "S", "M", "L", "XL", "XXL"});
        categories.add(new Category(bekleidungFilters, R.drawable.clothes_white, R.drawable.clothes_color, "Bekleidung", 1000));

        //Schuhe
        Map<String, String[]> schuheFilters = new TreeMap<>();
        schuheFilters.put("Geschlecht", new String[]{"Weiblich", "Männlich"});
        schuheFilters.put("Größen", new String[]{"35", "36", "37", "38", "39", "40", "41", "42", "43", "44", "45", "46", "47", "48"});
        categories.add(new Category(schuheFilters, R.drawable.shoes_white, R.drawable.shoes_color, "Schuhe", 500));

        //Books, magazines and comics
        categories.add(new Category(new String[]{"Romane", "Lehrbücher", "Magazine & Comics"}, R.drawable.books_white, R.drawable.books_color, "Bücher", 250));

        //Computer and accessories
        categories.add(new Category(new String[]{"Notebook", "PC", "Zubehör", "Ersatzteile"}, R.drawable.computer_equipment_white, R.drawable.computer_equipment_color, "Computer & Zubehör", new LinkedHashMap<String, Integer>(){{
            put("Notebook", 2500);
            put("PC", 2500);
            put("Zubehör", 1000);
            put("Ersatzteile", 1000);
        }}));

        //DVDs & Blue Ray
        categories.add(new Category(new String[]{"DVD", "Blu-ray"}, R.drawable.dvd_bluray_white, R.drawable.dvd_bluray_color, "DVD & Blu-ray", 100));

        //Electronics & photography
        categories.add(new Category(new String[]{"Handys", "Kameras", "Gadgets", "Hobby-Elektronik"}, R.drawable.electronic_photo_white, R.drawable.electronic_photo_color, "Elektronik & Foto", new LinkedHashMap<String, Integer>(){{
            put("Handys", 1000);
            put("Kameras", 1500);
            put("Gadgets", 600);
            put("Hobby-Elektronik", 1000);
        }}));

        //Games & consols
        categories.add(new Category(new String[]{"Handheld", "PC", "Konsole"}, R.drawable.videogames_white, R.drawable.videogames_color, "Videospiele", 100));

        //Home and garden
        categories.add(new Category(new String[]{"Deko", "Möbilierung", "Gartenwerkzeuge", "Gartenutensilien"}, R.drawable.home_garden_white, R.drawable.home_garden_color, "Haus & Garten", 2500));

        //Tickets and vouchers
        categories.add(new Category(new String[]{"Tickets", "Gutscheine"}, R.drawable.tickets_vouchers_white, R.drawable.tickets_vouchers_color, "Tickets & Gutscheine", 500));

        //Musik CDs & Vinyl
        categories.add(new Category(new String[]{"CDs", "Vinyl"}, R.drawable.musiccds_vinyl_white, R.drawable.musiccds_equipment_color, "Musik CDs & Vinyl", 200));

        //Musical Instruments and equipment
        categories.add(new Category(new String[]{"Instrumente", "Zubehör"}, R.drawable.musicalinstruments_white, R.drawable.instruments_color, "Musikinstrumente & Equipment", 5000));

        //Jewelry
        Map<String, String[]> jewelryFilters = new TreeMap<>();
        jewelryFilters.put("Geschlecht", new String[]{"Weiblich", "Männlich"});
        jewelryFilters.put("Schmucktypen", new String[]{"Ketten", "Uhren", "Armbänder", "Ringe"});
        // This value map is keyed by the Schmucktypen options, not by the filter group names held
        // in jewelryFilters.
        categories.add(new Category(jewelryFilters, R.drawable.jewellery_white, R.drawable.jewellery_color, "Schmuck", new LinkedHashMap<String, Integer>(){{
            put("Ketten", 1000);
            put("Uhren", 1500);
            put("Armbänder", 500);
            put("Ringe", 500);
        }}));

        //Toys
        Map<String, String[]> toysFilters = new TreeMap<>();
        // "Alter" sorts before "Geschlecht", so for toys the age group iterates first, while the
        // other filter maps start with "Geschlecht".
        toysFilters.put("Alter", new String[]{"0-6 Monate", "6-12 Monate", "1+", "2+", "3+", "4+", "5+", "8+", "10+", "12+"});
        toysFilters.put("Geschlecht", new String[]{"Weiblich", "Männlich"});
        categories.add(new Category(toysFilters, R.drawable.toys_white, R.drawable.toys_color, "Spielzeug", 250));

        //Sports and freetime
        Map<String, String[]> sportFilters = new TreeMap<>();
        sportFilters.put("Geschlecht", new String[]{"Weiblich", "Männlich"});
        sportFilters.put("Unterkategorie", new String[]{"Fitness", "Kleidung", "Gadgets"});
        // The keys mirror the Unterkategorie options, so looking up a chosen Unterkategorie value
        // finds its Integer.
        categories.add(new Category(sportFilters, R.drawable.sport_freetime_white, R.drawable.sport_freetime_color, "Sport & Freizeit", new LinkedHashMap<String, Integer>(){{
            put("Fitness", 2000);
            put("Kleidung", 800);
            put("Gadgets", 1500);
        }}));

        //Antiquitäten
        categories.add(new Category(null, R.drawable.antiques_white, R.drawable.antiques_color, "Antiquitäten", 2500));
    }

    /**
     * The index follows insertion order in the static block; values outside 0..18 throw
     * IndexOutOfBoundsException from ArrayList.get.
     */
    public static Category getCategory(int index){
        return categories.get(index);
    }

    public static ArrayList<Category> getCategories(){
        // Each call returns a new list, so callers may sort or remove entries without touching the
        // shared list; the Category objects themselves stay shared.
        ArrayList<Category> copy = new ArrayList(categories);
        return copy;
    }
}
