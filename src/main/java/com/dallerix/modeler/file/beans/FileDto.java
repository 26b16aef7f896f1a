/*
 * Extends the repository file DTO with a path title, a list of access settings and metadata, and
 * keeps a key-to-value map in step with the metadata list whenever that list is set. The static
 * build methods turn plain repository DTOs into FileDto objects by a JSON round trip through
 * JacksonUtil, returning the same object when it already is a FileDto and null when conversion
 * throws.
 */
package com.dallerix.modeler.file.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mondrian.util.JacksonUtil;

import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileDto;
import org.pentaho.platform.api.repository2.unified.webservices.StringKeyStringValueDto;
import org.pentaho.platform.web.http.api.resources.Setting;

public class FileDto extends RepositoryFileDto {
    private String pathTitle;

    private List<Setting> accessMap;

    private List<StringKeyStringValueDto> metadata;

    /**
     * Starts empty and is rebuilt only by setMetadata, so it is never null but stays empty until
     * metadata is set.
     */
    private Map<String ,String> metadataMap = new HashMap<>();

    public String getPathTitle() {
        return pathTitle;
    }

    public void setPathTitle(String pathTitle) {
        this.pathTitle = pathTitle;
    }

    public List<Setting> getAccessMap() {
        return accessMap;
    }

    public void setAccessMap(List<Setting> accessMap) {
        this.accessMap = accessMap;
    }

    public List<StringKeyStringValueDto> getMetadata() {
        return metadata;
    }

    public void setMetadata(List<StringKeyStringValueDto> metadata) {
        // Clearing first drops keys from the previous list; for duplicate keys the later entry
        // wins. The list must be non-null, since the loop dereferences it.
        metadataMap.clear();
        for(StringKeyStringValueDto dto : metadata){
            metadataMap.put(dto.getKey(),dto.getValue());
        }
        this.metadata = metadata;
    }

    public Map<String, String> getMetadataMap() {
        return metadataMap;
    }

    /**
     * 拷贝构造
     * @param repositoryFileDto
     * @return
     */
    public static FileDto build(RepositoryFileDto repositoryFileDto){
        try{
            if(repositoryFileDto instanceof FileDto)
                return (FileDto)repositoryFileDto;
            // Serializes the source to JSON and reads it back as FileDto, so fields are copied by
            // their JSON property names.
            return JacksonUtil.readValue(JacksonUtil.toJson(repositoryFileDto),FileDto.class);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * 数组拷贝构造
     * @param repositoryFileDtos
     * @return
     */
    public static List<FileDto> build(List<RepositoryFileDto> repositoryFileDtos){
        try{
            // A null list throws inside the try and yields null; an element whose conversion fails
            // is added as a null entry.
            List<FileDto> list = new ArrayList<>(repositoryFileDtos.size());
            for(RepositoryFileDto dto : repositoryFileDtos)
                list.add(build(dto));
            return list;
        }catch (Exception e){
            return null;
        }
    }
}
