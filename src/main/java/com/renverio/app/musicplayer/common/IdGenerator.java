package com.renverio.app.musicplayer.common;

public class IdGenerator {

    static long lastSecond;
    static long sequence;

    /**
     * IDs are the epoch second times 10^9 plus a per-second sequence. Second 5 yields 5000000000,
     * then 5000000001, and so on.
     */
    public static long nextId(){
        long nowSecond = System.currentTimeMillis() / 1000L;
        long baseId = nowSecond * 1000000000L;
        // lastSecond holds the scaled base, not the raw second, so it is compared against baseId.
        if(lastSecond != baseId){
            lastSecond = baseId;
            sequence = 0;
            return lastSecond;
        }
        return baseId + ++sequence;
    }

}
