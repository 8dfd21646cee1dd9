package com.selsario.skywalk.common.dto;

public class DownloadInfo extends BaseDomain {
}
