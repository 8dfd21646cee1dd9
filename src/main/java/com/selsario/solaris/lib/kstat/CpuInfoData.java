/*
 * Wraps a native CPU info kstat and, on process, copies the brand name and chip id out of it. The
 * previous snapshot is ignored because neither value is a rate.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.kstat.jna.zbks_cpu_info_t;
import com.selsario.solaris.lib.kstat.jna.zbks_data;

public class CpuInfoData extends HeaderData implements KstatData {
	public static final int	SIZE = 152;

	private final zbks_cpu_info_t nData;

	private String brandName;
	private long chipId;

	protected CpuInfoData(zbks_cpu_info_t d) {
		super(d.header);
		nData = d;
	}

	/**
	 * Returns null when ksd is not CPU info data.
	 */
	public static CpuInfoData wrap(zbks_data ksd) {
		if (ksd instanceof zbks_cpu_info_t) {
			return new CpuInfoData((zbks_cpu_info_t) ksd);
		}
		return null;
	}

	@Override
	public void process(zbks_data previous) {
		// A size other than SIZE bytes means the native layout does not match, so KstatException
		// DATA_NOT_AVAILABLE is thrown and brandName and chipId stay unset.
		if (nData.size() != SIZE) {
			throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE);
		}

		brandName = StringUtil.nullTermStr(nData.brand_name);
		chipId 		= nData.chip_id;
	}

	public String getBrandName() {
		return brandName;
	}
	public long getChipId() {
		return chipId;
	}

	@Override
	public zbks_data getZbksData() {
		return nData;
	}

	@Override
	public String getHeaderName() {
		return getName();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CPU INFO DATA: ")
		.append("brand=").append(brandName).append(", ")
		.append("chipId=").append(chipId)
		.append("\n\n");
		return super.toString() + sb.toString();
	}
}
