/*
 * Read-only contract for a column's identity, owning category, aggregation choices (default,
 * allowed, selected), field type, alignment and format mask.
 */
package com.dallerix.modeler.metadata.model;

import java.io.Serializable;

public interface IColumn extends Serializable {
	public String getType();

	public String getId();
	public String getName();
	public String getCategory();
	public String getDefaultAggType();
	public String[] getAggTypes();
	public String getSelectedAggType();
	public String getFieldType();
	public String getHorizontalAlignment();	
	public String getFormatMask();
}
