package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class LdapUserInfo extends BaseDomain {
}
