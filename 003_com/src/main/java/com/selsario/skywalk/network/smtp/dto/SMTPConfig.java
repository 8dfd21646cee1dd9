package com.selsario.skywalk.network.smtp.dto;

public class SMTPConfig {
}
