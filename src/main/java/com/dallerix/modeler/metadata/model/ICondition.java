/*
 * Filter condition contract: column, category, operator, values and combination type, with two
 * overloads that render the condition as text.
 */
package com.dallerix.modeler.metadata.model;

import java.io.Serializable;

public interface ICondition extends Serializable {
	public String getColumn();
	public String getCategory();
	public String getOperator();
	public String[] getValue();
	public String getCombinationType();
	
	public String getCondition(String categoryId);
	public String getCondition(String columnId, String baseColumnId);
}
