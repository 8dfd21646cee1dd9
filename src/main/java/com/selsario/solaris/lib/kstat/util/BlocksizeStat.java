/*
 * Turns ZFS iostat kstat instances into per-dataset block size statistics. At most once per
 * MAP_REFRESH_INTERVAL (300000 ms), refreshDsIdMap walks the pools through LibZFS and maps each
 * dataset's fsid guid to a short path. It also replaces the inherited filters with one
 * "guid-?iostat" pattern per mapped dataset. Each process() call groups the current matches by
 * guid and feeds the previous and current riostat/wiostat pair into a fresh BlocksizeStatData.
 * Once per MISALIGNED_STAT_REFRESH_INTERVAL it also fills a MisalignedBlockStatData against the
 * matches saved from its own last sample.
 */
package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.BlocksizeStatData;
import com.selsario.solaris.lib.kstat.MisalignedBlockStatData;
import com.selsario.solaris.lib.kstat.NamedKstatCollection;
import com.selsario.solaris.lib.kstat.NamedKstatFilter;
import com.selsario.solaris.lib.kstat.NamedKstatInstance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;

public class BlocksizeStat extends KstatLookupStat {

	/**
	 * Null until the first process() call, and rebuilt wholesale on each refresh.
	 */
	private Map<String, String> dsIdToPathMap;

	/**
	 * Assigned only when a misaligned sample is taken, so misaligned diffs span roughly five
	 * minutes rather than one refresh.
	 */
	private NamedKstatCollection oldMisalignedStatMatches; // for the misaligned
															// io stat sampling
	private BlocksizeStatData statData;
	private MisalignedBlockStatData misalignedStatData;

	private static final String BS_STAT_NAME = "BLOCKSIZE_STAT";

	/* Time(ms) to refresh dsId-to-path mapping */
	private static final int MAP_REFRESH_INTERVAL = 60 * 5 * 1000;

	/* Time(ms) to refresh misaligned io stats */
	private static final int MISALIGNED_STAT_REFRESH_INTERVAL = 60 * 5 * 1000;

	/**
	 * Starting at 0 makes the first process() call refresh both the map and the misaligned sample,
	 * since 0 <= now - 300000.
	 */
	private long mapRefreshed = 0;
	private long misalignedStatRefreshed = 0;

	private LibZFS libZFS;

	public BlocksizeStat (LibZFS libzfs) {
		this(DEFAULT_REFRESH, libzfs);
	}

	public BlocksizeStat (int interval, LibZFS libzfs) {
		// Until the first map refresh, this wildcard filter matches every "*-?iostat" instance of
		// zfs:iostat.
		super(new NamedKstatFilter[] { new NamedKstatFilter("zfs", "iostat",
		        "*-?iostat", null) },
		        BS_STAT_NAME, interval);
		libZFS = libzfs;
		statData = new BlocksizeStatData();
	}

	private void refreshDsIdMap () {
		dsIdToPathMap = new HashMap<String, String>();

		/*
		 * Traverse all pools/datasets and build the map of guid-to-datapath
		 */
		List<ZFSPool> pools = libZFS.pools();
		for (ZFSPool pool : pools) {
			String poolName = pool.getName();
			// The pool named "ZebiSystem" is disposed and skipped.
			if ("ZebiSystem".equals(poolName)) {
				pool.dispose();
				continue;
			}

			ZFSObject localContainer = libZFS
			        .open(poolName + "/Local");
			for (ZFSObject filesystem : localContainer.filesystems(true)) {
				String dsPath = filesystem.getName();
				// Example: "tank/Local/a/b" gives 4 parts, so it is kept and mapped to "tank/a/b".
				// "tank/Local/a" gives only 3 parts and is skipped.
				String[] pathParts = dsPath.split("/");
				// skip dataset/volume less than 3 deep
				if (pathParts.length <= 3) {
					filesystem.dispose();
					continue;
				}
				StringBuilder pathBuilder = new StringBuilder(poolName);
				pathBuilder.append("/");
				pathBuilder.append(pathParts[2]);
				pathBuilder.append("/");
				pathBuilder.append(pathParts[3]);

				String dsGuid = filesystem
				        .getZfsProperty(zfs_prop_t.ZFS_PROP_FSID_GUID);
				// If a guid appears twice, the later path overwrites the earlier one.
				dsIdToPathMap.put(dsGuid, pathBuilder.toString());
				filesystem.dispose();
			}
			localContainer.dispose();
			pool.dispose();
		}
		// Update super's filtermap
		if (dsIdToPathMap.size() > 0) {
			// Builds one filter per mapped guid; for example, guid 123 gives "123-?iostat".
			NamedKstatFilter[] newFilters = new NamedKstatFilter[dsIdToPathMap
			        .size()];
			int i = 0;
			for (String guid : dsIdToPathMap.keySet()) {
				newFilters[i++] = new NamedKstatFilter("zfs", "iostat", guid
				        + "-?iostat", null);
			}
			filters = newFilters;
		} else { // no pool present at all
			// Reached whenever no dataset got mapped, including when pools exist but none has a
			// dataset deep enough; it restores the constructor's wildcard filter.
			filters = new NamedKstatFilter[] { new NamedKstatFilter("zfs",
			        "iostat", "*-?iostat", null) };
		}

	}

	@Override
	protected void process () {
		BlocksizeStatData newSD = new BlocksizeStatData();
		MisalignedBlockStatData newMBD = null;

		boolean processMisalignedStat = false;
		long now = System.currentTimeMillis();
		// The map refresh runs before the matches are read, so each guid in this pass is looked up
		// against a map no older than five minutes.
		if (mapRefreshed <= now - MAP_REFRESH_INTERVAL) {
			refreshDsIdMap();
			mapRefreshed = now;
		}
		// newMBD is non-null only when processMisalignedStat is true, and both are used only under
		// that flag.
		if (misalignedStatRefreshed <= now - MISALIGNED_STAT_REFRESH_INTERVAL) {
			processMisalignedStat = true;
			misalignedStatRefreshed = now;
			newMBD = new MisalignedBlockStatData();
		}

		// calculate diffs
		Set<String> guids = new HashSet<String>();
		// list all guids first to reduce time
		for (NamedKstatInstance instance : matches.getInstances()) {
			// "123-riostat" gives "123"; the set collapses each riostat/wiostat pair into one
			// guid.
			String guid = instance.getName().split("-")[0];
			guids.add(guid);
		}
		for (String guid : guids) {
			String dsName = dsIdToPathMap.get(guid);
			if (dsName == null) {
				continue; // Stat for a pool-id?
			}
			NamedKstatInstance oRiostat = null, oWiostat = null;
			// On the first pass there is no previous sample, so the old instances are passed as
			// null.
			if (oldMatches != null) {
				oRiostat = oldMatches.getInstance(guid + "-riostat");
				oWiostat = oldMatches.getInstance(guid + "-wiostat");
			}
			newSD.process(dsName, oRiostat,
			        matches.getInstance(guid + "-riostat"), oWiostat,
			        matches.getInstance(guid + "-wiostat"));
			if (processMisalignedStat) {
				// These are reset so the misaligned diff compares against its own older sample,
				// not oldMatches.
				oRiostat = null;
				oWiostat = null;
				if (oldMisalignedStatMatches != null) {
					oRiostat = oldMisalignedStatMatches
					        .getInstance(guid + "-riostat");
					oWiostat = oldMisalignedStatMatches
					        .getInstance(guid + "-wiostat");
				}
				newMBD.process(dsName, oRiostat,
				        matches.getInstance(guid + "-riostat"), oWiostat,
				        matches.getInstance(guid + "-wiostat"));
			}
		}
		if (processMisalignedStat) {
			// The current matches become the baseline for the next misaligned sample.
			oldMisalignedStatMatches = matches;
			misalignedStatData = newMBD;
		}

		// statData is swapped for a new object on every call rather than updated in place.
		statData = newSD;
	}

	public BlocksizeStatData getStatData () {
		return statData;
	}

	/**
	 * Null until the first misaligned sample is taken.
	 */
	public MisalignedBlockStatData getMisalignedStatData () {
		return misalignedStatData;
	}
}
