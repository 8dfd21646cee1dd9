/*
 * Keeps DataStatus's attached flag, false until set, and leaves copying to subclasses.
 */
package com.selsario.skywalk.common.dto;

public abstract class BaseDataStatus<T> implements DataStatus<T> {
  private boolean attached = false;

  public BaseDataStatus() {
  }
    
  /**
   * Runs the subclass copy before subclass field initializers, which may then overwrite copied
   * values.
   */
  public BaseDataStatus(T obj) {
    this.copy(obj);
  }
  
  public void setAttachMode(boolean value) {
    this.attached = value;
  }
  
  public boolean getAttachMode() {
    return this.attached;
  }
  
  public boolean isAttached() {
    return this.attached;
  }
  
  public abstract void copy(T obj);
}
