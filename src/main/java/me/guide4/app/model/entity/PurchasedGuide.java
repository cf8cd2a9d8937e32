/*
 * Local state of a guide the user has bought: when it was downloaded, whether an update exists,
 * download progress, a map package string and a sample-only flag, with the Guide row loaded
 * eagerly.
 */
package me.guide4.app.model.entity;

import java.util.Date;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;

@Table(name = "purchased_guides")
public class PurchasedGuide extends AbstractGuide {

    @Column(name = "gid")
    public int gid;

    @Column(name = "downloaded_on", nullable = true)
    public Date downloadedOn;

    @Column(name = "is_update_available")
    public boolean isUpdateAvailable;

    @Column(name = "download_progress")
    public int downloadProgress;

    @Column(name = "map_package", nullable = true)
    public String mapPackage;

    // Is set if this object contains only a sample.
    @Column(name = "is_download_sample")
    public boolean isDownloadSample;

    @Column(eager = true, name = "guide")
    public Guide guide;

    @Override
    public Guide getGuide() {
        return guide;
    }
}
