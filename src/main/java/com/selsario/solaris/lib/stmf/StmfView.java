/*
 * Immutable summary of one view entry, with the group name replaced by "All" when the entry covers
 * every host or every target.
 */
package com.selsario.solaris.lib.stmf;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.stmf.jna.stmfViewEntry;

public class StmfView {
	private final int index;
	private final String hostGroup;
	private final String targetGroup;
	private final short lun;
	private final boolean readOnly;

	public StmfView(stmfViewEntry view) {
		this.index = view.veIndex;
		this.hostGroup = 
				view.allHosts ? "All" : StringUtil
						.nullTermStr(view.hostGroup);
		this.targetGroup =
				view.allTargets ? "All" : StringUtil
						.nullTermStr(view.targetGroup);
		// The LUN is the low six bits of the first byte followed by the whole second byte; for
		// example, bytes 0x41 and 0x05 give (0x01<<8)|0x05 = 261, and the largest possible value,
		// 0x3FFF, still fits a positive short.
		short tmp = (short) ((view.luNbr[0] & 0x3f) << 8);
		tmp |= (short) (view.luNbr[1] & 0xff);
		this.lun = tmp;
		this.readOnly = view.isReadOnly;
	}
	public int getIndex() {
		return index;
	}
	public String getHostGroup() {
		return hostGroup;
	}
	public String getTargetGroup() {
		return targetGroup;
	}
	public short getLun() {
		return lun;
	}
	public boolean getReadOnly() {
		return readOnly;
	}
}
