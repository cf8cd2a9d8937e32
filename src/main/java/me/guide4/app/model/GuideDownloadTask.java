package me.guide4.app.model;

public class GuideDownloadTask {

    public String packageCode;
    public long startedTime;     // Download started time
    public int progress;         // Download progress

    /**
     * Codes used below: 0 pending, 1 in progress, 2 downloaded, 3 extracting, 4 completed, 5
     * failed, 6 cancelled.
     */
    public int status; // Entity download status, pending -> progress -> complete flow
    public int taskId;

    public String reason;

    public boolean isSample;

    public int mapStatus;
    public int filesStatus;
    public int texturesStatus;
    public int mapTaskId;
    public int filesTaskId;
    public int texturesTaskId;
    public int gid;

    /**
     * The guide taskId is checked first, so it wins if ids coincide; an unmatched id changes
     * nothing.
     */
    public void updateStatus(int taskId, int status) {
        if(taskId == this.taskId) {
            this.status = status;
        }else if(taskId == this.mapTaskId) {
            this.mapStatus = status;
        } else if (taskId == this.texturesTaskId) {
            this.texturesStatus = status;
        } else if (taskId == this.filesTaskId) {
            this.filesStatus = status;
        }
    }

    /** Download status - guide downloaded and (map downloaded or map completed) */
    public boolean isDownloaded() {
        // A guide at status 4 is not "downloaded" here, since that needs exactly 2; use
        // isCompleted for that state.
        return isGuideDownloaded() && (isMapDownloaded() || isMapCompleted());
    }

    /** Download status - guide downloaded */
    public boolean isGuideDownloaded() {
        return this.status == 2;
    }

    /** Download status - map, textures, and files downloaded */
    public boolean isMapDownloaded() {
        return this.mapStatus == 2 && this.texturesStatus == 2 && this.filesStatus == 2;
    }

    /** Download status - download pending */
    public boolean isPending() {
        return status == 0;
    }

    /** Download status - download in progress */
    public boolean isProgress() {
        // Any single part at 1 makes the whole task count as in progress.
        return status == 1 || mapStatus == 1 || texturesStatus == 1 || filesStatus == 1;
    }

    /** Download status - downloaded zip file is being extracted */
    public boolean isExtract() {
        return status == 3 || mapStatus == 3 || texturesStatus == 3 || filesStatus == 3;
    }

    /** Download status - error occured during downloading */
    public boolean isFailed() {
        // One failed part marks the whole task failed, even if the others completed.
        return status == 5 || mapStatus == 5 || texturesStatus == 5 || filesStatus == 5;
    }

    /** Download status - guide and map completed */
    public boolean isCompleted() {
        return isGuideCompleted() && isMapCompleted();
    }

    /** Download status - guide downloaded and extracted */
    public boolean isGuideCompleted() {
        return status == 4;
    }

    /** Download status - map, textures, and files downloaded and extracted */
    public boolean isMapCompleted() {
        return mapStatus == 4 && texturesStatus == 4 && filesStatus == 4;
    }

    /** Download status - Cancel Downloading a guide */
    public boolean isCancelled() {
        return status == 6;
    }

}
