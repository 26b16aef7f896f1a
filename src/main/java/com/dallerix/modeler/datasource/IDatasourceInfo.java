/*
 * Describes a serializable datasource by name, id, type and display type, with flags saying which
 * edit, remove, import, export and create actions it allows.
 */
package com.dallerix.modeler.datasource;

import java.io.Serializable;

public interface IDatasourceInfo extends Serializable {

  public String getName();

  public String getId();

  public String getType();

  public boolean isEditable();

  public boolean isRemovable();

  public boolean isImportable();

  public boolean isExportable();

  public String getDisplayType();

  public boolean isCreatable();
}
