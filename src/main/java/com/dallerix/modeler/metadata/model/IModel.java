/*
 * Read-only contract for a model within a domain, exposing its categories and description.
 */
package com.dallerix.modeler.metadata.model;

import java.io.Serializable;

public interface IModel  extends Serializable {
	public String getId();
	public String getDomainId();
	public String getName();
	
	public ICategory[] getCategories();
	public String getDescription();
}
