package com.selsario.skywalk.monitoring.dto.query;

public class AnalyticsQuery {
}
