/*
 * Names protocols an entity can filter on; the entity constructor looks them up by exact constant
 * name through valueOf.
 */
package com.selsario.skywalk.monitoring.dto.query.enums;

public enum ProtocolType
{
    ALL( "ALL" ),    
    NFS( "NFS" ),
    SMB( "SMB" ),
    ISCSI( "ISCSI" ),
    FC( "FC" ),
    VMNFS( "VMNFS" ),
    VMSMB( "VMSMB" ),
    SYNCREP( "SYNCREP")
    ;


    public final String protocol;

    private ProtocolType( String protocol )
    {
        this.protocol = protocol;
    }

}
