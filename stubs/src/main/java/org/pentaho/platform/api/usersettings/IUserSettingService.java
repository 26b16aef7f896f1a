// Stand-in for the host's user settings service interface: settings of the session's user and global ones.
package org.pentaho.platform.api.usersettings;

import java.util.List;

import org.pentaho.platform.api.usersettings.pojo.IUserSetting;

public interface IUserSettingService {
  List<IUserSetting> getUserSettings();

  IUserSetting getUserSetting( String settingName, String defaultValue );

  void setUserSetting( String settingName, String settingValue );

  List<IUserSetting> getGlobalUserSettings();

  IUserSetting getGlobalUserSetting( String settingName, String defaultValue );

  void setGlobalUserSetting( String settingName, String settingValue );
}
