package com.sellevo.Proximity;

public class Messages {

    private Messages(){
    }

    public static String get(int key){
        String result;
        try {
            result = Proximity.getInstance().getString(key);
        } catch (Exception e) {
            result = new StringBuilder().append('!').append(Integer.toString(key)).append('!').toString();
        }
        return result;
    }

}
