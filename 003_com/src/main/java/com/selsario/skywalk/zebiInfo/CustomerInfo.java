package com.selsario.skywalk.zebiInfo;

import com.selsario.skywalk.common.dto.BaseDomain;

public class CustomerInfo extends BaseDomain {
}
