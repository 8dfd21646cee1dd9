package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

/**
 * Holds three renderings of one email body: HTML, plain text and JSON. Each field stays null until
 * its setter is called.
 */
public class EmailContent {

    private String htmlContent;
    private String plainTextContent;
    private String jsonContent;

    /**
     * @param htmlContent the htmlContent to set
     */
    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    /**
     * @param plainTextContent the plainTextContent to set
     */
    public void setPlainTextContent(String plainTextContent) {
        this.plainTextContent = plainTextContent;
    }

    /**
     * @param jsonContent the jsonContent to set
     */
    public void setJsonContent(String jsonContent) {
        this.jsonContent = jsonContent;
    }

    /**
     * @return the htmlContent
     */
    public String getHtmlContent() {
        return htmlContent;
    }

    /**
     * @return the plainTextContent
     */
    public String getPlainTextContent() {
        return plainTextContent;
    }

    /**
     * @return the jsonContent
     */
    public String getJsonContent() {
        return jsonContent;
    }

}
