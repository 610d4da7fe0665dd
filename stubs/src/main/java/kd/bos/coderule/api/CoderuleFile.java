// Stand-in for the platform: an exported code rule: a file name and its SQL statements.
package kd.bos.coderule.api;

import java.io.Serializable;
import java.util.List;

public class CoderuleFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fileName;
    private List<String> fileContent;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public List<String> getFileContent() { return fileContent; }
    public void setFileContent(List<String> fileContent) { this.fileContent = fileContent; }
}
