// Stand-in for the platform: the progress of a registered-user upload and licence download.
package kd.bos.license.api.bean;

import java.io.Serializable;

public class SyncLicenseProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean inSync;
    private int hasSyncNum;
    private int syncTotal;
    private boolean updateSuccess;
    private boolean downloadSuccess;
    private boolean inUpdate;
    private boolean inDownload;
    private String downloadMsg;
    private String updateMsg;

    public SyncLicenseProgressInfo() {
    }

    public SyncLicenseProgressInfo(boolean inSync, int hasSyncNum, int syncTotal, boolean updateSuccess, boolean downloadSuccess,
            boolean inUpdate, boolean inDownload, String downloadMsg, String updateMsg) {
        this.inSync = inSync;
        this.hasSyncNum = hasSyncNum;
        this.syncTotal = syncTotal;
        this.updateSuccess = updateSuccess;
        this.downloadSuccess = downloadSuccess;
        this.inUpdate = inUpdate;
        this.inDownload = inDownload;
        this.downloadMsg = downloadMsg;
        this.updateMsg = updateMsg;
    }

    public boolean isInSync() { return inSync; }
    public void setInSync(boolean inSync) { this.inSync = inSync; }
    public int getHasSyncNum() { return hasSyncNum; }
    public void setHasSyncNum(int hasSyncNum) { this.hasSyncNum = hasSyncNum; }
    public int getSyncTotal() { return syncTotal; }
    public void setSyncTotal(int syncTotal) { this.syncTotal = syncTotal; }
    public boolean isUpdateSuccess() { return updateSuccess; }
    public void setUpdateSuccess(boolean updateSuccess) { this.updateSuccess = updateSuccess; }
    public boolean isDownloadSuccess() { return downloadSuccess; }
    public void setDownloadSuccess(boolean downloadSuccess) { this.downloadSuccess = downloadSuccess; }
    public boolean isInUpdate() { return inUpdate; }
    public void setInUpdate(boolean inUpdate) { this.inUpdate = inUpdate; }
    public boolean isInDownload() { return inDownload; }
    public void setInDownload(boolean inDownload) { this.inDownload = inDownload; }
    public String getDownloadMsg() { return downloadMsg; }
    public void setDownloadMsg(String downloadMsg) { this.downloadMsg = downloadMsg; }
    public String getUpdateMsg() { return updateMsg; }
    public void setUpdateMsg(String updateMsg) { this.updateMsg = updateMsg; }
}
