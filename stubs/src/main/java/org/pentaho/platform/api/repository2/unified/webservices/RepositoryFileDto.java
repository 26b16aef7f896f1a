// Stand-in for the host's repository file DTO (the JSON shape of a file).
package org.pentaho.platform.api.repository2.unified.webservices;

/**
 * Carries only some of the public DTO's properties. The public class also has version, lock and
 * locale fields, which this stub leaves out.
 */
public class RepositoryFileDto {
  private String id;
  private String name;
  private String path;
  private String title;
  private boolean folder;
  private boolean hidden;
  private long fileSize;
  private String createdDate;
  private String lastModifiedDate;
  private String owner;
  private String originalParentFolderPath;
  private String deletedDate;
  private RepositoryFileAclDto repositoryFileAclDto;

  public String getId() { return id; }
  public void setId( String id ) { this.id = id; }
  public String getName() { return name; }
  public void setName( String name ) { this.name = name; }
  public String getPath() { return path; }
  public void setPath( String path ) { this.path = path; }
  public String getTitle() { return title; }
  public void setTitle( String title ) { this.title = title; }
  public boolean isFolder() { return folder; }
  public void setFolder( boolean folder ) { this.folder = folder; }
  public boolean isHidden() { return hidden; }
  public void setHidden( boolean hidden ) { this.hidden = hidden; }
  public long getFileSize() { return fileSize; }
  public void setFileSize( long fileSize ) { this.fileSize = fileSize; }
  public String getCreatedDate() { return createdDate; }
  public void setCreatedDate( String createdDate ) { this.createdDate = createdDate; }
  public String getLastModifiedDate() { return lastModifiedDate; }
  public void setLastModifiedDate( String lastModifiedDate ) { this.lastModifiedDate = lastModifiedDate; }
  public String getOwner() { return owner; }
  public void setOwner( String owner ) { this.owner = owner; }
  public String getOriginalParentFolderPath() { return originalParentFolderPath; }
  public void setOriginalParentFolderPath( String path ) { this.originalParentFolderPath = path; }
  public String getDeletedDate() { return deletedDate; }
  public void setDeletedDate( String deletedDate ) { this.deletedDate = deletedDate; }
  public RepositoryFileAclDto getRepositoryFileAclDto() { return repositoryFileAclDto; }
  public void setRepositoryFileAclDto( RepositoryFileAclDto acl ) { this.repositoryFileAclDto = acl; }
}
