/*
 * Static values shared across screens: own device token, coordinates and search filter.
 */
package it.dravoria.fastdating;

public class globale {

    public static String deviceToken = "";
    public static String longitudine = "";
    public static String latitudine = "";
    public static String ricerca = "";

}
