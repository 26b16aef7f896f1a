// Stand-in for the host's user setting interface.
package org.pentaho.platform.api.usersettings.pojo;

public interface IUserSetting {
  String getSettingName();

  String getSettingValue();
}
