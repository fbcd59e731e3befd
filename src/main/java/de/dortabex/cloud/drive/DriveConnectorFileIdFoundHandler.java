/*
 * Callback pair reporting either a found Drive id or an unsuccessful search.
 */
package de.dortabex.cloud.drive;

public interface DriveConnectorFileIdFoundHandler {
	public void fileIdFound(String fileId);
	public void errorOnSearch();
}
