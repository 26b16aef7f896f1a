// Stand-in for the host's delegating repository lifecycle manager: it starts the managers added to it.
package org.pentaho.platform.repository2.unified.lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.platform.api.repository2.unified.IBackingRepositoryLifecycleManager;

public class DelegatingBackingRepositoryLifecycleManager implements IBackingRepositoryLifecycleManager {
  private final List<IBackingRepositoryLifecycleManager> managers = new ArrayList<IBackingRepositoryLifecycleManager>();

  public synchronized void startup() {
    for ( IBackingRepositoryLifecycleManager manager : managers ) {
      manager.startup();
    }
  }

  public synchronized void addLifeCycleManager( IBackingRepositoryLifecycleManager manager ) {
    managers.add( manager );
  }

  public synchronized List<IBackingRepositoryLifecycleManager> getLifeCycleManagers() {
    return new ArrayList<IBackingRepositoryLifecycleManager>( managers );
  }
}
