package com.selsario.skywalk.paging.dto;

public class PageConfig {
}
