/*
 * Looks up string resources through the Proximity singleton. If the lookup throws, it returns the
 * key wrapped in exclamation marks, such as "!42!".
 */
package com.sellevo.Proximity;

public class Messages {

    private Messages(){
    }

    public static String get(int key){
        String result;
        try {
            result = Proximity.getInstance().getString(key);
        } catch (Exception e) {
            result = "!" + key + "!";
        }
        return result;
    }

}
