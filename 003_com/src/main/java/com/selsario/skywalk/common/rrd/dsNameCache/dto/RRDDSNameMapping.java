package com.selsario.skywalk.common.rrd.dsNameCache.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class RRDDSNameMapping extends BaseDomain {
}
