/*
 * Lazily creates one collector for each kind of system statistic (pool I/O, NIC, CPU, memory, ARC,
 * IOPs, STMF I/O, NFS, SMB, VM NFS and SMB, block size, disk) and starts it on first request.
 * Later calls return that same instance. Every getter and stop method locks on this object, so
 * creating and disposing collectors never overlap. Stop methods dispose a collector but keep its
 * reference, so the matching getter keeps returning that instance and does not start a new one.
 * getMemoryMB and getCPUInfo use the getters to report capacity, and double the figures when HA is
 * supported and combined controller info is requested.
 */
package com.selsario.skywalk.analytic.service;

import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.solaris.lib.kstat.MemStatData;
import com.selsario.solaris.lib.kstat.util.ArcStat;
import com.selsario.solaris.lib.kstat.util.BlocksizeStat;
import com.selsario.solaris.lib.kstat.util.CpuXStat;
import com.selsario.solaris.lib.kstat.util.DiskStat;
import com.selsario.solaris.lib.kstat.util.IopStat;
import com.selsario.solaris.lib.kstat.util.MemStat;
import com.selsario.solaris.lib.kstat.util.NicStat;
import com.selsario.solaris.lib.kstat.util.StmfIOXStat;
import com.selsario.solaris.lib.nasstat.util.NFSStat;
import com.selsario.solaris.lib.nasstat.util.SMBStat;
import com.selsario.solaris.lib.nasstat.util.VMNfsStat;
import com.selsario.solaris.lib.nasstat.util.VMSmbStat;

import java.util.List;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.util.ZPoolIOStat;
import org.springframework.stereotype.Service;

@Service
public class ServiceStateMaintainer extends BaseService {

	/**
	 * Passed to every collector's constructor as its collection frequency, so all collectors
	 * sample at the same rate.
	 */
	private static final int STATS_COLLECTION_FREQUENCY = 5;

	/**
	 * One LibZFS handle shared by the pool I/O and block size collectors.
	 */
	private final LibZFS libzfs = new LibZFS();

	/**
	 * Each collector field stays null until its getter first runs, and it is only read or written
	 * under this object's monitor.
	 */
	private ZPoolIOStat poolStat = null;
	private NicStat nicStat = null;
	private CpuXStat cpuStat = null;
	private MemStat memStat = null;
	private ArcStat arcStat = null;
	private IopStat iopStat = null;
	private StmfIOXStat stmfIoStat = null;
	private NFSStat nfsStat = null;
	private SMBStat smbStat = null;
	private VMNfsStat vmNfsStat = null;
	private VMSmbStat vmSmbStat = null;
	private BlocksizeStat bsStat = null;
	private DiskStat diskStat = null;


	/**
	 * Arc Stat get.
	 * @return
	 */
	public ArcStat getArcStat() {
		// The lock makes the null check and the creation one step, so concurrent first callers
		// start only one collector. The same pattern is used by every getter below.
		synchronized (this) {
			if (arcStat == null) {
				logger.debug("Starting arcStat..");
				arcStat = new ArcStat(STATS_COLLECTION_FREQUENCY);
				arcStat.start();
				logger.debug("Started arcStat..");
			}
		}
		return arcStat;
	}

	/**
	 * Zpool IOStat get.
	 * @return
	 */
	public ZPoolIOStat getPoolStat() {
		synchronized (this) {
			if (poolStat == null) {
				logger.debug("Starting poolStat..");
				poolStat = new ZPoolIOStat(libzfs, STATS_COLLECTION_FREQUENCY);
				poolStat.start();
				logger.debug("Started poolStat..");
			}
		}
		return poolStat;
	}
	/**
	 * nic stat get.
	 * @return
	 */
	public NicStat getNicStat() {
		synchronized (this) {
			if (nicStat == null) {
				logger.debug("Starting nicStat..");
				nicStat = new NicStat(STATS_COLLECTION_FREQUENCY);
				nicStat.start();
				logger.debug("Started nicStat..");
			}
		}
		return nicStat;
	}
	/**
	 * cpu stat get.
	 * @return
	 */
	public CpuXStat getCpuStat() {
		synchronized (this) {
			if (cpuStat == null) {
				logger.debug("Starting cpuStat..");
				cpuStat = new CpuXStat(STATS_COLLECTION_FREQUENCY);
				cpuStat.start();
				logger.debug("Started cpuXStat..");
			}
		}
		return cpuStat;
	}

	/**
	 * stmf io  stat get
	 * @return
	 */
	public StmfIOXStat getStmfIoStat() {
		synchronized (this) {
			if (stmfIoStat == null) {
				logger.debug("Starting stmfiostat..");
				stmfIoStat = new StmfIOXStat(STATS_COLLECTION_FREQUENCY);
				stmfIoStat.start();
				logger.debug("Started stmfiostat..");
			}
		}
		return stmfIoStat;
	}

	/**
	 * nfs stat get
	 * @return
	 */
	public NFSStat getNFSStat(List<String> pathInfo) {
		synchronized (this) {
			if (nfsStat == null) {
				logger.debug("Starting nfsStat..");
				nfsStat = new NFSStat(STATS_COLLECTION_FREQUENCY);
				// Path info is applied only on the call that creates the collector, before it
				// starts. Path lists passed on later calls are ignored.
				nfsStat.setPathInfo(pathInfo);
				nfsStat.start();
				logger.debug("Started nfsStat..");
			}
		}
		return nfsStat;
	}

	/**
	 * BlocksizeStat get
	 * @return
	 */
	public synchronized BlocksizeStat getBlocksizeStat() {
		if (bsStat == null) {
			logger.debug("Starting bsStat..");
			bsStat = new BlocksizeStat(STATS_COLLECTION_FREQUENCY,libzfs);
			bsStat.start();
			logger.debug("Started bsStat..");
		}
		return bsStat;
	}

	/**
	 * disk stat get
	 * @return
	 */
	public synchronized DiskStat getDiskStat() {
		if (diskStat == null) {
			logger.debug("Starting diskStat..");
			diskStat = new DiskStat(STATS_COLLECTION_FREQUENCY);
			diskStat.start();
			logger.debug("Started diskStat..");
		}
		return diskStat;
	}

	/* vmnfsstat get */
	public VMNfsStat getVMNfsStat(List<String> pathInfo) {
		synchronized (this) {
			if (vmNfsStat == null) {
				logger.debug("Starting vmNfsStat..");
				vmNfsStat = new VMNfsStat(STATS_COLLECTION_FREQUENCY);
				// As with NFS, only the first caller's path list is used.
				vmNfsStat.setPathInfo(pathInfo);
				vmNfsStat.start();
				logger.debug("Started vmNfsStat..");
			}
		}
		return vmNfsStat;
	}
	/* Smb stat get */
	public SMBStat getSMBStat(List<String> pathInfo) {
		synchronized (this) {
			if (smbStat == null) {
				logger.debug("Starting smbStat..");
				smbStat = new SMBStat(STATS_COLLECTION_FREQUENCY);
				// As with NFS, only the first caller's path list is used.
				smbStat.setPathInfo(pathInfo);
				smbStat.start();
				logger.debug("Started smbStat..");
			}
		}
		return smbStat;
	}

	/* VM Smb stat get */
	public VMSmbStat getVMSmbStat() {
		synchronized (this) {
			if (vmSmbStat == null) {
				logger.debug("Starting vmSmbStat..");
				vmSmbStat = new VMSmbStat(STATS_COLLECTION_FREQUENCY);
				vmSmbStat.start();
				logger.debug("Started vmSmbStat..");
			}
		}
		return vmSmbStat;
	}
	/* IOP stat job get */
	public IopStat getIOPStat() {
		synchronized (this) {
			if (iopStat == null) {
				logger.debug("Starting iopStat..");
				iopStat = new IopStat(STATS_COLLECTION_FREQUENCY);
				iopStat.start();
				logger.debug("Started iopStat..");
			}
		}
		return iopStat;
	}

	/* Mem stat job get */
	public MemStat getMemStat() {
		synchronized (this) {
			if (memStat == null) {
				logger.debug("Starting memStat..");
				memStat = new MemStat(STATS_COLLECTION_FREQUENCY);
				memStat.start();
				logger.debug("Started memStat..");
			}
		}
		return memStat;
	}

	/**
	 * Disposes the collector but leaves the field set, so getMemStat returns this same disposed
	 * instance afterwards.
	 */
	public void stopMemStatRefresh() {
		synchronized (this) {
			if (memStat != null){
				memStat.dispose();
			}
		}
	}

	public void stopCpuStatRefresh() {
		synchronized (this) {
			if (cpuStat != null) {
				cpuStat.dispose();
			}
		}
	}

	public void stopNicStatRefresh() {
		synchronized (this) {
			if (nicStat != null) {
				nicStat.dispose();
			}
		}
	}

	public void stopPoolStatRefresh() {
		synchronized (this) {
			if (poolStat != null) {
				poolStat.dispose();
			}
		}
	}

	public void stopArcStatRefresh() {
		synchronized (this) {
			if (arcStat != null) {
				arcStat.dispose();
			}
		}
	}

	public void stopIopStatRefresh() {
		synchronized (this) {
			if (iopStat != null) {
				iopStat.dispose();
			}
		}
	}
	public void stopStmfIoStatRefresh() {
		synchronized (this) {
			if (stmfIoStat != null) {
				stmfIoStat.dispose();
			}
		}
	}

	public void stopBlocksizeStatRefresh() {
		synchronized (this) {
			if (bsStat != null) {
				bsStat.dispose();
			}
		}
	}

	public void stopDiskStatRefresh() {
		synchronized (this) {
			if (diskStat != null) {
				diskStat.dispose();
			}
		}
	}

	/**
	 * Converts megabytes to bytes before formatting, e.g. 2048 MB becomes 2147483648 bytes. The
	 * result joins element 1 and then element 0 of the helper's array, separated by a space.
	 */
	public String getMemoryInfo(boolean controllersCombinedInfo) {
		long sizeInMB = getMemoryMB( controllersCombinedInfo);
		String findSizeWithMetric[] = ProjectServiceHelper.findSizeWithMetric(sizeInMB*1024*1024);
		return findSizeWithMetric[1] +" "+findSizeWithMetric[0];
	}

	public long getMemoryMB(boolean controllersCombinedInfo){

		// This local shadows the field, and getMemStat below fills it with the shared instance.
		MemStat memStat = null;
		long sizeInMB = 0;
		try{
			//1. Get values from Mem stat
			memStat = getMemStat();
			memStat.updateStat(2);

			List<MemStatData> memStatDataList = memStat.getStatData();
			//2. Fetch the 1st member
			MemStatData memStatData = memStatDataList.get(0);

			//3. get the size in MB
			sizeInMB = memStatData.getTotalInMB();
			// Doubles the figure for both controllers, e.g. 16384 MB becomes 32768 MB.
			if (haSupported() && controllersCombinedInfo) {
				sizeInMB = sizeInMB*2;
			}
		}catch(Exception e){
			// Any failure returns the value reached so far, which is 0 if the total was never
			// read.
			return sizeInMB;
		}finally{
			// Runs on both the normal and the early return, so the memory collector is disposed
			// after every call.
			stopMemStatRefresh();
		}
		return sizeInMB;

	}

	public String getCPUInfo(boolean controllersCombinedInfo){

		String cpuInfo = getCpuStat().readCpuInfoData();
		String modCpuInfo = "";
		// A null or empty CPU description returns an empty string.
		if(cpuInfo==null||cpuInfo.length()==0){
			return modCpuInfo;
		}
		modCpuInfo = cpuInfo;
		if (haSupported() && controllersCombinedInfo) {
			int indexOfX = -1;
			int totalCPU = 0;
			try {
				// Takes the count before the first 'X' and doubles it. For example, "8 X cpu"
				// gives the prefix "8", which becomes 16, producing "16 X cpu".
				if ((indexOfX = modCpuInfo.indexOf('X')) != -1) {
					String totalCPUString = modCpuInfo.substring(0, indexOfX).trim();
					// A blank prefix leaves the text unchanged.
					if (!totalCPUString.equals("")) {
						totalCPU = Integer.parseInt(totalCPUString);
						totalCPU = totalCPU*2;
						modCpuInfo = String.valueOf(totalCPU) + " " + modCpuInfo.substring(indexOfX);
					}
				}
			}catch(Exception e){
				// A prefix that is not a number makes parseInt throw, and the original text is
				// returned unchanged.
				modCpuInfo = cpuInfo;
			}
		}

		return modCpuInfo;
	}

}
