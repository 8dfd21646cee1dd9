/*
 * Wraps the native iSCSI target library for targets, portal groups, initiators and global
 * defaults. Each list method fetches the whole configuration as an nvlist, reads one sublist into
 * Java objects and frees the configuration in a finally block. Create and modify methods build a
 * property nvlist, pass it to the native call, free it and throw ItException on a nonzero result.
 * Relative target port ids of -1 count as unassigned: createTarget and modifyTarget reserve new
 * ones through getFreeRTPid and release them with freeRTPid if the operation fails.
 */
package com.selsario.solaris.lib.stmf.zbit;

import com.sun.jna.ptr.IntByReference;
import com.selsario.solaris.lib.stmf.zbit.jna.libzbit;

import java.util.ArrayList;
import java.util.List;

import org.jvnet.solaris.jna.PtrByReference;
import org.jvnet.solaris.nvlist.jna.nvlist_t;
import org.jvnet.solaris.nvlist.jna.nvpair_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibZebiIt {

	private static final Logger logger = LoggerFactory.getLogger(LibZebiIt.class);
	private static final String ISCSIT_DEFAULT_TPG = "iscsit-default-tpg";

	/**
	 * Builds one ItTarget per entry of the targetList sublist, including CHAP settings, flags and
	 * its portal group tags; a missing targetList gives an empty list.
	 */
	public static List<ItTarget> listTarget() {
		PtrByReference<nvlist_t> cfgnv = new PtrByReference<nvlist_t>();
		nvlist_t cfg = null;
		List<ItTarget> itTgtList = new ArrayList<ItTarget>();
		int err = libzbit.LIBZBIT.zb_list_iscsi_config(cfgnv);
		if (err != 0) {
			throw new ItException("Cannot list targets. Invalid ISCSIT Config.", err);
		}
		try {
			// Read inside the try so the finally block frees the configuration on every path,
			// including the early return below.
			cfg = cfgnv.getValue(nvlist_t.class);
			nvlist_t tgtList = cfg.getNVList("targetList");
			if (tgtList == null) {
				logger.debug("No target configured, iscsit target list is empty");
				return itTgtList;
			}

			nvpair_t pair = null;
			while ((pair = tgtList.getNextNVPair(pair)) != null) {
				ItTarget tgt = new ItTarget();
				String name = pair.getNVPairName();
				tgt.setName(name);
				nvlist_t value = pair.getNVListValue();
				if (value == null) {
					// Continuing here and at the missing-properties check skips the add at the end
					// of the loop, so such targets are left out of the result entirely.
					continue;
				}
				Long generation = value.getLong("generation");
				if (generation != null) {
					tgt.setGeneration(generation);
				}

				nvlist_t tgtProps = value.getNVList("properties");
				if (tgtProps == null) {
					continue;
				}

				String targetchapuser = tgtProps.getString("targetchapuser");
				if (targetchapuser != null) {
					tgt.setTargetChapUser(targetchapuser);
				}

				String targetchapsecret = tgtProps.getString("targetchapsecret");
				if (targetchapsecret != null) {
					tgt.setTargetChapSecret(targetchapsecret);
				}

				String alias = tgtProps.getString("alias");
				if (alias != null) {
					tgt.setAlias(alias);
				}

				String auth = tgtProps.getString("auth");
				if (auth != null) {
					tgt.setAuth(auth);
				}

				Byte autobind = tgtProps.getByte("autobind");
				if (autobind != null) {
					tgt.setAutobind(autobind);
				}

				Boolean internalTarget = tgtProps.getBoolean("internaltarget");
				if (internalTarget != null) {
					tgt.setInternalTarget(internalTarget);
				}

				Boolean remoteTarget = tgtProps.getBoolean("remotetarget");
				if (remoteTarget != null) {
					tgt.setRemoteTarget(remoteTarget);
				}

				nvlist_t tpgtList = value.getNVList("tpgtList");
				List<ItTargetPortalGroupTag> itTpgtList = new ArrayList<ItTargetPortalGroupTag>();
				if (tpgtList != null) {
					nvpair_t tpgtPair = null;
					while ((tpgtPair = tpgtList.getNextNVPair(tpgtPair)) != null) {
						ItTargetPortalGroupTag itTpgt = new ItTargetPortalGroupTag();
						String tpgtName = tpgtPair.getNVPairName();
						itTpgt.setName(tpgtName);
						nvlist_t _value = tpgtPair.getNVListValue();
						if (_value != null) {
							// The tag's generation is only read when a tag is present, while rtpid
							// is read on its own.
							Short tag = _value.getShort("tag");
							if (tag != null) {
								itTpgt.setTag(tag);
								Long tpgtGen = _value.getLong("generation");
								if (tpgtGen != null) {
									itTpgt.setGeneration(tpgtGen);
								}
							}
							Short rtpid = _value.getShort("rtpid");
							if (rtpid != null) {
								itTpgt.setRtpid(rtpid.shortValue());
							}
						}
						// A tag is added even when it has no value nvlist, carrying only its name.
						itTpgtList.add(itTpgt);
					}
				}
				tgt.setTpgtList(itTpgtList);
				itTgtList.add(tgt);
			}
		} finally {
			if (cfg != null) {
				nvlist_t.ffree(cfg);
			}
		}
		return itTgtList;
	}

	/**
	 * Any portal group tag whose rtpid is -1 gets a freshly reserved id before the target is
	 * created; getTpgtList must not return null here.
	 */
	public static void createTarget(ItTarget target) {
		String name = target.getName();
		if (name == null) {
			throw new ItException("Create target failed. Invalid target name.");
		}
		List<Integer> reservedRtpidList = new ArrayList<Integer>();
		try {
			for (ItTargetPortalGroupTag tpgt : target.getTpgtList()) {
				if (tpgt.getRtpid() == -1) {
					tpgt.setRtpid(getFreeRTPid());
					reservedRtpidList.add(tpgt.getRtpid());
				}
			}
			nvlist_t tgtProps = doTargetProps(target, true);
			int err = libzbit.LIBZBIT.zb_create_target(name, tgtProps);
			// Freed before the result is checked so the property list is released on both success
			// and failure.
			nvlist_t.ffree(tgtProps);
			if (err != 0) {
				logger.error("Create target {} failed", name);
				throw new ItException("Create target " + name + " failed.", err);
			}
		} catch (Exception e) {
			// release the RTP ids reserved above
			for (int rtpid : reservedRtpidList) {
				freeRTPid(rtpid);
			}
			// The try body throws only unchecked exceptions, so rethrowing the caught Exception
			// needs no throws clause. If freeRTPid throws in the loop above, that exception
			// propagates instead and later ids in the list stay reserved.
			throw e;
		}
	}

	/**
	 * The caller's target is changed in place: an empty tag list gets a "default" tag added, and
	 * unassigned rtpids are filled in.
	 */
	public static void modifyTarget(ItTarget target, String newName) {
		String name = target.getName();
		if (name == null) {
			throw new ItException("Modify target failed. Invalid target name.");
		}

		if (target.getTpgtList().size() == 0) {
			ItTargetPortalGroupTag defaultTag = new ItTargetPortalGroupTag();
			defaultTag.setName("default");
			try {
				// If the lookup fails the exception is dropped and the tag keeps its initial
				// rtpid, which the loop below replaces only when it is -1.
				int defaultRtpid = getRTPid(target.getName(), ISCSIT_DEFAULT_TPG);
				defaultTag.setRtpid(defaultRtpid);
			} catch (Exception e) {
			}
			target.getTpgtList().add(defaultTag);
		}
		List<Integer> reservedRtpidList = new ArrayList<Integer>();
		// Ids are reserved outside the try below, so the release loop covers failures from
		// building the properties or from the native modify call.
		for (ItTargetPortalGroupTag tpgt : target.getTpgtList()) {
			if (tpgt.getRtpid() == -1) {
				tpgt.setRtpid(getFreeRTPid());
				reservedRtpidList.add(tpgt.getRtpid());
			}
		}
		try {
			nvlist_t tgtProps = doTargetProps(target, false);
			int err = libzbit.LIBZBIT.zb_modify_target(name, newName, tgtProps);
			nvlist_t.ffree(tgtProps);
			if (err != 0) {
				logger.error("Modify target {} failed", name);
				throw new ItException("Modify target " + name + " failed.", err);
			}
		} catch (Exception e) {
			// release the RTP ids reserved above
			for (int rtpid : reservedRtpidList) {
				freeRTPid(rtpid);
			}
			throw e;
		}
	}

	/**
	 * Returns a newly allocated nvlist that the caller must free with nvlist_t.ffree; null target
	 * fields are left out rather than sent.
	 */
	private static nvlist_t doTargetProps(ItTarget target, boolean create) {
		nvlist_t tgtProps = nvlist_t.allocMap();
		String alias = target.getAlias();
		if (alias != null) {
			tgtProps.put("alias", alias);
		}
		String auth = target.getAuth();
		if (auth != null) {
			tgtProps.put("auth", auth);
		}
		String targetchapuser = target.getTargetChapUser();
		// An auth of "none" always sends "none" as the CHAP user; otherwise a null or empty user
		// is not sent at all.
		if ("none".equals(auth)) {
			tgtProps.put("targetchapuser", "none");
		} else if (targetchapuser != null && !"".equals(targetchapuser)) {
			tgtProps.put("targetchapuser", targetchapuser);
		}
		String targetchapsecret = target.getTargetChapSecret();
		// A secret shorter than 12 characters is silently left out, so an 11-character secret is
		// never sent.
		if (targetchapsecret != null && targetchapsecret.length() >= 12) {
			tgtProps.put("targetchapsecret", targetchapsecret);
		}
		Byte autobind = target.getAutobind();
		if (autobind != null) {
			tgtProps.put("autobind", autobind.byteValue());
		}
		Boolean internalTarget = target.isInternalTarget();
		if (internalTarget != null) {
			tgtProps.put("internaltarget", internalTarget.booleanValue());
		}
		Boolean remoteTarget = target.isRemoteTarget();
		if (remoteTarget != null) {
			tgtProps.put("remotetarget", remoteTarget.booleanValue());
		}
		List<ItTargetPortalGroupTag> tpgtList = target.getTpgtList();

		if (logger.isDebugEnabled()) {
			logger.debug("Printing TPG tags for {} ", target.getName());
			if (tpgtList != null) {
				for (ItTargetPortalGroupTag each : tpgtList) {
					logger.debug("tpg name={}, tag={} ", each.getName(), each.getTag());
				}
			}
		}

		// The two arrays are parallel by position: tags "a" and "b" with rtpids 5 and 7 give
		// tpg-tag ["a","b"] and rtpids [5,7]. A null or empty list puts neither key.
		if ((tpgtList != null) && (tpgtList.size() > 0)) {
			String[] tpgTag = new String[tpgtList.size()];
			int[] rtpids = new int[tpgtList.size()];
			for (int i = 0; i < tpgtList.size(); i++) {
				ItTargetPortalGroupTag each = tpgtList.get(i);
				tpgTag[i] = each.getName();
				// Both callers reserve ids before calling here, so -1 only reaches this point if
				// reservation was skipped.
				rtpids[i] = each.getRtpid();
			}
			tgtProps.put("tpg-tag", tpgTag);
			tgtProps.put("rtpids", rtpids);
		}
		return tgtProps;
	}

	public static void deleteTarget(String name, boolean force) {
		int err = libzbit.LIBZBIT.zb_delete_target(name, force);
		if (err != 0) {
			logger.error("Delete target {} failed", name);
			throw new ItException("Delete target " + name + " failed.", err);
		}
	}

	/**
	 * Returns the text before the first colon of each tag name, so "a:b" gives "a" and a name with
	 * no colon is returned whole; a null tag name throws.
	 */
	public static List<String> getPortalIpListOfTarget(ItTarget target) {
		List<String> ipList = new ArrayList<String>();
		List<ItTargetPortalGroupTag> tpgtList = target.getTpgtList();
		if (tpgtList == null) {
			return ipList;
		}
		for (ItTargetPortalGroupTag tag : tpgtList) {
			String tpgName = tag.getName();
			ipList.add(tpgName.split(":")[0]);
		}
		return ipList;
	}

	/**
	 * Unlike listTarget, a group with no value nvlist is still returned, with only its name set.
	 */
	public static List<ItTargetPortalGroup> listTargetPortalGroup() {
		PtrByReference<nvlist_t> cfgnv = new PtrByReference<nvlist_t>();
		nvlist_t cfg = null;
		List<ItTargetPortalGroup> itTpgList = new ArrayList<ItTargetPortalGroup>();
		int err = libzbit.LIBZBIT.zb_list_iscsi_config(cfgnv);
		if (err != 0) {
			throw new ItException("Cannot list target portal groups. Invalid ISCSIT Config.", err);
		}
		try {
			cfg = cfgnv.getValue(nvlist_t.class);
			nvlist_t tpgList = cfg.getNVList("tpgList");
			if (tpgList == null) {
				logger.debug("No target portal group configured, iscsit target portal list list is empty");
				return itTpgList;
			}

			nvpair_t pair = null;
			while ((pair = tpgList.getNextNVPair(pair)) != null) {
				ItTargetPortalGroup tpg = new ItTargetPortalGroup();
				String name = pair.getNVPairName();
				tpg.setName(name);

				nvlist_t value = pair.getNVListValue();
				if (value != null) {
					Long generation = value.getLong("generation");
					if (generation != null) {
						tpg.setGeneration(generation);
					}

					String[] portalList = value.getStringArray("portalList");
					if (portalList != null) {
						tpg.setPortalList(portalList);
					}
				} else {
					logger.info("Invalid target portal group, no portal list associated.");
				}
				itTpgList.add(tpg);
			}
		} finally {
			if (cfg != null) {
				nvlist_t.ffree(cfg);
			}
		}
		return itTpgList;
	}

	public static void createTargetPortalGroup(ItTargetPortalGroup targetPortalGroup) {
		String name = targetPortalGroup.getName();
		String[] ipList = targetPortalGroup.getPortalList();
		// getPortalList must not return null, since its length is read before the call.
		int err = libzbit.LIBZBIT.zb_create_tpg(name, ipList.length, ipList);
		// A result of 1 is treated as success along with 0.
		if ((err != 0) && (err != 1)) {
			logger.error("Failed to create tpg {}", name);
			throw new ItException("Failed to create tpg " + name, err);
		}
	}

	public static void deleteTargetPortalGroup(String name, boolean force) {
		int err = libzbit.LIBZBIT.zb_delete_tpg(name, force);
		// Without force, a result of 16 is logged as the group being in use and the method returns
		// quietly; with force the same code throws.
		if ((!force) && (err == 16)) {
			logger.info("Delete tpg {} not executed, Tpg in use", name);
			return;
		}
		if (err != 0) {
			logger.error("Delete tpg {} failed.", name);
			throw new ItException("Delete tpg " + name + " failed.", err);
		}
	}

	/**
	 * Every initiator entry is returned, even without a value or properties nvlist, in which case
	 * only the name is set.
	 */
	public static List<ItInitiator> listInitiator() {
		PtrByReference<nvlist_t> cfgnv = new PtrByReference<nvlist_t>();
		nvlist_t cfg = null;
		List<ItInitiator> itIniList = new ArrayList<ItInitiator>();
		int err = libzbit.LIBZBIT.zb_list_iscsi_config(cfgnv);
		if (err != 0) {
			throw new ItException("Cannot list targets. Invalid ISCSIT Config.", err);
		}
		try {
			cfg = cfgnv.getValue(nvlist_t.class);
			nvlist_t iniList = cfg.getNVList("iniList");
			if (iniList == null) {
				logger.debug("No initiator configured, iscsit initiator list is empty");
				return itIniList;
			}

			nvpair_t pair = null;
			while ((pair = iniList.getNextNVPair(pair)) != null) {
				ItInitiator ini = new ItInitiator();
				String name = pair.getNVPairName();
				ini.setName(name);

				nvlist_t value = pair.getNVListValue();
				if (value != null) {
					Long generation = value.getLong("generation");
					if (generation != null) {
						ini.setGeneration(generation);
					}

					nvlist_t iniProps = value.getNVList("properties");
					if (iniProps != null) {
						String chapuser = iniProps.getString("chapuser");
						if (chapuser != null) {
							ini.setChapUser(chapuser);
						}

						String chapsecret = iniProps.getString("chapsecret");
						if (chapsecret != null) {
							ini.setChapSecret(chapsecret);
						}
					}
				}
				itIniList.add(ini);
			}
		} finally {
			if (cfg != null) {
				nvlist_t.ffree(cfg);
			}
		}
		return itIniList;
	}

	/**
	 * The same native call serves both cases; create is passed through and also chooses the
	 * wording of the error message.
	 */
	public static void createModifyInitiator(ItInitiator initiator, boolean create) {
		String name = initiator.getName();
		if (name == null) {
			logger.error("Invalid initiator name");
			throw new ItException("Invalid initiator name.");
		}

		nvlist_t iniProps = null;
		String chapuser = initiator.getChapUser();
		String chapsecret = initiator.getChapSecret();
		iniProps = nvlist_t.allocMap();
		// A null or empty CHAP user sends "none" and drops the secret; a secret is sent only
		// alongside a real user and when it is at least 12 characters long.
		if ((chapuser != null) && (!"".equals(chapuser))) {
			iniProps.put("chapuser", chapuser);
			if ((chapsecret != null) && (chapsecret.length() >= 12)) {
				iniProps.put("chapsecret", chapsecret);
			}
		} else {
			iniProps.put("chapuser", "none");
		}

		int err = libzbit.LIBZBIT.zb_modify_initiator(name, iniProps, create);
		// Freed before the result is checked so the property list is released whether or not the
		// call succeeded.
		nvlist_t.ffree(iniProps);
		if (err != 0) {
			String str = create ? "create" : "modify";
			logger.error("Failed to {} initiator {}", str, name);
			throw new ItException("Failed to " + str + " initiator " + name, err);
		}
	}

	public static void deleteInitiator(String name) {
		int err = libzbit.LIBZBIT.zb_delete_initiator(name);
		if (err != 0) {
			logger.error("Delete initiator {} failed", name);
			throw new ItException("Delete initiator " + name + " failed.", err);
		}
	}

	/**
	 * Reads four string settings from globalProperties; a missing section returns an ItDefaults
	 * with none of them set.
	 */
	public static ItDefaults listDefaults() {
		PtrByReference<nvlist_t> cfgnv = new PtrByReference<nvlist_t>();
		nvlist_t cfg = null;
		ItDefaults itDefaults = new ItDefaults();
		int err = libzbit.LIBZBIT.zb_list_iscsi_config(cfgnv);
		if (err != 0) {
			throw new ItException("Cannot list defaults. Invalid ISCSIT Config.", err);
		}
		try {
			cfg = cfgnv.getValue(nvlist_t.class);
			nvlist_t gloProps = cfg.getNVList("globalProperties");
			if (gloProps == null) {
				logger.debug("No global default properties configured, iscsit defaults is empty");
				return itDefaults;
			}

			String radiusserver = gloProps.getString("radiusserver");
			if (radiusserver != null) {
				itDefaults.setRadiusServer(radiusserver);
			}

			String radiussecret = gloProps.getString("radiussecret");
			if (radiussecret != null) {
				itDefaults.setRadiusSecret(radiussecret);
			}

			String auth = gloProps.getString("auth");
			if (auth != null) {
				itDefaults.setAuth(auth);
			}

			String alias = gloProps.getString("alias");
			if (alias != null) {
				itDefaults.setAlias(alias);
			}

		} finally {
			if (cfg != null) {
				nvlist_t.ffree(cfg);
			}
		}
		return itDefaults;
	}

	public static void modifyDefaults(ItDefaults defaults) {
		// Only non-null settings are put, so a null field in defaults is not sent to the native
		// call.
		nvlist_t gloProps = nvlist_t.allocMap();
		String radiusserver = defaults.getRadiusServer();
		if (radiusserver != null)
			gloProps.put("radiusserver", radiusserver);

		String radiussecret = defaults.getRadiusSecret();
		if (radiussecret != null)
			gloProps.put("radiussecret", radiussecret);

		String auth = defaults.getAuth();
		if (auth != null)
			gloProps.put("auth", auth);

		String alias = defaults.getAlias();
		if (alias != null)
			gloProps.put("alias", alias);

		// The property list is freed right after the call, before the result is checked.
		int err = libzbit.LIBZBIT.zb_modify_defaults(gloProps);
		nvlist_t.ffree(gloProps);
		if (err != 0) {
			logger.error("Failed to modify defaults");
			throw new ItException("Failed to modify defaults.", err);
		}
	}

	public static int getFreeRTPid() {
		int rtpid = libzbit.LIBZBIT.zb_iscsit_fill_rtpid();
		// A negative result is the failure signal; the one-argument constructor is used, so no
		// error code or library message is appended.
		if (rtpid < 0) {
			throw new ItException("Unable to get free RTP id");
		}
		return rtpid;
	}

	public static int getRTPid(String targetName, String portalName) {
		IntByReference pInt = new IntByReference();
		// pInt is filled by the native call and only read when it returns 0.
		int err = libzbit.LIBZBIT.zb_iscsit_get_rtpid(targetName, portalName, pInt);
		if (err != 0) {
			throw new ItException("Unable to get RTP id of target: " + targetName + ", portal: " + portalName, err);
		}
		return pInt.getValue();
	}

	/**
	 * Called on the failure paths of createTarget and modifyTarget to give back ids reserved
	 * through getFreeRTPid; a nonzero result throws.
	 */
	public static void freeRTPid(int rtpid) {
		int err = libzbit.LIBZBIT.zb_iscsit_free_rtpid(rtpid);
		if (err != 0) {
			throw new ItException("Unable to free RTP id: " + rtpid, err);
		}
	}
}
