/*
 * Holds one MMS attachment as base64 characters plus a type string; the getter returns the stored
 * array itself, so MmsMessage can clear it before serialising.
 */
package com.elnebex.android.client.backup.smsmms.data;

import java.io.Serializable;

public class MmsFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private char[] base64EncodedCharArray;
    private String type;

    public void setBase64EncodedFileChars(char[] base64EncodedCharArray){
        this.base64EncodedCharArray = base64EncodedCharArray;
    }

    public char[] getBase64EncodedChars(){
        return base64EncodedCharArray;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
