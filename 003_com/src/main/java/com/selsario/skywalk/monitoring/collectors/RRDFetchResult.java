package com.selsario.skywalk.monitoring.collectors;

public class RRDFetchResult {
}
