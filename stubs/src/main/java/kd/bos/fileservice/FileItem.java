// Stand-in for the platform: a file to upload to a file service: its name, its path there and its content.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private String fileName;
    private String path;
    private InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    private boolean createNewFileWhenExists;

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    /** Whether an upload to a path that holds a file keeps both (the new one under a new name). */
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
