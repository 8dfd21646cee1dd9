package com.selsario.skywalk.sra.dto;

/**
 * Class for De-serializing Request received by SRA Plugin
 */
public class SRARequest {
    /**
     * Defaults hold when deserialized input lacks the field; logLevel takes LevelConverter's SRA
     * names.
     */
    public int version = 1;
    // Task ID associated with the SRA Command.
    public int taskID = -1;
    public String logLevel = "verbose";
    public String sraCmdXml;
}
