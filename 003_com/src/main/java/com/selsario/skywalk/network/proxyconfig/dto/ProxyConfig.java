package com.selsario.skywalk.network.proxyconfig.dto;

public class ProxyConfig {
}
