package com.selsario.skywalk.common.dto;

public class EmailRecordDto extends BaseDomain {
}
