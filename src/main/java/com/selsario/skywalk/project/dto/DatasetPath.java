/*
 * Parses a slash-separated storage path into pool, optional container, project, dataset and
 * snapshot parts, and rebuilds path strings from those parts. The constructor hands the string to
 * parseDatasetPath, which fills the fields. The getters, the is* predicates and the path builders
 * then read those fields, and setters let callers change a part before rebuilding. Rebuilt paths
 * leave out the snapshot, except toString, which appends it after an at sign. The static build
 * methods parse a path, replace its container with Local or Replica (or drop it), and return the
 * rebuilt string.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;

/**
 * This class represents path to a dataset. Its structure is like:
 *   - poolName/[containerName]/projectName/[datasetName]@[snapshotName]
 */
public class DatasetPath {
	
	private String poolName;
	private String projectName;
        /**
         * Only the Local and Replica containers are recognized.
         */
        private String containerName;
	private String datasetName;
	private String snapshotName;
	
	/**
	 * Leaves every part null, so getDatasetPath and getProjectPath return an empty string until
	 * setters fill at least the pool.
	 */
	public DatasetPath(){}
	
	public DatasetPath(String path){
		parseDatasetPath(path);
	}
	
	/**
	 * Fills fields without clearing them first, so it is meant to run once on a fresh object. A
	 * null path fails with NullPointerException before the try block. Any error inside the try,
	 * such as an index error on a path with only a pool token, is wrapped in ZebiException.
	 */
	protected void parseDatasetPath(String path){
		// Only one leading slash is removed, so a second one would leave an empty pool token.
		if(path.startsWith("/")){
			path = path.substring(1);
		}

		String[] tokens = path.split("/");
		try{
                    poolName = tokens[0];

                    // The second token decides the layout: a container name shifts the project and
                    // dataset one token to the right.
                    if ( !tokens[1].equals("Local" ) && !tokens[1].equals("Replica") ) {
                        //check if it is a project or a project snapshot
                        if(tokens.length == 2) {
                            int i  = tokens[1].indexOf("@");
                            // The test is i > 0 rather than i >= 0, so a token that starts with @
                            // is kept whole as the project name with no snapshot.
                            if (i > 0){
                                projectName = tokens[1].substring(0, i);
                                snapshotName = tokens[1].substring(i+1);
                            }else {
                                projectName = tokens[1];
                            }
                        }
                        // In this branch the project token is not split at @, so pool/proj@s/ds
                        // keeps proj@s as the project name.
                        if ( tokens.length > 2 ) {
                            // share or snapshot
                            projectName = tokens[1];
                            int i = tokens[2].indexOf("@");
                            // An @ in the first dataset token ends parsing and any later tokens
                            // are dropped, so pool/proj/a@s/b yields dataset a and snapshot s.
                            if (i > 0){
                                datasetName = tokens[2].substring(0, i);
                                snapshotName = tokens[2].substring(i+1);
                            }else {
                                datasetName = tokens[2];
                                // Joins the remaining tokens, and only the last one is split at @.
                                // For example, pool/proj/a/b@s gives dataset a/b and snapshot s,
                                // while an @ in a middle token stays in the name.
                                for (int j = 3; j < tokens.length; j++) {
                                    String part = tokens[j];
                                    int k = (j == tokens.length - 1) ? part.indexOf("@") : -1;
                                    if (k > 0) {
                                        snapshotName = part.substring(k+1);
                                        part = part.substring(0, k);
                                    }
                                    datasetName = datasetName + "/" + part;
                                }
                            }
                        }
                    } else {
                        containerName = tokens[1];
                        // Exactly three tokens means pool, container and project, with an optional
                        // project snapshot. Two tokens leave only the pool and container set.
                        if(tokens.length == 3) { 
                            //check if it is a project snapshot for container by checking for @
                            int i  = tokens[2].indexOf("@");
                            if (i > 0){
                                projectName = tokens[2].substring(0, i);
                                snapshotName = tokens[2].substring(i+1);
                            }else {
                                projectName = tokens[2];
                            }
                        }
                        if(tokens.length > 3){
                            projectName = tokens[2];

                            int i = tokens[3].indexOf("@");
                            if (i > 0){
                                datasetName = tokens[3].substring(0, i);
                                snapshotName = tokens[3].substring(i+1);
                            }else {
                                // Tokens from index 3 up to the one before the last are joined
                                // first, then the last token is split at @ and appended. For
                                // example, pool/Local/proj/a/b@s gives dataset a/b and snapshot s.
                                // With exactly four tokens the loop is skipped and the last token
                                // alone is the dataset.
                                datasetName = null;
                                if (tokens.length > 4){
                                    for (int j =3; j < tokens.length-1; j++) {
                                        if (datasetName != null) {
                                            datasetName = datasetName +"/" + tokens[j];
                                        } else {
                                        datasetName = tokens[j];
                                        }
                                    }
                                    
                                }
                                String lastComponent = tokens[tokens.length -1];
                                int k = lastComponent.indexOf("@");
                                if (k > 0 ) {
                                    if (datasetName != null ) {
                                        datasetName = datasetName + "/"+ lastComponent.substring(0,k);
                                    } else {
                                        datasetName = lastComponent.substring(0,k);
                                    }
                                    snapshotName = lastComponent.substring(k+1);
                                } else {
                                        if (datasetName != null) {
                                            datasetName = datasetName +"/" + lastComponent;
                                        } else {
                                            datasetName = lastComponent;
                                        }
                                }
                            }
                        }
                    }

		}catch(Exception e){
			throw new ZebiException(path+" is an invalid dataset path.", e);
		}		
	}
	
	public void setPoolName(String poolName){
            this.poolName = poolName;
	}
	
    public String getPoolName(){
            return poolName;
    }

    public void setProjectName(String projectName){
            this.projectName = projectName;
    }

    public String getProjectName(){
            return projectName;
    }

    public void setContainerName(String containerName){
            this.containerName = containerName;
    }

    public String getContainerName(){
            return containerName;
    }

    public void setDatasetName(String datasetName){
            this.datasetName = datasetName;
    }

    public String getDatasetName(){
            return datasetName;
    }

    public void setSnapshotName(String snapshotName){
            this.snapshotName = snapshotName;
    }

    public String getSnapshotName(){
            return snapshotName;
    }
    
    /**
     * Appends each part only while its parent is set: no pool gives an empty string, and a dataset
     * without a project is left out. The snapshot is never included.
     */
    public String getDatasetPath(){
    	StringBuffer buffer = new StringBuffer();
    	if(poolName != null){
            buffer.append(poolName);
            if(null != containerName) {
                buffer.append("/").append(containerName);
                if(projectName != null){
                    buffer.append("/").append(projectName);
                    if(datasetName != null){
                            buffer.append("/").append(datasetName);
                    }
                }
            } else {
                if(projectName != null){
                    buffer.append("/").append(projectName);
                    if(datasetName != null){
                            buffer.append("/").append(datasetName);
                    }
                }
            }
    	}

    	return buffer.toString();
    }
    
    /**
     * The four predicates below test only whether the dataset name and the snapshot name pass
     * StringUtil.isWhite. isDataset, isProject, isDatasetSnapshot and isProjectSnapshot cover the
     * four combinations, so exactly one of them is true for any instance.
     */
    public boolean isSnapshot(){
    	return !StringUtil.isWhite(getSnapshotName());
    }
    
    public boolean isDataset(){
    	return !StringUtil.isWhite(getDatasetName()) && !isSnapshot();
    }
    
    public boolean isProject(){
    	return StringUtil.isWhite(getDatasetName()) && !isSnapshot();
    }
    
    public boolean isDatasetSnapshot(){
    	return !StringUtil.isWhite(getDatasetName()) && isSnapshot();
    }
    
    public boolean isProjectSnapshot(){
    	return StringUtil.isWhite(getDatasetName()) && isSnapshot();
    }
    
    /**
     * This method returns leaf component of dataset path if it exists.
     * Else it returns the dataset path.
     */
	public String getDatasetPathLeaf(){
		// Uses toString, so the leaf keeps any snapshot suffix: pool/proj/a/b@s gives b@s, and
		// pool/proj gives proj.
		String fullPath = toString();
		String[] tokens = fullPath.split("/");
		// String.split can return an empty array, for example for a string made only of slashes,
		// and then the full string is returned.
		if(tokens.length > 0){
			return tokens[tokens.length-1];
		}		
		return fullPath;
	}
    
    public String toString(){
        String datasetPath = getDatasetPath();

        // The at sign is added even when the rest is empty, so an object with only a snapshot name
        // prints as @ followed by that name.
        if(snapshotName != null){
        	datasetPath += "@"+snapshotName;
        }
        
        return datasetPath;
    }
    
    
    /**
     * Compares with the exact, case-sensitive name Local, so Replica and a null container both
     * give false.
     */
    public boolean isLocalDataset(){
    	if(null == getContainerName()){
    		return false;
    	}
    	return getContainerName().equals("Local");
    }

    /**
     * Same rules as getDatasetPath, but it stops at the project, so the dataset and snapshot are
     * always omitted.
     */
    public String getProjectPath() {
        StringBuffer buffer = new StringBuffer();
    	if(poolName != null){
          buffer.append(poolName);
          if(null != containerName) {
              buffer.append("/").append(containerName);
              if(projectName != null){
                  buffer.append("/").append(projectName);
              }
          } else {
              if(projectName != null){
                  buffer.append("/").append(projectName);
              }
          }
    	}

    	return buffer.toString();
    }
   /***
    * Subshare path is like pool/project/share1/share2@snapshotName
    */
    public boolean isSubShare () {
       // Under the parser, a dataset name holds a slash only when it came from more than one path
       // token, as in pool/proj/a/b@s.
       return isSnapshot() && datasetName != null && datasetName.contains("/");
    }
    /**
     * Drops the container, so pool/Local/proj/a parsed and rebuilt here gives pool/proj/a.
     */
    public String getPathExcludingContainer() {
    	StringBuffer buffer = new StringBuffer();
    	if(poolName != null){
          buffer.append(poolName);
          if(projectName != null){
              buffer.append("/").append(projectName);
              if(datasetName != null){
                      buffer.append("/").append(datasetName);
              }
          }
    	}
    	return buffer.toString();
    }    
    
    /***
     * This function can be called only for a sub share. Get
     * for original =  arc/Local/test/firstshare1/secondshare2@snap1
     * return arc/test/firstshare1
     */
    public String getParentSharePath() {
        // parent will always be the first share
        if ( !isSubShare () ) {
            throw new ZebiException ("getParentSharePath operation only valid on sub-share."); 
        }
        // Only the first slash-separated segment of the dataset name is kept, so deeper levels
        // such as a/b/c all map to a.
        StringBuffer buffer  = new StringBuffer();
        buffer.append(poolName);
        buffer.append("/").append(projectName);
        String[] dsParts = datasetName.split("/");
        buffer.append("/").append(dsParts[0]);
        
        return buffer.toString();
    }
    /**
     * Parses the input, then overrides whatever container it had. For example, pool/proj with
     * Replica returns pool/Replica/proj, and any other container, including null, throws
     * ZebiException.
     */
    public static String buildProjectPath (String projectPath, String container ) {
        DatasetPath prjPath  = new DatasetPath (projectPath );
        if ( "Local".equals( container ) || "Replica".equals (container) ) {
             prjPath.setContainerName (container);
        } else {
             throw new ZebiException ( "Unexpected container name building project path, container:" + container);
        }
        return prjPath.getProjectPath ();
    }
    public static String buildDatasetPath (String datasetPath, String container ) {
        return buildDatasetPath(datasetPath, container, false);
    }
    /**
     * With allowEmpty true, an empty container removes any container the input had, so
     * pool/Local/proj/ds becomes pool/proj/ds. A null container still throws, and the returned
     * path has no snapshot.
     */
    public static String buildDatasetPath (String datasetPath, String container, boolean allowEmpty ) {
        DatasetPath dsPath  = new DatasetPath (datasetPath );
        if ( "Local".equals( container ) || "Replica".equals (container) ) {
             dsPath.setContainerName (container);
        } else if(allowEmpty && "".equals(container)){
             dsPath.setContainerName(null);
        }else {
             throw new ZebiException ( "Unexpected container name building dataset path, container:" + container);
        }
        return dsPath.getDatasetPath ();
    }
}
