// Stand-in for the host's repository tree DTO: a file and its child trees.
package org.pentaho.platform.api.repository2.unified.webservices;

import java.util.List;

public class RepositoryFileTreeDto {
  private RepositoryFileDto file;
  private List<RepositoryFileTreeDto> children;

  public RepositoryFileDto getFile() {
    return file;
  }

  public void setFile( RepositoryFileDto file ) {
    this.file = file;
  }

  public List<RepositoryFileTreeDto> getChildren() {
    return children;
  }

  public void setChildren( List<RepositoryFileTreeDto> children ) {
    this.children = children;
  }
}
