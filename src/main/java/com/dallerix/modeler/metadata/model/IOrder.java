/*
 * Sort entry contract: which column, in which category, and the order type.
 */
package com.dallerix.modeler.metadata.model;

import java.io.Serializable;

public interface IOrder extends Serializable {
	public String getColumn();
	public String getCategory();
	public String getOrderType();
}
