package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class UserAccount extends BaseDomain {
	public enum Type { USER_DB, MACHINE, EXTERNAL_GROUP }
}
