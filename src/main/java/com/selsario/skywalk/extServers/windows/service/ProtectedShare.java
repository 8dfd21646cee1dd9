/*
 * Represents a protected file share identified by its UNC path. The share name parsed from that
 * path serves as the display path, feeds the bracketed dataset map key, and is used to look the
 * share up in a map of Share objects. Snapshot requests send the full UNC path with the UNC id
 * type, and clone re-applies the agent ids through cloneDpAgentIds.
 */
package com.selsario.skywalk.extServers.windows.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.share.dto.Share;

import java.util.Map;
import java.util.Set;

/**
 * Individual protected file share details
 */
public class ProtectedShare extends ProtectedDataset implements Cloneable {

  private String uncPath;

  public ProtectedShare() {
    super();
    this.uncPath = "";
  }

  public ProtectedShare(String uncPathIn, String zfsDatasetPathIn, Set<Long> dpAgentIdsIn) {
    super(zfsDatasetPathIn, dpAgentIdsIn);
    this.setUncPath(uncPathIn);
  }

  /**
   * Splits on single backslashes and keeps trailing empty items, so \\server\share gives "", "",
   * "server", "share" (length 4) and \\server\share\ adds one empty item (length 5); both return
   * "share". A deeper path such as \\server\share\sub returns empty, as does a null uncPath, whose
   * split exception is swallowed.
   */
  public String getShareName() {
    String[] pathItems=null;
    try {
      pathItems = getUncPath().split("\\\\", -1);
    } catch( Exception e ) {
      // Left empty on purpose
    }
    if( null != pathItems && (pathItems.length == 4 || (pathItems.length == 5 && pathItems[4].isEmpty())) ) {
      return pathItems[3];
    }
    return "";
  }

  public String getUncPath() {
    return uncPath;
  }

  public void setUncPath(String uncPathIn) {
    this.uncPath = uncPathIn;
  }

  @Override
  public int getIdType() {
    return IAgentAPI_V2_0.ZEBI_ID_UNCPATH;
  }

  @Override
  public String getSnapshotRequestPath() {
    return this.uncPath;
  }

  /**
   * First tries an exact key lookup by share name, then a case-insensitive scan matching either a
   * share's name or its CIFS display name, taking the first hit in map iteration order. It returns
   * null when nothing matches and throws when the map is null or empty.
   */
  public Share findMapShare(Map<String, Share> shareMap) throws ZebiException {
    Share existShare = null;
    if (null != shareMap && !shareMap.isEmpty()) {
      String protectedShareName = this.getShareName();
      existShare = shareMap.get(protectedShareName);
      // Fall back to comparing share name and display name ignoring case
      if (null == existShare) {
        for (Share share : shareMap.values()) {
          if (share.getName().equalsIgnoreCase(protectedShareName)) {
            existShare = share;
            break;
          } else if (share.getCifsDisplayName().equalsIgnoreCase(protectedShareName)) {
            existShare = share;
            break;
          }
        }
      }
    } else {
      throw new ZebiException("Failed to find existing share for mount point zfs path lookup (shareMapEmpty)");
    }
    return existShare;
  }

  /**
   * Builds the dataset map key for a share display name
   */
  public static String generateDatasetKey(String cifsDisplayNameIn) {
    // Example: display name "Data" gives key "[Data]". Because generateDatasetMapKey passes
    // getShareName, a UNC path that yields no share name makes that call throw here.
    if (StringUtil.isWhite(cifsDisplayNameIn)) {
      throw new ZebiException("Unexpected empty or null cifsDisplayName to generate key from");
    }
    return "[" + cifsDisplayNameIn + "]";
  }

  @Override
  public String generateDatasetMapKey() {
    return generateDatasetKey(this.getShareName());
  }

  @Override
  public String getDisplayPath() {
    return this.getShareName();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    ProtectedShare myClone = (ProtectedShare)super.clone();
    // Deep copy clone
    myClone.cloneDpAgentIds(this.getDpAgentIds() );
    return myClone;
  }

}
