package com.selsario.skywalk.analytic.dto;

public class PoolForDashboard {
}
