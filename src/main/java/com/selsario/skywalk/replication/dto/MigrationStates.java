/*
 * Lists the steps and outcomes a migration can report, each paired with the user-facing message
 * that getMessage returns.
 */
package com.selsario.skywalk.replication.dto;

public enum MigrationStates {
    PREPARING_MIGRATION_SETUP("Preparing migration setup"), 
    MIGRATION_SETUP_COMPLETED("Migration setup is completed"), 
    CREATING_DESTINATION_PROJECT("Creating project on destination"), 
    CREATING_DESTINATION_LUNs("Creating LUNs on destination"), 
    MIGRATING_DATA("Migrating data to destination"), 
    RESUMING_MIGRATION("Resuming migration"), 
    MIGRATION_PAUSE("Migration paused"), 
    MIGRATION_ABORT("Migration aborted"), 
    MIGRATION_ABANDONED("Migration abandoned"), 
    CHECKING_DESTINATION_IO_PATHS("Checking destination IO paths"), 
    READY_TO_CUTOVER("Ready to cutover to destination"), 
    MIGRATION_COMPLETED("Migration completed"), 
    MIGRATION_CONFIGURED("Migration configured"), 
    MIGRATION_FAILED("Migration failed"), 
    DESTINATION_IO_PATH_CHECK_FAILED("Destination IO path check failed"), 
    DESTINATION_IO_PATH_CHECK_SUCCEEDED("Destination IO path check succeeded"), 
    MIGRATION_SCHEDULED_NOTIFICATION("Migration is going to start in 15 minutes"), 
    MIGRATION_SCHEDULED("Migration scheduled");
    
       
    private final String message;

    MigrationStates(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static MigrationStates getState(String state){
        for(MigrationStates ms:MigrationStates.values()){
        // Matches the exact, case-sensitive constant name or that name with a leading "|"; for
        // example "MIGRATION_PAUSE" and "|MIGRATION_PAUSE" both give MIGRATION_PAUSE.
        if(ms.name().equals(state) || ("|"+ms.name()).equals(state))
            return ms;
    }
        // Reached for any other text, including null, since neither comparison can match null.
        return null;
    }
}
