/*
 * Carries an event code with the number of knowledge-base articles counted for it. The copy
 * constructor takes both values from another instance, and articleCount is a primitive that reads
 * 0 until it is set.
 */
package com.selsario.skywalk.common.dto;

public class NotificationKBArticlesDto extends BaseDomain {

  private String eventCode;
  private int articleCount;

  public NotificationKBArticlesDto() {}

  public NotificationKBArticlesDto(NotificationKBArticlesDto notificationKBArticlesDto) {
    this.eventCode = notificationKBArticlesDto.getEventCode();
    this.articleCount = notificationKBArticlesDto.getArticleCount();
  }

  public String getEventCode() {
    return eventCode;
  }

  public void setEventCode(String eventCode) {
    this.eventCode = eventCode;
  }

  public int getArticleCount() {
    return articleCount;
  }

  public void setArticleCount(int articleCount) {
    this.articleCount = articleCount;
  }

}
