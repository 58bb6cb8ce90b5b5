/*
 * Holds one row of the downloader list: the name, rate and the downloaded and total sizes as
 * ready-made text, plus a float percentage; there are no setters, so a row is fixed once built.
 */
package com.raldanix.social;

public class DownloaderListItem {
private String name;
private String rate;
private String downloadedSize;
private String totalSize;
private float percentage;

public DownloaderListItem(String name, String rate, String downloadedSize, String totalSize, float percentage) {
	this.name = name;
	this.rate = rate;
	this.downloadedSize = downloadedSize;
	this.totalSize = totalSize;
	this.percentage = percentage;
}

public String getName() {
	return name;
}

public String getRate() {
	return rate;
}

public String getDownloadedSize() {
	return downloadedSize;
}

public String getTotalSize() {
	return totalSize;
}

public float getPercentage() {
	return percentage;
}
}
