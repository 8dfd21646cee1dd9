/*
 * LibZebiTopo queries the native topology library for the machine's hardware identity and turns
 * the fixed-size byte buffers it returns into an HcInfo. Each convenience getter runs a fresh
 * native query and logs the product ID alongside the value it returns. Several getters therefore
 * mean several native calls.
 */
package com.selsario.solaris.lib.topo;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.topo.jna.libzbtopo;
import com.selsario.solaris.lib.topo.jna.zbtopo_hc_prop_t;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibZebiTopo {

	private final Logger logger = LoggerFactory.getLogger(LibZebiTopo.class);
	
	public LibZebiTopo() {
	}

	/**
	 * Never returns null. On a nonzero error code it logs the code and returns an HcInfo whose
	 * fields are all null.
	 */
	public HcInfo getHardwareInfo() {
		HcInfo result = new HcInfo();
		
		zbtopo_hc_prop_t hcProp = new zbtopo_hc_prop_t();
		
		int err = libzbtopo.LIBZBTOPO.zbtopo_get_chassis_id(hcProp);
		if ( err == 0 ) {
			// Each 64-byte buffer is converted with nullTermStr, which is called on every field of
			// the struct.
			result.setProductManufacturer(StringUtil.nullTermStr(hcProp.zhp_manf));
			result.setProductId(StringUtil.nullTermStr(hcProp.zhp_product_id));
			result.setServerId(StringUtil.nullTermStr(hcProp.zhp_server_id));
			result.setChassisId( StringUtil.nullTermStr(hcProp.zhp_chassis_id));
			result.setNodeId( StringUtil.nullTermStr(hcProp.zhp_node_id));			
		} else {
			logger.error("Could not get hardware component info. Err: {}", err);
		}
		return result;
	}		

	/**
	 * Returns null if the native query failed.
	 */
	public String getChassisId() {
		HcInfo hcinfo = getHardwareInfo();
		logger.info("HC INFO: ProductID={}, ChassisID={}", hcinfo.getProductId(), hcinfo.getChassisId());
		return hcinfo.getChassisId();
	}

	public String getNodeId() {
		HcInfo hcinfo = getHardwareInfo();
		logger.info("HC INFO: ProductID={}, NodeID={}", hcinfo.getProductId(), hcinfo.getNodeId());
		return hcinfo.getNodeId();
	}		

	public String getProductManufacturer() {
		HcInfo hcinfo = getHardwareInfo();
		logger.info("HC INFO: ProductManufacturer={}, ProductID={}", hcinfo.getProductManufacturer(), hcinfo.getProductId());
		return hcinfo.getProductManufacturer();
	}
}
