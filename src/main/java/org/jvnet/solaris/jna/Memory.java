/*
 * Subclass of JNA Memory whose dispose is synchronized, so concurrent releases run one at a time.
 */
package org.jvnet.solaris.jna;

public class Memory extends com.sun.jna.Memory {
    public Memory(long s) {
        super(s);
    }
    public synchronized void dispose() { super.dispose(); }
}
