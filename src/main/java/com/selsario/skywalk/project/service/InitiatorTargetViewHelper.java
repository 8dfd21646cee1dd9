/*
 * Stores a volume's ITView entries in a numbered series of ZFS user properties (zfsMlProp + "0", +
 * "1", and so on). Each value is a '#'-separated list of
 * "lun,hostGroup,targetGroup,readOnly,index" strings, and no value is allowed to grow past 8000
 * characters. The series is read up to the first missing index, so writers only ever fill an
 * existing slot or add the next one. Each public operation opens its own LibZFS handle and the
 * dataset, and disposes both in a finally block. The writers are static synchronized, so they
 * share one class-wide lock within this JVM.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.project.dto.ITView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitiatorTargetViewHelper {
	
	private static final Logger logger = LoggerFactory.getLogger(InitiatorTargetViewHelper.class);
	
	/**
	 * Per-property character cap: an append goes into the first property whose current value plus
	 * the new entry is at most this length, ignoring the '#' joiner.
	 */
	private static final int MAX_LENGTH_OF_PROP_VAL = 8000;
	
	/**
	 * Fails with ZebiException if the dataset cannot be opened. The entry goes into the first
	 * property that has room; if none has room, it goes into a new property at the next index.
	 */
	public static synchronized void appendViewInformationToZFSProperty(ITView itView, String datasetName, String zfsMlProp) {

		LibZFS libzfs = null;
		ZFSObject zfsObject = null;

		try {
			libzfs = new LibZFS();
			zfsObject = libzfs.open(datasetName);
			if (zfsObject == null) {
				throw new ZebiException(datasetName + " does not exist.");
			}

			String viewString = formViewString(itView);

			Map<String, String> propMap = readPropertyIntoMap(zfsObject, zfsMlProp);
			String currentProp = null;
			String currentPropVal = null;
			int currentIndex = 0;

			// LinkedHashMap iteration runs in index order, so currentIndex ends up equal to the
			// number of existing properties when no property has room.
			for (String property : propMap.keySet()) {
				String value = propMap.get(property);
				currentIndex++;

				if ((value.length() + viewString.length()) <= MAX_LENGTH_OF_PROP_VAL) {
					currentProp = property;
					currentPropVal = value;
					break;
				}
			}

			// Example: prop0 holds 7990 characters and the entry "3,*,tg1,0,2" has 11, so 8001 >
			// 8000 and there is no room. With no prop1, the entry is written to prop1
			// (currentIndex 1). With no properties at all, it becomes prop0.
			if (currentProp != null) {
				// A blank value is overwritten rather than prefixed with '#', so no empty entry is
				// left at the front.
				if (currentPropVal == null || currentPropVal.trim().length() <= 0) {
					zfsObject.setProperty(currentProp, viewString);
				} else {
					String newPropVal = currentPropVal + "#" + viewString;
					zfsObject.setProperty(currentProp, newPropVal);
				}
			} else {
				zfsObject.setProperty(zfsMlProp + currentIndex, viewString);
			}
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
			if (libzfs != null) {
				libzfs.dispose();
			}
		}
	}

	/**
	 * Removes the local value of each property in the series by inheriting it, stopping at the
	 * first index whose value is null.
	 */
	public static synchronized void clearViewZfsProperty(String datasetName, String zfsMlProp) {
		LibZFS libzfs = null;
		ZFSObject zfsObject = null;
		try {
			libzfs = new LibZFS();
			zfsObject = libzfs.open(datasetName);
			if (zfsObject == null) {
				throw new ZebiException(datasetName + " does not exist.");
			}

			boolean propExists = true;
			int index = 0;
			while (propExists) {
				String prop = zfsMlProp + index;
				String propValue = zfsObject.getUserProperty(prop);
				if (propValue != null) {
					zfsObject.inheritProperty(prop, false);
				} else {
					propExists = false;
				}
				index++;
			}
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
			if (libzfs != null) {
				libzfs.dispose();
			}
		}
	}

	/**
	 * Example: LUN 5, host group "All", target group "tg1", read-only, index 2 gives
	 * "5,*,tg1,1,2". "All" is stored as "*" and mapped back when the entries are listed.
	 */
	private static String formViewString (ITView itView) {
		short lunNbr = itView.getLunNbr();
		
		String hgName = itView.getHostGroup().getHostGroupName();
		if ("All".equals(hgName))
			hgName = "*";
		
		String tgName = itView.getTargetGroup().getTargetGroupName();
		
		String readOnly = itView.getReadOnly() ? "1" : "0";

		int index = itView.getIndex();
		
		String viewString = lunNbr + "," + hgName
				+ "," + tgName
				+ "," + readOnly
				+ "," + index;
		
		return viewString;
	}

	/**
	 * Matches entries only on host group and target group; the LUN number, read-only flag and
	 * index are ignored. Only the first match is removed, in the first property that has one.
	 */
	public static synchronized void deleteViewInformationFromZFSProperty(ITView itView, String datasetName, String zfsMlProp) {
		String hgName = itView.getHostGroup().getHostGroupName();
		if ("All".equals(hgName))
			hgName = "*";
		
		String tgName = itView.getTargetGroup().getTargetGroupName();
		
		String viewString = hgName + "," + tgName;


		LibZFS libzfs = null;
		ZFSObject zfsObject = null;
		try {
			libzfs = new LibZFS();
			zfsObject = libzfs.open(datasetName);
			if (zfsObject == null) {
				throw new ZebiException(datasetName + " does not exist.");
			}

			Map<String, String> propMap = readPropertyIntoMap(zfsObject, zfsMlProp);
			for (String property : propMap.keySet()) {
				String value = propMap.get(property);
				int find = findViewEntry(value, viewString);
				
				if (find != -1) {
					// cut the whole '#'-separated view entry containing the match
					int endOffset = 0;

					int viewStart = value.lastIndexOf('#', find);
					if (viewStart == -1) {
						viewStart = 0;
						endOffset++;
					}
					
					int viewEnd = value.indexOf('#',find);
					if (viewEnd == -1) {
						viewEnd = value.length();
					} else {
						viewEnd += endOffset;
					}
						
					StringBuilder sb = new StringBuilder();
					sb.append(value.substring(0, viewStart));
					sb .append(value.substring(viewEnd));
					
					zfsObject.setProperty(property, sb.toString());
					// found! No need to process other properties.
					break;
				}
			}
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
			if (libzfs != null) {
				libzfs.dispose();
			}
		}
	}


	/**
	 * Returns the character offset where the matching entry starts, or -1. The limit of -1 keeps
	 * empty entries, so adding each length plus 1 for its '#' stays in step with the real offsets
	 * in value.
	 */
	private static int findViewEntry(String value, String viewString) {
		int start = 0;
		for (String view : value.split("#", -1)) {
			String[] components = view.split(",");
			// Entries with fewer than three comma-separated parts are skipped.
			if (components.length >= 3 && viewString.equals(components[1] + "," + components[2])) {
				return start;
			}
			start += view.length() + 1;
		}
		return -1;
	}

	/**
	 * Fails with ZebiException if the dataset does not exist; otherwise delegates to the overload
	 * that takes an open ZFSObject.
	 */
	public static List<ITView> listViewsFromZFSProperty(String datasetName, BaseStmfService baseSTMFService, String zfsMlProp) {
		LibZFS libzfs = null;
		ZFSObject zfsObject = null;

		List<ITView> itViewList = new ArrayList<ITView>();

		try {
			libzfs = new LibZFS();
			zfsObject = libzfs.open(datasetName);
			if (zfsObject == null) {
				throw new ZebiException(datasetName + " does not exist.");
			}

			itViewList = listViewsFromZFSProperty(zfsObject, baseSTMFService, zfsMlProp);
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
			if (libzfs != null) {
				libzfs.dispose();
			}
		}

		return itViewList;
	}

	public static List<ITView> listViewsFromZFSProperty(ZFSObject zfsObj, BaseStmfService baseSTMFService, String zfsMlProp) {
		Map<String, String> propMap = readPropertyIntoMap(zfsObj, zfsMlProp);
		List<ITView> itViewList = new ArrayList<ITView>();

		for (String property : propMap.keySet()) {
			String value = propMap.get(property);
			// Blank entries are skipped. Entries with exactly five parts supply the read-only flag
			// and the index; any other length gives read-only false and index -1.
			String[] views = value.split("#");

			for (String view : views) {
				if (view.trim().length() >= 1) {
					String[] components = view.split(",");
					try {
						short lunNbr = Short.parseShort(components[0]);
						String hgName = components[1];
						if (hgName.equals("*"))
							hgName = "All";

						String tgName = components[2];

						boolean readOnly = false;
						int index = -1;
						if (components.length == 5) {
							readOnly = "1".equals(components[3]);
							index = Integer.parseInt(components[4]);
						}

						ITView itView = baseSTMFService.getITView(index, lunNbr, hgName, tgName, readOnly);
						itViewList.add(itView);
					} catch (Exception e) {
						logger.error("Invalid view entry {} found for volume: {}", view, zfsObj.getName(), e);
					}
				}
			}
		}
		return itViewList;
	}

	/**
	 * Collects zfsMlProp + i for i = 0, 1, 2, ... and stops at the first null. A value after a gap
	 * in the numbering is never read.
	 */
	public static Map<String, String> readPropertyIntoMap(ZFSObject zfsObj, String zfsMlProp) {
		Map<String, String> propMap = new LinkedHashMap<String, String>();
		boolean propExists = true;
		int index = 0;

		while (propExists) {
			String prop = zfsMlProp + index;
			String propValue = zfsObj.getUserProperty(prop);
			if (propValue != null) {
				propMap.put(prop, propValue);
			} else {
				propExists = false;
			}
			index++;
		}

		return propMap;
	}
}
