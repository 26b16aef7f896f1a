// Stand-in for the host's repository file tree: a file and its child trees.
package org.pentaho.platform.api.repository2.unified;

import java.util.List;

public class RepositoryFileTree {
  private final RepositoryFile file;
  private final List<RepositoryFileTree> children;

  public RepositoryFileTree( RepositoryFile file, List<RepositoryFileTree> children ) {
    this.file = file;
    this.children = children;
  }

  public RepositoryFile getFile() {
    return file;
  }

  public List<RepositoryFileTree> getChildren() {
    return children;
  }
}
