// Stand-in for the host's node file data: a file whose content is a data node.
package org.pentaho.platform.api.repository2.unified.data.node;

public class NodeRepositoryFileData {
  private final DataNode node;

  public NodeRepositoryFileData( DataNode node ) {
    this.node = node;
  }

  public DataNode getNode() {
    return node;
  }
}
