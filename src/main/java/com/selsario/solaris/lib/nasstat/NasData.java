/*
 * Turns two cumulative NAS snapshots, old and new, into per-second rates and average latencies.
 * process() takes the elapsed whole seconds from the snapshots' nanosecond times, subtracts each
 * counter, and stores the results in fields that the getters and forDebug() read. Until process()
 * runs, or when the old snapshot is null, every result stays zero.
 */
package com.selsario.solaris.lib.nasstat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NasData implements BaseStat {
	protected Logger logger = LoggerFactory.getLogger(NasData.class);

	private final BaseNasStatData oldData;
	private final BaseNasStatData newData;

	private long read_iops;
	private long rbs;
	private long read_latency;
	private long write_iops;
	private long wbs;
	private long write_latency;
	private long readios;
	private long writeios;

	public NasData(BaseNasStatData oldData, BaseNasStatData newData) {
		this.oldData = oldData;
		this.newData = newData;
	}

	@Override
	public void process() {
		// With no earlier snapshot there is nothing to diff, so all results keep their zero
		// values.
		if (oldData == null) {
			return;
		}

		// elapsed seconds between the two nanosecond snapshot times
		long difftime = 0;
		// The old snapshot is cast to the same subclass as the new one, so both must be of one
		// type or the cast throws ClassCastException.
		if (newData instanceof VMSmbStatData) {
			VMSmbStatData oldVmSmbData = (VMSmbStatData) oldData;
			VMSmbStatData newVmSmbData = (VMSmbStatData) newData;

			logger.debug("New VmSmbData: {}.", newVmSmbData);
			logger.debug("Old VmSmbData: {}.", oldVmSmbData);
			difftime = (newVmSmbData.getSvdSnaptime() - oldVmSmbData.getSvdSnaptime()) / NANOSEC;
		} else {
			NasStatData oldNasData = (NasStatData) oldData;
			NasStatData newNasData = (NasStatData) newData;

			logger.debug("New NasData: {}.", newNasData);
			logger.debug("Old NasData: {}.", oldNasData);
			difftime = (newNasData.getNsd_snaptime() - oldNasData.getNsd_snaptime()) / NANOSEC;
		}

		// Integer division truncates gaps under one second to zero, and clamping to 1 avoids
		// dividing by zero. For example, snapshots 0.4e9 ns apart give 0, which becomes 1.
		if (difftime <= 0) {
			difftime = 1;
		}

		readios = newData.getRdops() - oldData.getRdops();
		writeios = newData.getWrops() - oldData.getWrops();
		long rlat = newData.getRdlat() - oldData.getRdlat();
		long wlat = newData.getWrlat() - oldData.getWrlat();

		// Byte deltas are divided by the seconds, then multiplied by 8. For example, 1000 bytes
		// between snapshots 2.5e9 ns apart gives difftime 2, 500 per second, and rbs 4000.
		rbs = ((newData.getRdbytes() - oldData.getRdbytes()) / difftime) * 8;
		wbs = ((newData.getWrbytes() - oldData.getWrbytes()) / difftime) * 8;
		read_iops = readios / difftime;
		write_iops = writeios / difftime;
		// Latency is the latency counter delta averaged per operation. When an interval has no
		// operations, the field keeps its earlier value.
		if (readios != 0) {
			read_latency = rlat / readios;
		}

		if (writeios != 0) {
			write_latency = wlat / writeios;
		}

	}

	public long getRead_iops() {
		return read_iops;
	}

	public long getRbs() {
		return rbs;
	}

	public long getRead_latency() {
		return read_latency;
	}

	public long getWrite_iops() {
		return write_iops;
	}

	public long getWbs() {
		return wbs;
	}

	public long getWrite_latency() {
		return write_latency;
	}

	public long getReadios() {
		return readios;
	}

	public long getWriteios() {
		return writeios;
	}

	@Override
	public String forDebug() {
		StringBuilder sb = new StringBuilder();
		if (newData instanceof VMSmbStatData) {
			sb.append("VmSmbData: ");
		} else {
			sb.append("NasData: ");
		}

		sb.append("rbs=").append(rbs).append(", wbs=").append(wbs).append(", read_iops=").append(read_iops).append(", write_iops=").append(write_iops).append(", read_latency=")
				.append(read_latency).append(", write_latency=").append(write_latency).append("\n\n");
		return sb.toString();
	}

}
