/*
 * Callbacks through which the SMB manager reports errors, share and folder listings, connections,
 * and the start, progress deltas and end of operations and transfers.
 */
package com.torvilor.remote;

public interface CIFSListener {
    void OnSMBError(String error, boolean brokenConnection);
    void OnDir(String dir, SMBFile[] files);
    void OnShares(String[] shares);
    void OnShareConnected(String share);
    void OnStartOperation(int stringId);
    void OnStartDownload(String fileName);
    void OnDownloadFinish(String fileName, boolean success);
    void OnSMBOperationProgress(int delta);
	void OnStartUpload(String localFile);
	void OnUploadFinish(String localFile, boolean success);
}
