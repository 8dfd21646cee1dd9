/*
 * Native pool state codes with display labels; LibZFS compares a config's state against the
 * DESTROYED code to skip destroyed pools.
 */
package org.jvnet.solaris.libzfs;

public enum PoolState {
    POOL_STATE_ACTIVE(0, "Active"), 
    POOL_STATE_EXPORTED(1, "Exported"), 
    POOL_STATE_DESTROYED(2, "Destroyed"),  
    POOL_STATE_SPARE(3, "Spare"), 
    POOL_STATE_L2CACHE(4, "L2Cache"),
    POOL_STATE_UNINITIALIZED(5, "Uninitialized"),
    POOL_STATE_UNAVAIL(6, "Unavailable"),
    POOL_STATE_POTENTIALLY_ACTIVE(7, "Potentially Active");

    
    public final int code;
    public final String state;
    PoolState(int c, String s) {
        code = c;
        state = s;
    }

    /**
     * Scans the constants in order; an unknown code returns null instead of throwing.
     */
    static PoolState fromCode(int c){
        for(PoolState t : PoolState.class.getEnumConstants())
            if(t.code==c) return t;
        return null;
    }
}
