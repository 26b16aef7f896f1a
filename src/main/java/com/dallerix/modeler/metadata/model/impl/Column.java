/*
 * Holds one column's settings for a category: identity, field type, alignment, format mask and its
 * aggregation choices. It is a plain bean: every value is a String except aggTypes, a String
 * array, and the accessors set and return fields with no checks or conversion.
 */
package com.dallerix.modeler.metadata.model.impl;

import com.dallerix.modeler.metadata.model.IColumn;

/**
 * Column metadata of a category, all as strings.
 */
public class Column implements IColumn {

	private static final long serialVersionUID = 1L;

	private String type;
	private String id;
	private String name;
	private String category;
	private String defaultAggType;
	/**
	 * The getter and setter pass the array itself, so a change to that array through either one is
	 * seen by this bean.
	 */
	private String[] aggTypes;
	/**
	 * selectedAggType and defaultAggType are stored on their own; nothing here checks that they
	 * appear in aggTypes.
	 */
	private String selectedAggType;
	private String fieldType;
	private String horizontalAlignment;
	private String formatMask;

	/**
	 * Null is accepted and returned as is by every accessor.
	 */
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }
	public String getDefaultAggType() { return defaultAggType; }
	public void setDefaultAggType(String defaultAggType) { this.defaultAggType = defaultAggType; }
	public String[] getAggTypes() { return aggTypes; }
	public void setAggTypes(String[] aggTypes) { this.aggTypes = aggTypes; }
	public String getSelectedAggType() { return selectedAggType; }
	public void setSelectedAggType(String selectedAggType) { this.selectedAggType = selectedAggType; }
	public String getFieldType() { return fieldType; }
	public void setFieldType(String fieldType) { this.fieldType = fieldType; }
	public String getHorizontalAlignment() { return horizontalAlignment; }
	public void setHorizontalAlignment(String horizontalAlignment) { this.horizontalAlignment = horizontalAlignment; }
	public String getFormatMask() { return formatMask; }
	public void setFormatMask(String formatMask) { this.formatMask = formatMask; }
}
