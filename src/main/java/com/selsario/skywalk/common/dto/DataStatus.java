package com.selsario.skywalk.common.dto;

/** Denotes contract of object which can be either persisted or not. */
public interface DataStatus<T> {
  
  public void setAttachMode(boolean value);
  
  public boolean getAttachMode();

  public boolean isAttached();
  
  /**
   * Takes state from obj into this object; BaseDataStatus calls it from its constructor.
   */
  public void copy(T obj);
}
