/*
 * Filter operators for conditions, each with display text, a kind code and whether it needs a
 * value. parse maps user or formula text back to a constant and falls back to EQUAL.
 * formatCondition renders one condition as a formula-style expression, after quoting its values or
 * swapping in a parameter reference.
 */
package com.dallerix.modeler.metadata.model;

import java.io.Serializable;

public enum Operator implements Serializable {
  	GREATER_THAN(">",1,true),
	LESS_THAN("<",1,true),
		
    EQUAL("=",1,true),
	
	GREATOR_OR_EQUAL(">=",1,true),
	LESS_OR_EQUAL("<=",1,true),
	
	EXACTLY_MATCHES("EXACTLY MATCHES",0,true),
	CONTAINS("CONTAINS",0,true),
	DOES_NOT_CONTAIN("DOES NOT CONTAIN",0,true),
	BEGINS_WITH("BEGINS WITH",0,true),
	ENDS_WITH("ENDS WITH",0,true),

	IS_NULL("IS NULL",2,false),
	IS_NOT_NULL("IS NOT NULL",2,false);

	
	
	private String strVal;
	/**
	 * Kind code: 1 for comparisons, 0 for text matching, 2 for null checks.
	 */
	private int operatorType;
	private boolean requiresValue;
	
	private Operator(String text, int operatorType, boolean requiresValue) {
		this.strVal = text;
		this.operatorType = operatorType;
		this.requiresValue = requiresValue;
	}
	
	public String toString() {
		return strVal;
	}
	
	/**
	 * Matching ignores case because the input is upper-cased first. Null, empty and any
	 * unrecognised text all give EQUAL, so "like" becomes EQUAL.
	 */
	static public Operator parse(String val){
		if(val == null || val.equals(""))
			return EQUAL;
		val = val.toUpperCase();

		if(val.equals(">")) return GREATER_THAN;
		if(val.equals(">=")) return GREATOR_OR_EQUAL;
		
		if(val.equals("=")) return EQUAL;


		if(val.equals("<")) return LESS_THAN;
		if(val.equals("<=")) return LESS_OR_EQUAL;
		
		if(val.equals("EXACTLY MATCHES")) return EXACTLY_MATCHES;
		if(val.equals("CONTAINS")) return CONTAINS;
		if(val.equals("DOES NOT CONTAIN")) return DOES_NOT_CONTAIN;
		if(val.equals("BEGINS WITH")) return BEGINS_WITH;
		if(val.equals("ENDS WITH")) return ENDS_WITH;

		if(val.equals("IS NULL")) return IS_NULL;
		if(val.equals("IS NOT NULL")) return IS_NOT_NULL;
		
		// formula function names
		if(val.equals("CONTAINS")) return CONTAINS;
		// These no-space spellings are the function names formatCondition emits, so its output
		// maps back to an operator.
		if(val.equals("BEGINSWITH")) return BEGINS_WITH;
		if(val.equals("ENDSWITH")) return ENDS_WITH;
		if(val.equals("ISNA")) return IS_NULL;
	
		
		return EQUAL;
		
	}
	
	
	
	public boolean requiresValue(){
		return requiresValue;
	}

	
	/**
	 * In the non-parameterized case, values of kind 0 and 2 are quoted in the caller's array
	 * itself. Comparisons use the default case, so GREATER_THAN with column price and value 10
	 * gives "price >10", with no space before the value.
	 */
	public String formatCondition(String columnName, String paramName, String[] value, boolean parameterized){
		if( parameterized){
			value = new String[1];
			paramName= paramName.replaceAll("[\\{\\}]", ""); // strip out the param signifiers
			// For example, paramName "{region}" becomes "[param:region]"; this value is never
			// quoted.
			value[0]="[param:"+paramName+"]";
		}else{
			if (operatorType == 0 || operatorType == 2){
				for(int idx=0;idx<value.length;idx++){
					// A value is left alone if it starts or ends with a quote; otherwise abc
					// becomes "abc".
					if(!value[idx].startsWith("\"") && !value[idx].endsWith("\""))
						value[idx] = "\"" + value[idx]+ "\"";
				}
			}
		}
		String retVal = "";
		switch (this){
		
		
		case EXACTLY_MATCHES:
			// One value gives col = "a"; several give IN(col; "a";"b"), with "; " after the column
			// and ";" between values.
			if (value.length == 1)
				retVal += (columnName +" = "+ value[0]);
			else{
				StringBuilder sb = new StringBuilder();
				sb.append("IN(").append(columnName).append("; ");
				for(int idx=0; idx<value.length;idx++){
					if( idx > 0)
						sb.append(";");
					sb.append(value[idx]);
				}
				sb.append(")");
				retVal =  sb.toString();
			}
			break;
		
		case CONTAINS:
			retVal += ("CONTAINS(" +columnName +";"+ value[0]+")");
			break;
		case DOES_NOT_CONTAIN:
			retVal += ("NOT(CONTAINS(" +columnName +";"+ value[0]+"))");
			break;
		case BEGINS_WITH:
			retVal += ("BEGINSWITH(" +columnName +";"+ value[0]+")");
			break;
		case ENDS_WITH:
			retVal += ("ENDSWITH("  +columnName +";"+ value[0]+")");
			break;
		case IS_NULL:
			retVal += ("ISNA("  +columnName+")");
			break;
		case IS_NOT_NULL:
			retVal += ("NOT(ISNA("  +columnName+"))");
			break;
			
		default:
			retVal = columnName +" "+ toString() ;
			if (this.requiresValue){
				retVal += value[0];
			}
			break;
	}
	return retVal;
	}

}
