package com.selsario.skywalk.monitoring.dto;

public class SystemEventLogIF {
}
