/*
 * Callbacks that an FTP manager sends to its screen about connection, listings, folder changes,
 * transfers and errors. FTPActivity answers OnConnected and OnChgDir with a new listing and uses
 * the transfer callbacks to drive its progress dialogs.
 */
package com.torvilor.remote;

public interface FTPListener {

	public void OnConnected();
	public void OnStartOperation(int nameId);
	public void OnDir(FTPFile[] files);
	public void OnDisconnected(String errorMessage);
	/**
	 * When finalError is true, FTPActivity shows a fixed message and closes.
	 */
	public void OnFTPError(String errorMessage, boolean finalError);
	public void OnChgDir(String ftp_name);
	public void OnStartDownload(String file);
	public void OnDownloadFinish(String file, boolean success);
	public void OnFTPOperationProgress(int bytesDone);
	public void OnStartUpload(String file);
	public void OnUploadFinish(String file, boolean success);
	
}
