/*
 * Query contract that bundles the selected columns, conditions and orders with the domain, model,
 * default parameter values and a flag about distinct results.
 */
package com.dallerix.modeler.metadata.model;

import java.io.Serializable;
import java.util.Map;

public interface IQuery  extends Serializable {
	public IColumn[] getColumns();
	public ICondition[] getConditions();
	public IOrder[] getOrders();
	
	public String getDomainName();
	public String getModelId();

	public Map<String,String> getDefaultParameterMap();

	public Boolean getDisableDistinct();
}
