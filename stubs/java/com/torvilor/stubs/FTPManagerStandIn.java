/*
 * Connects with commons-net's FTPClient, held in mClient, which Dir, ChgDir, Download and Upload
 * use, so Connect must come first. Download and Upload stream through copy, which reports the
 * running byte total after each chunk to onFTPOperationProgress, stops early when that answers
 * false, then completes the pending transfer command. An IOException goes to error, which marks a
 * closed connection or socket failure as broken. The finish callback still follows, with false.
 */
package com.torvilor.stubs;

import com.torvilor.remote.FTPManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

/**
 * Stand-in for the native FTP code ("adapter") behind FTPManager's native methods. It does the real
 * work with commons-net's FTPClient against the FTP server of the device (the device's host from
 * remote.devices, port remote.ftp.port) and answers through FTPManager's own private callbacks.
 * Progress is reported as a running total.
 */
@Implements(FTPManager.class)
public class FTPManagerStandIn {
	@RealObject
	private FTPManager realManager;

	private FTPClient mClient;

	private void call(String callback, ClassParameter<?>... args) {
		callInstanceMethod(realManager, callback, args);
	}

	@Implementation
	protected void Initialize(String nasName, String filesPath) {
	}

	@Implementation
	protected void Destroy(String nasName) {
		Disconnect(nasName);
	}

	@Implementation
	protected void Connect(String nasName, String username, String password) {
		mClient = new FTPClient();
		try {
			mClient.connect(StandInSettings.host(nasName), StandInSettings.port("remote.ftp.port"));
			if (!mClient.login(username, password)) {
				String reply = mClient.getReplyString().trim();
				mClient.disconnect();
				call("onDisconnected", ClassParameter.from(String.class, reply));
				return;
			}
			mClient.enterLocalPassiveMode();
			mClient.setFileType(FTP.BINARY_FILE_TYPE);
			call("onConnected");
		} catch (IOException e) {
			call("onDisconnected", ClassParameter.from(String.class, String.valueOf(e.getMessage())));
		}
	}

	@Implementation
	protected void Disconnect(String nasName) {
		if (mClient != null && mClient.isConnected()) {
			try {
				mClient.logout();
				mClient.disconnect();
			} catch (IOException e) {
				// the connection is dropped either way
			}
			call("onDisconnected", ClassParameter.from(String.class, ""));
		}
	}

	@Implementation
	protected void Dir(String nasName) {
		try {
			List<com.torvilor.remote.FTPFile> files = new ArrayList<com.torvilor.remote.FTPFile>();
			for (FTPFile file : mClient.listFiles()) {
				if (!file.getName().equals(".") && !file.getName().equals("..")) {
					files.add(new com.torvilor.remote.FTPFile(file.getName(), file.isDirectory(), (int) file.getSize(),
							(int) (file.getTimestamp().getTimeInMillis() / 1000)));
				}
			}
			call("onDir", ClassParameter.from(com.torvilor.remote.FTPFile[].class,
					files.toArray(new com.torvilor.remote.FTPFile[0])));
		} catch (IOException e) {
			error(e);
		}
	}

	@Implementation
	protected void ChgDir(String nasName, String dirName) {
		try {
			if (mClient.changeWorkingDirectory(dirName)) {
				call("onChgDir", ClassParameter.from(String.class, dirName));
			} else {
				call("onFTPError", ClassParameter.from(String.class, mClient.getReplyString().trim()),
						ClassParameter.from(boolean.class, false));
			}
		} catch (IOException e) {
			error(e);
		}
	}

	@Implementation
	protected void Download(String nasName, String fileName, String destPath) {
		File local = new File(destPath, fileName);
		boolean done = false;
		try {
			InputStream in = mClient.retrieveFileStream(fileName);
			if (in == null) {
				throw new IOException(mClient.getReplyString().trim());
			}
			done = copy(in, new FileOutputStream(local));
		} catch (IOException e) {
			error(e);
		}
		call("onDownloadFinish", ClassParameter.from(String.class, local.getAbsolutePath()),
				ClassParameter.from(boolean.class, done));
	}

	@Implementation
	protected void Upload(String nasName, String localFile, String remoteFileName) {
		boolean done = false;
		try {
			InputStream in = new FileInputStream(localFile);
			OutputStream out = mClient.storeFileStream(remoteFileName);
			if (out == null) {
				in.close();
				throw new IOException(mClient.getReplyString().trim());
			}
			done = copy(in, out);
		} catch (IOException e) {
			error(e);
		}
		call("onUploadFinish", ClassParameter.from(String.class, localFile), ClassParameter.from(boolean.class, done));
	}

	/**
	 * Copies until the end, or until the progress callback answers false (a cancel), then closes the
	 * data connection and reads the server's reply to it.
	 */
	private boolean copy(InputStream in, OutputStream out) throws IOException {
		boolean done = true;
		try {
			byte[] buffer = new byte[8192];
			int total = 0;
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				total += n;
				Boolean goOn = callInstanceMethod(realManager, "onFTPOperationProgress", ClassParameter.from(int.class, total));
				if (!goOn) {
					done = false;
					break;
				}
			}
		} finally {
			in.close();
			out.close();
		}
		return mClient.completePendingCommand() && done;
	}

	/** A lost control connection is a broken connection; anything else is not. */
	private void error(IOException e) {
		boolean broken = e instanceof FTPConnectionClosedException || e instanceof SocketException;
		call("onFTPError", ClassParameter.from(String.class, String.valueOf(e.getMessage())),
				ClassParameter.from(boolean.class, broken));
	}
}
