/*
 * Turns a native NIC sample into per-second read and write byte rates by differencing it against
 * an earlier sample of the same NIC. It also records link speed, type and state. Objects come only
 * from wrap, which returns null for any other data type. process must run before the getters
 * return anything but defaults. Rates are stored in bytes per second, and the bit getters multiply
 * them by 8.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.kstat.jna.zbks_data;
import com.selsario.solaris.lib.kstat.jna.zbks_nic_stat_t;

public class NicStatData extends HeaderData implements KstatData {
    /**
     * process throws DATA_NOT_AVAILABLE when the native struct size differs from this value.
     */
    public static final int SIZE = 112;

    private final zbks_nic_stat_t nData;
    private long rbs;
    private long wbs;
    private NicType nicType;
    private NicState nicState;
    private long ifspeed;

    /**
     * process only ever sets IPMP or UNKNOWN.
     */
    public static enum NicType { UNKNOWN, PHYS, AGGR, IPMP, VLAN }

    public static enum NicState {
        DOWN(-1, "Unconfigured"), OFF(0, "Disconnected"), ON(1, "Online");
        private int code;
        private String state;

        private NicState(int codeValue, String stateName) {
            this.code = codeValue;
            this.state = stateName;
        }

        public int getCode() {
            return this.code;
        }

        public String getState() {
            return this.state;
        }

        /**
         * Linear search over the constants; returns null for any code other than -1, 0 or 1.
         */
        public static NicState fromCode(int code){
            for(NicState t : NicState.class.getEnumConstants()){
                if(t.code == code){ return t; }
            }
            return null;
        }

    }

    protected NicStatData(zbks_nic_stat_t d) {
        super(d.header);
        this.nData = d;
    }

    public static NicStatData wrap(zbks_data ksd) {
        if (ksd instanceof zbks_nic_stat_t) {
            return new NicStatData((zbks_nic_stat_t) ksd);
        }
        else {
            return null;
        }
    }

    @Override
    public void process(zbks_data previous) {
        if (nData.size() != SIZE)
            throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE);

        zbks_nic_stat_t old = null;
        long oStime = 0;
        long oRbytes = 0;
        long oWbytes = 0;
        String oName = "--";

        // Old counters are used only when previous is a NIC sample with the same name. Otherwise
        // they stay zero, so each rate becomes the whole counter divided by the full stime in
        // seconds.
        if (previous != null && previous instanceof zbks_nic_stat_t) {
            old = (zbks_nic_stat_t) previous;
            oName = StringUtil.nullTermStr(old.header.name);

            if (oName.equals(this.getName())) {
                oStime = old.header.stime;
                oRbytes = old.rbytes;
                oWbytes = old.wbytes;
            }
        }

        // Example: samples 3.5 seconds apart truncate to 3. If rbytes grew by 6000 in that time,
        // rbs is 2000.
        long difftime = (nData.header.stime - oStime) / NANOSEC; // Nanoseconds to seconds
        // A gap under one second truncates to 0 and becomes 1, which avoids dividing by zero. The
        // rate then equals the raw byte delta.
        difftime = (difftime > 0) ? difftime : 1; // Guard against samples taken within the same second

        this.rbs = ((nData.rbytes - oRbytes) / difftime); // kstat raw data in bytes
        this.wbs = ((nData.wbytes - oWbytes) / difftime);

        this.ifspeed = nData.ifspeed;

        // The type comes from the module name alone; any module other than "ipmp" gives UNKNOWN.
        this.nicType = (getModule().equals("ipmp")) ? NicType.IPMP : NicType.UNKNOWN;
        // link_state is narrowed to int; any value outside -1, 0 and 1 leaves nicState null.
        this.nicState = NicState.fromCode((int) nData.link_state);
    }

    public long getRbs() {
        return this.rbs;
    }

    public void setRbs(long value) {
        this.rbs = value;
    }

    /**
     * Bits per second: for example, rbs 2000 gives 16000.
     */
    public long getRbits() {
        return this.rbs * 8L;
    }

    public long getWbs() {
        return this.wbs;
    }

    public void setWbs(long value) {
        this.wbs = value;
    }

    public long getWbits() {
        return this.wbs * 8L;
    }

    public NicType getNicType() {
        return this.nicType;
    }

    public void setNicType(NicType type) {
        this.nicType = type;
    }

    public String getNicName() {
        return this.getName();
    }

    public NicState getNicState() {
        return this.nicState;
    }
    public void setNicState(NicState state) {
        this.nicState = state;
    }

    public long getIfspeed() {
        return this.ifspeed;
    }

    public void setIfspeed(long ifspeed) {
        this.ifspeed = ifspeed;
    }

    @Override
    public String getHeaderName() {
        return this.getName();
    }

    @Override
    public zbks_data getZbksData() {
        return this.nData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // The rbs and wbs labels print the bit rates from getRbits and getWbits, not the stored
        // byte rates.
        sb.append("NIC STAT DATA: ")
                .append("name=").append(this.getNicName())
                .append(", rbs=").append(this.getRbits())
                .append(" b/s, wbs=").append(this.getWbits())
                .append(" w/s, time=").append(this.getSnapTime())
                .append(", speed=").append(this.getIfspeed())
                .append(", state=").append(nicState.getState())
                .append("\n\n");

        // The header text comes first, followed by the NIC fields.
        return super.toString() + sb.toString();
    }
}
