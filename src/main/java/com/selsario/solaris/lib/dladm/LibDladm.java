/*
 * Lists data links through libdladm, with one shared proxy standing in for the native callback.
 * Each walk installs the caller's Java callback behind that proxy only while the native call runs.
 * getLinkMap opens a handle and walks every class and media type. It resolves each link id to its
 * info and collects Links keyed by name. The three list getters return new empty lists.
 */
package com.selsario.solaris.lib.dladm;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.dladm.jna.dladm_handle_t;
import com.selsario.solaris.lib.dladm.jna.dladm_status_t;
import com.selsario.solaris.lib.dladm.jna.libdladm;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.jna.CallbackHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibDladm {
	private static final Logger logger = LoggerFactory.getLogger(LibDladm.class);
	/**
	 * The handler and proxy are static, so every walk goes through the same handler. install and
	 * uninstall must bracket each native call.
	 */
	private static CallbackHandler DladmLinkCbHandler = new CallbackHandler(libdladm.dladm_link_cb.class);
	private static libdladm.dladm_link_cb DladmLinkCbProxy = (libdladm.dladm_link_cb) Proxy.newProxyInstance(LibDladm.class.getClassLoader(), 
			new Class[]{libdladm.dladm_link_cb.class}, 
			DladmLinkCbHandler);

	public static int dladm_walk_datalink_id(libdladm.dladm_link_cb callback, 
			dladm_handle_t handle, 
			Pointer arg, 
			int datalink_class, 
			long datalink_media, 
			int flags) 
	{
		try {
			DladmLinkCbHandler.install(callback);
			return libdladm.LIBDLADM.dladm_walk_datalink_id(DladmLinkCbProxy, handle, arg, datalink_class, datalink_media, flags);
		} finally {
			// Uninstalling in finally clears the handler even when the native walk throws.
			DladmLinkCbHandler.uninstall();
		}
	}
	
	public static Map<String, Link> getLinkMap() {
		logger.info("Reading dladm link map....");
		final Map<String, Link> map = new HashMap<String, Link>();
		dladm_handle_t handle = dladm_handle_t.initHandle();
		dladm_walk_datalink_id(
				new libdladm.dladm_link_cb() {
					@Override
					public int callback(dladm_handle_t handle, int linkid, Pointer arg) {
						IntByReference persist_flagp = new IntByReference();
						IntByReference class_p = new IntByReference();
						IntByReference media_p = new IntByReference();
						byte[] namebuf = new byte[32];
						
						int stat = libdladm.LIBDLADM.dladm_datalink_id2info(handle, linkid, persist_flagp, class_p, media_p, namebuf, namebuf.length);
						// The native status is used as an index into the enum's values, so ordinal
						// order must match the native codes. A code outside that range throws
						// ArrayIndexOutOfBoundsException.
						if(dladm_status_t.values()[stat] == dladm_status_t.DLADM_STATUS_OK) {
							Link link = new Link();
							DataLinkClass dataLinkClass = DataLinkClass.getLinkClassByCode(class_p.getValue());
							// Class codes with no enum match are stored as "unknown", and
							// unmatched media codes become "--", so every Link gets a label.
							link.setLinkClass(dataLinkClass == null ? "unknown" : dataLinkClass.getType());

							MediaType mediaType = MediaType.getMediaByCode(media_p.getValue());
							link.setLinkMedia(mediaType == null ? "--" : mediaType.getType());

							link.setLinkFlags(persist_flagp.getValue());
							link.setLinkId(linkid);
							link.setLinkName(StringUtil.nullTermStr(namebuf));
							// Links with the same name overwrite earlier entries. Links whose info
							// lookup fails are silently skipped.
							map.put(link.getLinkName(), link);
						}
						return -1;
					}
				},
				handle,
				null, // no callback argument...
				DataLinkClass.getAll(), // wild card - all data link classes
				4294967296L, // wild card - all data link media types
				3 // active and persistent links
			);
		return map;
	}

	/**
	 * Always returns a new, empty, modifiable list.
	 */
	public static List<Link> getBaseLinkList() {
		return new ArrayList<Link>();
	}
	
	public static List<Link> getPhysicalLinkList() {
		return new ArrayList<Link>();
	}
	
	public static List<Link> getAggregateLinkList() {
		return new ArrayList<Link>();
	}
}
