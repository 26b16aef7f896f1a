// Stand-in for the host's lifecycle hook of the backing repository: only startup is called.
package org.pentaho.platform.api.repository2.unified;

public interface IBackingRepositoryLifecycleManager {
  void startup();
}
