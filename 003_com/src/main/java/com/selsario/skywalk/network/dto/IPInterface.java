package com.selsario.skywalk.network.dto;

public class IPInterface {
}
