/*
 * Describes one target of user-data analytics as a set of filter fields: a VM, a protocol, or a
 * pool with an optional project, dataset and protocol. The two-argument constructor parses a
 * slash-separated path into those fields according to the aggregation type. getFullName rebuilds
 * the same form, so a parsed entity can be turned back into its path. equals and hashCode compare
 * the six filter fields and leave out the display name, so entities with the same filters act as
 * one key in hash-based collections.
 */
package com.selsario.skywalk.monitoring.dto.query;

import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserDataAnalyticsEntity implements Serializable
{
    private UserDataAggregationType userDataAggregationType;
    private ProtocolType protocolFilter;
    private String poolFilter;
    private String projectFilter;
    private String datasetFilter;
    private String vmFilter;
    /**
     * Read only by toString; getDisplayName builds its text from the filters and ignores this
     * value.
     */
    private String displayName = "";

    /**
     * Leaves every filter and the type null; fields are then filled through the setters.
     */
    public UserDataAnalyticsEntity()
    {

    }

    /**
     * The type decides how path is read: VM keeps it whole, PROTOCOL takes it as a ProtocolType
     * constant name, and POOL, PROJECT and DATASET split it on slashes. The type must not be null,
     * since the switch dereferences it.
     */
    public UserDataAnalyticsEntity( String path, UserDataAggregationType type )
    {        
        this.userDataAggregationType = type;
        switch ( type )
        {
            case VM:
                vmFilter = path;
                break;
            case PROTOCOL:
                // valueOf needs the exact constant name, such as NFS; any other text throws
                // IllegalArgumentException.
                this.protocolFilter = ProtocolType.valueOf( path );
                break;

            default:
                /** First remove the protocol part from the full name if the protocol is mentioned*/
                int protoIndex = path.indexOf( "[" );
                if ( protoIndex >= 0 )
                {
                    // The greedy leading .* makes the group capture the text inside the last
                    // bracket pair, so for tank/proj/ds [NFS] the group is NFS.
                    String protoRegex = ".*\\[(.*)\\].*";
                    Pattern pattern = Pattern.compile( protoRegex );
                    Matcher matcher = pattern.matcher( path );
                    if ( matcher.matches() )
                        this.protocolFilter = ProtocolType.valueOf( matcher.group( 1 ) );

                    // Cutting at the first bracket and trimming turns tank/proj/ds [NFS] into
                    // tank/proj/ds, so the protocol does not end up in the last segment.
                    path = path.substring( 0, protoIndex );
                    path = path.trim();
                }

                /** Determines what is to be aggregated based on the type*/
                String[] segments = path.split( "/" );
                // The path needs one segment per level the type uses: two for PROJECT and three
                // for DATASET, or the indexing throws ArrayIndexOutOfBoundsException. For example,
                // tank/proj/ds as DATASET gives pool tank, project proj and dataset ds.
                poolFilter = segments[0];
                if (type == UserDataAggregationType.PROJECT || type == UserDataAggregationType.DATASET)
                    projectFilter = segments[1];
                if (type == UserDataAggregationType.DATASET)
                    datasetFilter = segments[2];
        }
    }

    public UserDataAggregationType getUserDataAggregationType() {
        return userDataAggregationType;
    }

    public void setUserDataAggregationType(UserDataAggregationType userDataAggregationType) {
        this.userDataAggregationType = userDataAggregationType;
    }

    public ProtocolType getProtocolFilter() {
        return protocolFilter;
    }

    public void setProtocolFilter(ProtocolType protocolFilter) {
        this.protocolFilter = protocolFilter;
    }

    public String getPoolFilter() {
        return poolFilter;
    }

    public void setPoolFilter(String poolFilter) {
        this.poolFilter = poolFilter;
    }

    public String getProjectFilter() {
        return projectFilter;
    }

    public void setProjectFilter(String projectFilter) {
        this.projectFilter = projectFilter;
    }

    public String getDatasetFilter() {
        return datasetFilter;
    }

    public void setDatasetFilter(String datasetFilter) {
        this.datasetFilter = datasetFilter;
    }

    @Override
    public int hashCode()
    {
        // Mixes the same six fields that equals compares, so equal entities hash alike.
        int hash = 7;
        hash = 53 * hash + Objects.hashCode( this.userDataAggregationType );
        hash = 53 * hash + Objects.hashCode( this.protocolFilter );
        hash = 53 * hash + Objects.hashCode( this.poolFilter );
        hash = 53 * hash + Objects.hashCode( this.projectFilter );
        hash = 53 * hash + Objects.hashCode( this.datasetFilter );
        hash = 53 * hash + Objects.hashCode( this.vmFilter);
        return hash;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        final UserDataAnalyticsEntity other = (UserDataAnalyticsEntity) obj;
        if ( !Objects.equals( this.poolFilter, other.poolFilter ) )
        {
            return false;
        }
        if ( !Objects.equals( this.projectFilter, other.projectFilter ) )
        {
            return false;
        }
        if ( !Objects.equals( this.datasetFilter, other.datasetFilter ) )
        {
            return false;
        }
        if ( !Objects.equals( this.vmFilter, other.vmFilter ) )
        {
            return false;
        }
        // Enum constants are singletons, so reference comparison is enough.
        if ( this.userDataAggregationType != other.userDataAggregationType )
        {
            return false;
        }
        if ( this.protocolFilter != other.protocolFilter )
        {
            return false;
        }
        return true;
    }
    
    /**
     * A VM filter wins outright, and an entity with only a protocol returns the protocol name.
     * Otherwise it joins pool, project and dataset with slashes and appends the protocol in
     * brackets, giving tank/proj/ds[NFS], which the constructor parses back.
     */
    public String getFullName() {
        if ( this.vmFilter != null )
            return this.vmFilter;
        
        if (this.protocolFilter != null && this.poolFilter == null)
            return this.protocolFilter.toString();
        
        StringBuilder sb = new StringBuilder();        
        if (this.poolFilter != null)
            sb.append(this.poolFilter);
        if (this.projectFilter != null) {
            sb.append("/");
            sb.append(this.projectFilter);
        }
        if (this.datasetFilter != null) {
            sb.append("/");
            sb.append(this.datasetFilter);
        }        
        if (this.protocolFilter != null)
            sb.append("[").append(this.protocolFilter).append("]");
        return sb.toString();
    }
    
    /**
     * Builds a shorter label than getFullName. A three-part VM path keeps only its last part, so
     * a/b/c shows as c, and pool paths drop the bracketed protocol. A protocol-only entity yields
     * an empty string.
     */
    public String getDisplayName() {
        StringBuilder sb = new StringBuilder();
        if (this.vmFilter != null)
        {
            String [] vmDS = this.vmFilter.split( "/" );
            if ( vmDS.length == 3 )                
                sb.append(vmDS[2]);
            else
                sb.append(vmFilter);
            return sb.toString();
        }
        
        if (this.poolFilter != null)
            sb.append(this.poolFilter);
        if (this.projectFilter != null) {
            sb.append("/");
            sb.append(this.projectFilter);
        }
        if (this.datasetFilter != null) {
            sb.append("/");
            sb.append(this.datasetFilter);
        }        
        return sb.toString();
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getVmFilter() {
        return vmFilter;
    }

    public void setVmFilter( String vmFilter ) {
        this.vmFilter = vmFilter;
    }

    @Override
    public String toString() {
        return "UserDataAnalyticsEntity{" + "userDataAggregationType=" + userDataAggregationType + ", protocolFilter=" + protocolFilter + ", poolFilter=" + poolFilter + ", projectFilter=" + projectFilter + ", datasetFilter=" + datasetFilter + ", vmFilter=" + vmFilter + ", displayName=" + displayName + '}';
    }

 }
