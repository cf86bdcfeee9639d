/*
 * A mutable Map.Entry over a String key and String value; getKey and getValue delegate to the
 * typed accessors.
 */
package com.evdavo.storage.btree;

import java.util.Map;

public class KeyValueEntry implements Map.Entry {

    private String key=null;
    
    private String value=null;
    
    public KeyValueEntry(String key, String value)
    {
       this.key=key;
       this.value=value;
    }
    
    
    
    public String keyString() {
        return this.key;
    }

    public String valueString() {
        return value;
    }

    /**
     * Returns the new value, unlike setValue, which returns the previous one.
     */
    public String setValueString(String value) {
        this.value=value;
        return value;
    }

    @Override
    public Object getValue() {
        return valueString();
    }


    @Override
    public Object getKey() {
        return this.keyString();
    }


    /**
     * The argument is cast to String, so any other type throws ClassCastException. Returns the
     * previous value.
     */
    @Override
    public Object setValue(Object value) {
        String old = this.value;
        this.setValueString((String)value);
        return old;
    }




}
