/*
 * Carries eight dataset property settings as strings and turns them into an ordered list of label,
 * value and flag triplets for event identification. Values come in through the full constructor;
 * the no-argument constructor leaves every field null.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.project;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class DataSetEventData implements IEventSpecificDataIF {
    private String dataCompression;
    private String dedupOn;
    private String copies;
    private String primaryCache;
    private String secondaryCache;
    private String logBias;
    private String dataSynchronization;
    private String compressedLog;

    /**
     * Arguments are stored as given, with no checks, so any of them may be null.
     */
    public DataSetEventData(String dataCompression, String dedupOn, String copies, String primaryCache,
                    String secondaryCache, String logBias, String dataSynchronization, String compressedLog) {
        super();
        this.dataCompression = dataCompression;
        this.dedupOn = dedupOn;
        this.copies = copies;
        this.primaryCache = primaryCache;
        this.secondaryCache = secondaryCache;
        this.logBias = logBias;
        this.dataSynchronization = dataSynchronization;
        this.compressedLog = compressedLog;
    }

    public DataSetEventData(){
    }

    @Override
    public List<Triplet<String, String, Boolean> > getEventIdentificationData() throws Exception {
        List<Triplet<String, String, Boolean> > eventIdentificationData = new ArrayList<>();

        eventIdentificationData.add(new Triplet<String, String, Boolean>("Data Compression", this.dataCompression, false));
        if(this.dedupOn !=null){
            eventIdentificationData.add(new Triplet<String, String, Boolean>("De-Duplication On", this.dedupOn, false));
        }
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Copies", this.copies, false));
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Primary Cache", this.primaryCache, false));
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Secondary Cache", this.secondaryCache, false));
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Log Bias", this.logBias, false));
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Data Synchronization", this.dataSynchronization, false));
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Log Compression", this.compressedLog, false));
        return eventIdentificationData;
    }

}
