package com.selsario.skywalk.monitoring.collectors.cache;

public class AnalyticsKey {
}
