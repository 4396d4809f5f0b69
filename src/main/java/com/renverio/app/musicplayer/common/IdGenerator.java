/*
 * Produces long ids from the current second times 10^9 plus a per-second counter.
 */
package com.renverio.app.musicplayer.common;

public class IdGenerator {

    static long lastBaseId;
    static long sequence;

    /**
     * The first call in a new second returns the base itself and resets the counter; later calls
     * in that second add 1, 2 and so on. At second 5 the ids run 5000000000, 5000000001,
     * 5000000002.
     */
    public static long nextId(){
        long nowSecond = System.currentTimeMillis() / 1000L;
        long baseId = nowSecond * 1000000000L;
        if(lastBaseId != baseId){
            lastBaseId = baseId;
            sequence = 0;
            return lastBaseId;
        }
        return baseId + ++sequence;
    }

}
