package com.selsario.skywalk.sra.dto;

import java.util.ArrayList;

/**
 * Class for Serializing Response returned from SRA Plugin.
 */
public class SRAResponse {
    /**
     * Unset fields keep these defaults; logs stays null until assigned.
     */
    public int version = 1;
    public int taskID = -1;
    public int returnCode = 0;
    public int progress = 0;
    public String sraResultXml;
    public ArrayList<String> logs;
}
