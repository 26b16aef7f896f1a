// Stand-in for the host's repository request: a path, a depth and a filter "pattern|FILES|FOLDERS|FILES_FOLDERS".
package org.pentaho.platform.api.repository2.unified;

import java.util.regex.Pattern;

public class RepositoryRequest {
  public enum FILES_TYPE_FILTER {
    FILES, FOLDERS, FILES_FOLDERS
  }

  private final String path;
  private final Boolean showHidden;
  private final Integer depth;
  private final Pattern pattern;
  private FILES_TYPE_FILTER types = FILES_TYPE_FILTER.FILES_FOLDERS;
  private boolean includeAcls;
  private boolean includeSystemFolders = true;

  public RepositoryRequest( String path, Boolean showHidden, Integer depth, String legacyFilter ) {
    this.path = path;
    this.showHidden = showHidden;
    this.depth = depth;
    String[] parts = legacyFilter == null ? new String[] { "*" } : legacyFilter.split( "\\|" );
    if ( parts.length > 1 ) {
      types = FILES_TYPE_FILTER.valueOf( parts[1].trim().toUpperCase() );
    }
    String glob = parts[0].trim().isEmpty() ? "*" : parts[0].trim();
    pattern = Pattern.compile( ( "\\Q" + glob + "\\E" ).replace( "*", "\\E.*\\Q" ).replace( "?", "\\E.\\Q" ),
        Pattern.CASE_INSENSITIVE );
  }

  public String getPath() {
    return path;
  }

  /** The depth below the path; null or negative means unlimited. */
  public int getDepth() {
    return depth == null || depth < 0 ? Integer.MAX_VALUE : depth;
  }

  public FILES_TYPE_FILTER getTypes() {
    return types;
  }

  public boolean isIncludeAcls() {
    return includeAcls;
  }

  public void setIncludeAcls( boolean includeAcls ) {
    this.includeAcls = includeAcls;
  }

  public boolean isIncludeSystemFolders() {
    return includeSystemFolders;
  }

  public void setIncludeSystemFolders( boolean includeSystemFolders ) {
    this.includeSystemFolders = includeSystemFolders;
  }

  /** Whether the file passes the filter; in a tree, FILES keeps every folder so that deeper files are reached. */
  public boolean accepts( RepositoryFile file, boolean tree ) {
    if ( file.isHidden() && !Boolean.TRUE.equals( showHidden ) ) {
      return false;
    }
    if ( file.isFolder() && types == FILES_TYPE_FILTER.FILES ) {
      return tree;
    }
    boolean typeOk = file.isFolder() || types != FILES_TYPE_FILTER.FOLDERS;
    return typeOk && pattern.matcher( file.getName() ).matches();
  }
}
