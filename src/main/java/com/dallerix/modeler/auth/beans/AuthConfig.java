/*
 * Holds one data-permission rule as twelve String properties with plain getters and setters, so a
 * JSON list body can be bound to it field by field; nothing here validates, converts or defaults a
 * value, and every property starts as null.
 */
package com.dallerix.modeler.auth.beans;

/**
 * One data-permission rule as a JSON list body carries it.
 */
public class AuthConfig {

  private String id;
  private String name;
  private String type;
  private String dbconn;
  private String schema;
  private String tbname;
  /**
   * cols, rows and sql are free text; this class places no limit on their content.
   */
  private String cols;
  private String rows;
  private String sql;
  /**
   * enable, visible and editable are held as text rather than booleans, so whatever reads them
   * decides how to parse them.
   */
  private String enable;
  private String visible;
  private String editable;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDbconn() {
    return dbconn;
  }

  public void setDbconn(String dbconn) {
    this.dbconn = dbconn;
  }

  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  public String getTbname() {
    return tbname;
  }

  public void setTbname(String tbname) {
    this.tbname = tbname;
  }

  public String getCols() {
    return cols;
  }

  public void setCols(String cols) {
    this.cols = cols;
  }

  public String getRows() {
    return rows;
  }

  public void setRows(String rows) {
    this.rows = rows;
  }

  public String getSql() {
    return sql;
  }

  public void setSql(String sql) {
    this.sql = sql;
  }

  public String getEnable() {
    return enable;
  }

  public void setEnable(String enable) {
    this.enable = enable;
  }

  public String getVisible() {
    return visible;
  }

  public void setVisible(String visible) {
    this.visible = visible;
  }

  public String getEditable() {
    return editable;
  }

  public void setEditable(String editable) {
    this.editable = editable;
  }
}
