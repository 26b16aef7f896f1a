// Stand-in for the host's user settings service: settings per user and global ones, kept in memory.
package org.pentaho.platform.repository.usersettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.api.usersettings.pojo.IUserSetting;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;

public class UserSettingService implements IUserSettingService {
  private final Map<String, String> global = new LinkedHashMap<String, String>();
  private final Map<String, Map<String, String>> perUser = new LinkedHashMap<String, Map<String, String>>();

  private Map<String, String> userMap() {
    String user = PentahoSessionHolder.getSession().getName();
    if ( !perUser.containsKey( user ) ) {
      perUser.put( user, new LinkedHashMap<String, String>() );
    }
    return perUser.get( user );
  }

  private static List<IUserSetting> list( Map<String, String> map ) {
    List<IUserSetting> settings = new ArrayList<IUserSetting>();
    for ( String name : map.keySet() ) {
      settings.add( setting( name, map.get( name ) ) );
    }
    return settings;
  }

  private static IUserSetting setting( final String name, final String value ) {
    return new IUserSetting() {
      public String getSettingName() {
        return name;
      }

      public String getSettingValue() {
        return value;
      }
    };
  }

  public synchronized List<IUserSetting> getUserSettings() {
    return list( userMap() );
  }

  public synchronized IUserSetting getUserSetting( String name, String defaultValue ) {
    String value = userMap().containsKey( name ) ? userMap().get( name ) : global.get( name );
    return value == null && defaultValue == null ? null : setting( name, value == null ? defaultValue : value );
  }

  public synchronized void setUserSetting( String name, String value ) {
    userMap().put( name, value );
  }

  public synchronized List<IUserSetting> getGlobalUserSettings() {
    return list( global );
  }

  public synchronized IUserSetting getGlobalUserSetting( String name, String defaultValue ) {
    String value = global.get( name );
    return value == null && defaultValue == null ? null : setting( name, value == null ? defaultValue : value );
  }

  public synchronized void setGlobalUserSetting( String name, String value ) {
    global.put( name, value );
  }
}
