/*
 * Strips CR and LF characters and their %0d and %0a encodings from a value's string form and adds
 * a fixed prefix for logging. For example, a\r\n%0ab becomes "this is Log: ab". The argument must
 * be non-null, because toString is called on it.
 */
package com.huawei.wcc;

public class Util
{   
    /**
     * Universal method for delete special characters
     * 
     * @param tobeFormat to be formatted string
     * @return filtered log string
     */
    public static <T> String logFilter( T tobeFormat )
    {
        String formattedToString = tobeFormat.toString();
        
        if(formattedToString.indexOf("%0d") != -1) 
        {
            formattedToString = formattedToString.replaceAll("%0d" , "");
        }
    
        if(formattedToString.indexOf("\r") != -1) 
        {
            formattedToString = formattedToString.replaceAll("\r" , "");
        }
    
        if(formattedToString.indexOf("%0a") != -1) 
        {
            formattedToString = formattedToString.replaceAll("%0a" , "");
        }
    
        if(formattedToString.indexOf("\n") != -1) 
        {
            formattedToString = formattedToString.replaceAll("\n" , "");
        }
        return "this is Log: " + formattedToString ;
    }
}
