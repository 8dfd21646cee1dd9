package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.dladm.DataLinkClass;
import com.selsario.solaris.lib.dladm.LibDladm;
import com.selsario.solaris.lib.dladm.Link;
import com.selsario.solaris.lib.kstat.KstatData;
import com.selsario.solaris.lib.kstat.KstatType;
import com.selsario.solaris.lib.kstat.NicStatData;
import com.selsario.solaris.lib.kstat.jna.zbks_nic_stat_t;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves NIC_STAT and IPMP_STAT samples as NicStatData and fills in each link's type from the
 * dladm link map.
 */
public class NicStat extends KstatDataStat {

	/**
	 * Link map keyed by link name. It is loaded at construction and reloaded only when a sample
	 * names a link that is not in it.
	 */
	private Map<String, Link> linkMap;

	/***
	 * Responsible for building a mapping between a KstatData (IOStat) interval data and
	 * objects of NicStatData type. NicStat object also provides methods for retrieving stat of
	 * NIC/link interfaces of types {@link KstatType#NIC_STAT} and {@link KstatType#IPMP_STAT}
	 * using getStatData()/getStatData(type) APIs. For e.g., it provide API for retrieving
	 * utilization stat of only physical NIC links.
	 */

	/***
	 * Constructs a NicStat object using the NicStatData of type {@link KstatType#NIC_STAT}
	 * and {@link KstatType#IPMP_STAT}.
	 */
	public NicStat() {
		super(new KstatType[] {KstatType.NIC_STAT, KstatType.IPMP_STAT});
		readLinkMap();
	}

	/***
	 * @param interval Data refresh interval
	 * @see NicStat#NicStat()
	 */
	public NicStat(int interval) {
		super(new KstatType[] { KstatType.NIC_STAT, KstatType.IPMP_STAT }, interval);
		
		readLinkMap();
	}

	private void readLinkMap() {
		linkMap = LibDladm.getLinkMap();
	}

	@Override
	public List<NicStatData> getStatData() {
		List<NicStatData> mergeData = new ArrayList<NicStatData>();
		// Entries are merged in arrType order, so all NIC_STAT entries come before the IPMP_STAT
		// ones.
		for (KstatType t : arrType) {
			mergeData.addAll(getStatData(t));
		}
		return mergeData;
	}

	@Override
	public List<NicStatData> getStatData(KstatType type) {
		// By default, links whose state is not ON are left out.
		return getStatData(type, true);
	}

	/***
	 * Returns the associated IO stats data of the provided KstatType.
	 * 
	 * @param type
	 *            The stat type of network data
	 * @param filterOffline
	 *            Indicate whether to filter out the offline interfaces
	 * @return the stats of the known links of the given type
	 */
	public List<NicStatData> getStatData(KstatType type, boolean filterOffline) {
		List<NicStatData> retData = new ArrayList<NicStatData>();

		List<KstatData> ksdL = dataMap.get(type);

		// There is no sample for this type yet, so an empty list is returned.
		if (ksdL == null) {
			return retData;

		}

		for (KstatData ksd : ksdL) {
			NicStatData Nsd = (NicStatData) ksd;
			// Links that are not ON are skipped before classification, so their type stays
			// unresolved.
			if (filterOffline && Nsd.getNicState() != NicStatData.NicState.ON) {
				logger.debug("Network link {} is OFF", Nsd.getName());
				continue;
			}
			logger.debug("{}", Nsd);
			// The resolved type is written back onto the cached data object, so each sample is
			// looked up only once.
			if (Nsd.getNicType() == NicStatData.NicType.UNKNOWN) {
				Link link = linkMap.get(Nsd.getName());
				// An unrecognised link is dropped from this result after the map is reloaded. It
				// can appear on a later call if the new map has it.
				if (link == null) {
					logger.info("Network link {} is not recognised, refreshing link map", Nsd.getName());
					readLinkMap();
					continue;
				}
				// Link classes other than phys, aggr and vlan leave the type UNKNOWN.
				if (link.getLinkClass().equals(DataLinkClass.DATALINK_CLASS_PHYS.getType())) {
					Nsd.setNicType(NicStatData.NicType.PHYS);
				} else if (link.getLinkClass().equals(DataLinkClass.DATALINK_CLASS_AGGR.getType())) {
					Nsd.setNicType(NicStatData.NicType.AGGR);
				} else if (link.getLinkClass().equals(DataLinkClass.DATALINK_CLASS_VLAN.getType())) {
					Nsd.setNicType(NicStatData.NicType.VLAN);
				}

			}

			retData.add(Nsd);
		}
		return retData;
	}

	/**
	 * Returns the cummulative stat data for all the supported NIC physical links{
	 * {@link NicType#PHYS} and {@link NicType#UNKNOWN} on this system.
	 * 
	 * @return cummulative IOStatData for all physical NIC supported on this
	 *         system
	 */
	public NicStatData getCummUtilStatData(List<NicStatData> nicStatList) {
		// sum the stats of the physical and unknown links
		long rbs = 0;
		long wbs = 0;
		long ctime = 0;
		long stime = 0;
		long ifspeed = 0;
		for (NicStatData nsd : nicStatList) {
			// UNKNOWN is counted along with PHYS, so links that were filtered out before typing or
			// belong to other classes still add to the total.
			if (nsd.getNicType() == NicStatData.NicType.PHYS || nsd.getNicType() == NicStatData.NicType.UNKNOWN) {
				rbs += nsd.getRbs();
				wbs += nsd.getWbs();
				// The times are taken from the last matching entry, not summed. If no entry
				// matches, both stay 0.
				stime = nsd.getStime();
				ctime = nsd.getCtime();
				ifspeed += nsd.getIfspeed();
			}
		}
		zbks_nic_stat_t zbks = new zbks_nic_stat_t();
		zbks.header.name = "All Interfaces".getBytes();
		zbks.header.ctime = ctime;
		zbks.header.stime = stime;
		// The raw struct only carries the header. The summed rates and speed are set on the
		// wrapper below.
		zbks.rbytes = 0;
		zbks.wbytes = 0;
		zbks.ifspeed = 0;
		zbks.link_state = 0;
		NicStatData result = NicStatData.wrap(zbks);
		result.setRbs(rbs);
		result.setWbs(wbs);
		result.setNicState(NicStatData.NicState.ON);
		result.setNicType(NicStatData.NicType.UNKNOWN);
		result.setIfspeed(ifspeed);

		logger.debug("{}", result.toString());
		return result;
	}

	/**
	 * Returns a cummulative stat data for all NIC physical links {
	 * {@link NicType#PHYS} and {@link NicType#UNKNOWN} on this system.
	 * 
	 * @return cummulative IOStatData for all physical NIC supported on this
	 *         system
	 */
	public NicStatData getCummUtilStatData() {
		// The no-argument getStatData() drops links that are not ON, so the total covers only
		// links that are up.
		List<NicStatData> list = getStatData();
		return getCummUtilStatData(list);
	}

}
