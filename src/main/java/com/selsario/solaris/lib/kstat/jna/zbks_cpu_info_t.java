package com.selsario.solaris.lib.kstat.jna;

import java.util.Arrays;
import java.util.List;

public class zbks_cpu_info_t extends zbks_data {

	public zbks_header_t header;
	/**
	 * A fixed 64-byte buffer; resizing it shifts chip_id away from its native offset.
	 */
	public byte brand_name[] = new byte[64]; // brand name
	public long chip_id;

	protected List getFieldOrder() {
		String ff[] = { "header", "brand_name", "chip_id" };
		return Arrays.asList(ff);
	}

	// TODO: query CPU model, #cores, #threads, etc

}
