/*
 * Splits a string into lines on '\n'. Once input is exhausted, nextLine returns "" and
 * skipNextLine does nothing.
 */
package com.aldeno.ostrzegator;

class LineScanner{
    private final String in;
    private       int    p;
    private final int    l;
    LineScanner(String input_string){
        in=input_string;
        p=0;
        l=in.length();
    }
    String nextLine(){
        if(p>=l) return "";
        int e=p;
        while(e<l &&  in.charAt(e) != '\n') e++;
        String s=in.substring(p,e);
        // Steps past the newline; after a final line without one, p becomes l + 1, which still
        // counts as the end.
        p = e+1;
        return s;
    }

    void skipNextLine(){
        if(p>=l) return;
        int e=p;
        while(e<l &&  in.charAt(e) != '\n') e++;
        p = e+1;
    }

    boolean hasNextLine(){
        // A NUL character at the current position also ends the input.
        return p<l && in.charAt(p)!='\0';
    }
}
