/*
 * Defines an authorization action with a fixed name, and looks up its display name in the message
 * bundle using that same name as the key.
 */
package com.dallerix.modeler.security.policy.rolebased.actions;

import com.dallerix.modeler.security.policy.rolebased.actions.messages.Messages;

import org.pentaho.platform.api.engine.IAuthorizationAction;

public class DatasourceManageAction implements IAuthorizationAction {

    public static final String NAME = "com.dallerix.modeler.datasource.security.manage";
    
    public String getName() {
        return NAME;
    }

    /**
     * The locale argument is not used here, because the lookup goes through the shared Messages
     * instance.
     */
    public String getLocalizedDisplayName(String aLocaleStr) {
        Messages messages = Messages.getInstance();
        return messages.getString(NAME);
    }
    
}
