/*
 * Wraps a native STMF logical-unit struct. process checks the struct size and copies the alias,
 * name and protocol strings out of it, ignoring the previous sample. An IOStatData attached
 * through SetIOStatData is carried along and appended by toString.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.kstat.jna.zbks_data;
import com.selsario.solaris.lib.kstat.jna.zbks_stmf_lu_t;

public class StmfStatData extends HeaderData implements KstatData {
    /**
     * process throws DATA_NOT_AVAILABLE when the native struct size differs from this value.
     */
    public static final int SIZE = 608;

    private final zbks_stmf_lu_t nData;
    private String stmfAlias;
    private String stmfName;
    private String stmfProto;
    private IOStatData ioStatData;

    protected StmfStatData(zbks_stmf_lu_t d) {
        super(d.header);
        this.nData = d;
    }

    /**
     * Returns null for any data type other than zbks_stmf_lu_t.
     */
    public static StmfStatData wrap(zbks_data ksd) {
        if (ksd instanceof zbks_stmf_lu_t) {
            return new StmfStatData((zbks_stmf_lu_t) ksd);
        }
        else {
            return null;
        }
    }

    @Override
    public void process(zbks_data previous) {
        // previous is not used; there are no rates to difference here.
        if (nData.size() != SIZE)
            throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE);

        stmfAlias = StringUtil.nullTermStr(nData.alias);
        stmfName = StringUtil.nullTermStr(nData.name);
        stmfProto = StringUtil.nullTermStr(nData.proto);
    }

    public String getStmfAlias() {
        return stmfAlias;
    }

    public String getStmfName() {
        return stmfName;
    }

    public String getStmfProto() {
        return stmfProto;
    }

    /**
     * Nothing else sets this, and toString calls ioStatData.toString, so it must be set before
     * printing.
     */
    public void SetIOStatData(IOStatData iosd)
    {
        this.ioStatData = iosd;
    }

    public IOStatData getIOStatData()
    {
        return this.ioStatData;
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
        sb.append("STMF LU STAT: ")
          .append("alias=").append(getStmfAlias()).append(", ")
          .append("name=").append(getStmfName()).append(", ")
          .append("proto=").append(getStmfProto()).append("\n")
          .append(ioStatData.toString());
        // Unlike the other data types here, the header text is not prepended.
        return sb.toString();
    }

}
