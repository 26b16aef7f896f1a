package com.dallerix.modeler.metadata.service;

import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 * Hands out the host's user settings service for the session of the current request, so settings are read and
 * stored per signed-in user.
 */
public class DelegatingUserSettingsService {
  public static IUserSettingService getInstance() {
    return PentahoSystem.get( IUserSettingService.class, PentahoSessionHolder.getSession() );
  }
}
