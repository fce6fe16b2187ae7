/*
 * Mutable record of one download: its source URL, target path, the helper's own task id, the id
 * returned by DataTransfer, whether a mobile network may be used, and a status.
 * CommonDownServiceHelper creates, stores and updates these beans; the class itself only holds and
 * returns the values.
 */
package com.nd.smartcan.frame.downservice;

public class DownBean {

    /**
     * 下载自己使用的taskId
     */
    private String taskId;

    /**
     * 下载数据管理器管理的ID
     */
    private String downManagerId;
    private String downUrl;
    private String localPath;

    /**
     * False by default, so unless the create intent sets the flag, dealMobile auto-pauses the task
     * while it downloads off Wi-Fi.
     */
    private boolean isDownInNotWifi = false;

    /**
     * 下载状态
     */
    private DOWN_STATUS status = DOWN_STATUS.WAIT;

    /**
     * startTask sets DOWNING, pauseTask sets AUTO_PAUSE or MANUAL_PAUSE, and stopTask sets STOP;
     * the network sweeps restart only AUTO_PAUSE and WAIT.
     */
    public static enum DOWN_STATUS {
        DOWNING,
        WAIT,
        AUTO_PAUSE,
        MANUAL_PAUSE,
        STOP
    }

    public DownBean() {
        super();
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Reads the same field as getDownInNotWifi; the helper uses the latter.
     */
    public boolean isDownInNotWifi() {
        return isDownInNotWifi;
    }

    public void setDownManagerId(String id) {
        downManagerId = id;
    }

    public String getDownManagerId() {
        return downManagerId;
    }

    public void setDownInNotWifi(boolean isDownInNotWifi) {
        this.isDownInNotWifi = isDownInNotWifi;
    }

    public boolean getDownInNotWifi() {
        return isDownInNotWifi;
    }

    public DOWN_STATUS getStatus() {
        return status;
    }

    public void setStatus(DOWN_STATUS status) {
        this.status = status;
    }


    @Override
    public String toString() {
        // downManagerId is left out, so logged beans do not show the DataTransfer id.
        return "DownBean{" +
                "downUrl='" + downUrl + '\'' +
                ", localPath='" + localPath + '\'' +
                ", taskId='" + taskId + '\'' +
                ", isDownInNotWifi=" + isDownInNotWifi +
                ", status=" + status +
                '}';
    }
}
