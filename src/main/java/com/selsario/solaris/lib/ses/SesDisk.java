/*
 * Tracks one disk slot in an SES enclosure: its owning chassis, bay number, up to MAX_PORT SAS
 * addresses, a SATA flag, the LED state and a derived device address. The disk state is not
 * stored; it is computed on each call from the bay number and the port addresses.
 * readDeviceAddress depends on that state and acts only for connected disks. It looks up a SATA
 * target for the first port address that resolves and builds the key address from the chassis's
 * backplane controller. Disks are ordered by SAS address, port by port.
 */
package com.selsario.solaris.lib.ses;

import static com.selsario.solaris.lib.ses.SesDiskState.SDS_BYPASSED;
import static com.selsario.solaris.lib.ses.SesDiskState.SDS_CONNECTED;
import static com.selsario.solaris.lib.ses.SesDiskState.SDS_INVALID;
import static com.selsario.solaris.lib.ses.SesDiskState.SDS_PULLEDOUT;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsario.solaris.lib.disk.LibZebiDisk;
import com.selsario.solaris.lib.ses.jna.zbses_led_color_t;

public class SesDisk implements Comparable<SesDisk> {
    /**
     * This sets the number of SAS address slots per disk, which sizes the address array and bounds
     * the port index that the address accessors accept.
     */
    public static final int MAX_PORT = 2;

    private final SesDevice chassis;
    private long sesBayNumber;
    /**
     * Holds one address per port, and a zero means that port has no address.
     */
    private final long[] sesSasAddress;
    private String keyDeviceAddress;
    private boolean isSata;
    private int ledState;

    public SesDisk(SesDevice chassisIn, long bayNumber, long sasAddress) {
        this.chassis = chassisIn;
        this.sesBayNumber = bayNumber;
        // Only port 0 starts with an address; the other ports stay zero until setSesSasAddress
        // fills them.
        this.sesSasAddress = new long[MAX_PORT];
        sesSasAddress[0] = sasAddress;
        for (int i = 1; i < MAX_PORT; i++) {
            sesSasAddress[i] = 0L;
        }
        this.ledState = zbses_led_color_t.ZBSES_LED_OFF.code;
    }

    void readDeviceAddress() {
        // Only a connected disk (bay not -1 and first nonzero address positive) gets a key
        // address; otherwise keyDeviceAddress keeps its previous value, which is null if it was
        // never set.
        if (getDiskState() != SDS_CONNECTED) return;

        String prefix = chassis.getBkplnController() + "t";
        for (long sa : sesSasAddress) {
            if (sa != 0) {
                // Ports are tried in order, each address passed as lowercase hex without leading
                // zeros (0x5000C500 gives "5000c500"); the first port whose lookup is non-null
                // wins and the rest are skipped.
                final String tport = LibZebiDisk.getSataTarget(
                        Long.toHexString(sa));
                if (tport != null) {
                    this.keyDeviceAddress = prefix + tport;
                    return;
                }
            }
        }
    }

    /** In JSON without the chassis' disk list, which holds this disk again. */
    @JsonIgnoreProperties("diskList")
    public SesDevice getChassis() {
        return chassis;
    }

    public void setSesBayNumber(long sesBayNumber) {
        this.sesBayNumber = sesBayNumber;
    }

    public long getSesBayNumber() {
        return sesBayNumber;
    }

    public long getSesSasAddress() {
        return getSesSasAddress(0);
    }

    public long getSesSasAddress(int index) {
        return sesSasAddress[index];
    }

    /**
     * Returns the value just stored; the index must be 0 to MAX_PORT-1, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public long setSesSasAddress(int index, long sa) {
        sesSasAddress[index] = sa;
        return sa;
    }

    public String getKeyDeviceAddress() {
        return keyDeviceAddress;
    }

    public void setSata(boolean isSata) {
        this.isSata = isSata;
    }

    public boolean isSata() {
        return isSata;
    }

    public boolean isJbodDisk() {
        return chassis.isJbod();
    }

    public int getLedState() {
        return ledState;
    }

    public void setLedState(int ledState) {
        this.ledState = ledState;
    }

    public SesDiskState getDiskState() {
        // A bay number of -1 marks a pulled-out disk and overrides any addresses still held.
        if (sesBayNumber == -1) {
            return SDS_PULLEDOUT;
        }
        // Only the first nonzero port decides: {0, 5} is connected, {-3, 5} is invalid, and all
        // zeros fall through to bypassed.
        for (long sa : sesSasAddress) {
            if (sa > 0) {
                return SDS_CONNECTED;
            }
            if (sa < 0) {
                return SDS_INVALID;
            }
        }
        return SDS_BYPASSED;
    }

    @Override
    public int compareTo(SesDisk other) {
        int ret = 0;
        // Ports are compared in order and the first port that differs decides. A set address sorts
        // after a zero one, and the comparison is signed, so negative addresses sort before
        // positive ones. Example: {0, 7} against {0, 3} gives 0 at port 0 and then 1 at port 1.
        for (int i = 0; i < sesSasAddress.length; i++) {
            if (sesSasAddress[i] != 0 && other.sesSasAddress[i] != 0) {
                if (sesSasAddress[i] == other.sesSasAddress[i]) {
                    ret = 0;
                } else {
                    ret = sesSasAddress[i] > other.sesSasAddress[i] ? 1 : -1;
                }
            } else if (sesSasAddress[i] != 0) {
                ret = 1;
            } else if (other.sesSasAddress[i] != 0) {
                ret = -1;
            } else {
                ret = 0;
            }
            if (ret != 0) {
                break;
            }
        }
        return ret;
    }
}
