/*
 * Read-only contract for a category: an id, a name and the columns it holds, all serializable.
 */
package com.dallerix.modeler.metadata.model;

import com.dallerix.modeler.metadata.model.impl.Column;

import java.io.Serializable;

public interface ICategory extends Serializable {
	public String getId();
	public String getName();
	public Column[] getColumns();
}
