/*
 * A tree node whose file is typed FileDto; build converts a plain tree DTO by a JSON round trip,
 * returning the same object if it already is a FileTreeDto and null on any failure.
 */
package com.dallerix.modeler.file.beans;

import mondrian.util.JacksonUtil;

import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileTreeDto;

/**
 * 返回列表树
 */
public class FileTreeDto extends RepositoryFileTreeDto {
    private FileDto file;

    @Override
    public FileDto getFile() {
        return file;
    }

    public void setFile(FileDto file) {
        this.file = file;
    }

    /**
     * 拷贝构造
     * @param repositoryFileTreeDto
     * @return
     */
    public static FileTreeDto build(RepositoryFileTreeDto repositoryFileTreeDto){
        try{
            if(repositoryFileTreeDto instanceof FileTreeDto)
                return (FileTreeDto)repositoryFileTreeDto;
            return JacksonUtil.readValue(JacksonUtil.toJson(repositoryFileTreeDto),FileTreeDto.class);
        }catch (Exception e){
            return null;
        }
    }
}
