/*
 * A Guava cache loader that builds a concern from the "DEFAULT" template, using the two parts of a
 * "first/second" key.
 */
package com.evdavo.ezcnet;

import com.google.common.cache.CacheLoader;

class ResourceCacheLoader extends CacheLoader {

    // Key format: "<first part>/<second part>"
    public Concern loadValue(String arg0) {
        // Splits at the first slash, so "a/b/c" gives "a" and "b/c". A key with no slash makes
        // substring throw.
        int slashPos = arg0.indexOf("/");
        return ConcernProcessor.getNewConcernFromTemplate("DEFAULT", arg0.substring(0, slashPos),
                arg0.substring(slashPos + 1));
    }

    public Object load(Object arg0) {
        // The raw cache interface passes an Object, which is cast to String here.
        return loadValue((String) arg0);
    }

}
