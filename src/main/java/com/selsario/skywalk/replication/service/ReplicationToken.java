/*
 * Identifies a replication session as a partner host GUID plus a random UUID made at construction,
 * so two tokens for the same partner differ. Equality requires both parts to match, with a null
 * partner GUID equal only to another null, and hashCode combines the same two values so equal
 * tokens hash alike.
 */
package com.selsario.skywalk.replication.service;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Replication session token: a random UUID paired with the partner host GUID.
 */
public class ReplicationToken implements Serializable
{

  private static final long serialVersionUID = 3501845664895251073L;
  private final String partnerHostGUID;
  private final UUID tokenUUID;

  public ReplicationToken(String partnerHostGUID)
  {
    this.partnerHostGUID = partnerHostGUID;
    this.tokenUUID = UUID.randomUUID();
  }

  public String getPartnerHostGUID()
  {
    return partnerHostGUID;
  }

  public UUID getTokenUUID()
  {
    return tokenUUID;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof ReplicationToken)
    {
      ReplicationToken replicationToken = (ReplicationToken) obj;
      return StringUtils.equals(partnerHostGUID, replicationToken.partnerHostGUID)
        && StringUtils.equals(tokenUUID.toString(), replicationToken.tokenUUID.toString());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return new HashCodeBuilder(17, 37).append(tokenUUID.toString()).append(partnerHostGUID)
      .toHashCode();
  }
}
