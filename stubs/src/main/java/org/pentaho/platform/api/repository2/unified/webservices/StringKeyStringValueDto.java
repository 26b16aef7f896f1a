// Stand-in for the host's key/value DTO.
package org.pentaho.platform.api.repository2.unified.webservices;

public class StringKeyStringValueDto {
  private String key;
  private String value;

  public StringKeyStringValueDto() {
  }

  public StringKeyStringValueDto( String key, String value ) {
    this.key = key;
    this.value = value;
  }

  public String getKey() { return key; }
  public void setKey( String key ) { this.key = key; }
  public String getValue() { return value; }
  public void setValue( String value ) { this.value = value; }
}
