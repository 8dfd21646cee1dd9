/*
 * Reads hardware identity from the native topology library. getHardwareInfo fills a
 * zbtopo_hc_prop_t with one native call and copies its three byte fields into an HcInfo.
 * getChassisId repeats that native call each time, logs the product and chassis ids, and returns
 * the chassis id.
 */
package com.selsario.solaris.lib.topo;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.topo.jna.libzbtopo;
import com.selsario.solaris.lib.topo.jna.zbtopo_hc_prop_t;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibZebiTopo {

    private final Logger logger = LoggerFactory.getLogger(LibZebiTopo.class);

    public HcInfo getHardwareInfo() {
        HcInfo result = new HcInfo();

        // native call fills the fixed-size byte fields of this structure
        zbtopo_hc_prop_t hc_prop = new zbtopo_hc_prop_t();

        // Zero is treated as success. Any other code leaves all three fields of result null, so
        // callers get a non-null HcInfo either way and must check the fields.
        int err = libzbtopo.LIBZBTOPO.zbtopo_get_chassis_id(hc_prop);
        if (err == 0) {
            result.setProductId(StringUtil.nullTermStr(hc_prop.zhp_product_id));
            result.setServerId(StringUtil.nullTermStr(hc_prop.zhp_server_id));
            result.setChassisId(StringUtil.nullTermStr(hc_prop.zhp_chassis_id));
        }
        else {
            logger.error("Could not get hardware component info. Err: {}", err);
        }
        return result;
    }

    public String getChassisId() {
        HcInfo hcinfo = getHardwareInfo();
        logger.info("HC INFO: ProductID={}, ChassisID={}", hcinfo.getProductId(), hcinfo.getChassisId());        
        return hcinfo.getChassisId();
    }

}
