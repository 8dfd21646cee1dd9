package com.selsario.skywalk.common.dto;

/** Denotes contract of security-aware object. */
public interface AuthorizationAware {

  /** Returns secure id of the object. */
  String getSecureId();
}
