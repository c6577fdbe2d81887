/*
 * Each SMB call opens a jcifs URL built from the device's host and port. GetShares lists
 * anonymously and skips hidden shares ending in $. ConnectShare proves a login by listing the
 * share root and keeps it in mShares; listings and transfers look it up there, and DisconnectShare
 * and Destroy forget it. Transfers copy in 8 KiB blocks and report each block's size, and the
 * finish callback fires even after an error. Every IOException goes to onSMBError, flagged broken
 * only when the server cannot be reached.
 */
package com.torvilor.stubs;

import com.torvilor.remote.CIFSManager;
import com.torvilor.remote.SMBFile;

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
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

/**
 * Stand-in for the native SMB code ("adapter") behind CIFSManager's native methods. It does the
 * real work with jcifs against the SMB server of the device (the device's host from remote.devices,
 * port remote.smb.port) and answers through CIFSManager's own private callbacks. Paths inside a
 * share are backslash paths, "" its root; progress is reported as increments.
 */
@Implements(CIFSManager.class)
public class CIFSManagerStandIn {
	static {
		jcifs.Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
		jcifs.Config.setProperty("jcifs.resolveOrder", "DNS");
		jcifs.Config.setProperty("jcifs.smb.client.responseTimeout", "10000");
	}

	@RealObject
	private CIFSManager realManager;

	/** Connected shares and the login each was connected with. */
	private final Map<String, NtlmPasswordAuthentication> mShares = new HashMap<String, NtlmPasswordAuthentication>();

	private static String url(String nasName, String share, String path) {
		String base = "smb://" + StandInSettings.host(nasName) + ":" + StandInSettings.port("remote.smb.port") + "/";
		return share == null ? base : base + share + path.replace('\\', '/');
	}

	@Implementation
	protected void Initialize(String nasName, String filesDir) {
	}

	@Implementation
	protected void Destroy(String nasName) {
		mShares.clear();
	}

	@Implementation
	protected void GetShares(String nasName) {
		try {
			List<String> shares = new ArrayList<String>();
			for (SmbFile share : new SmbFile(url(nasName, null, null), NtlmPasswordAuthentication.ANONYMOUS).listFiles()) {
				String name = share.getName().replace("/", "");
				if (share.getType() == SmbFile.TYPE_SHARE && !name.endsWith("$")) {
					shares.add(name);
				}
			}
			callInstanceMethod(realManager, "onShares", ClassParameter.from(String[].class, shares.toArray(new String[0])));
		} catch (IOException e) {
			error(e);
		}
	}

	@Implementation
	protected void ConnectShare(String nasName, String share, String username, String password) {
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, username, password);
		try {
			new SmbFile(url(nasName, share, "/"), auth).list();
			mShares.put(share, auth);
			callInstanceMethod(realManager, "onShareConnected", ClassParameter.from(String.class, share));
		} catch (IOException e) {
			error(e);
		}
	}

	@Implementation
	protected void DisconnectShare(String nasName, String share) {
		mShares.remove(share);
	}

	private SmbFile remote(String nasName, String share, String path) throws IOException {
		NtlmPasswordAuthentication auth = mShares.get(share);
		if (auth == null) {
			throw new IOException("Share " + share + " is not connected");
		}
		return new SmbFile(url(nasName, share, path), auth);
	}

	@Implementation
	protected void ListDirectory(String nasName, String share, String path) {
		try {
			List<SMBFile> files = new ArrayList<SMBFile>();
			for (SmbFile file : remote(nasName, share, path + "\\").listFiles()) {
				boolean folder = file.isDirectory();
				files.add(new SMBFile(path + "\\" + file.getName().replace("/", ""), folder,
						folder ? 0 : (int) file.length(), (int) (file.lastModified() / 1000)));
			}
			callInstanceMethod(realManager, "onDir", ClassParameter.from(String.class, path),
					ClassParameter.from(SMBFile[].class, files.toArray(new SMBFile[0])));
		} catch (IOException e) {
			error(e);
		}
	}

	@Implementation
	protected void Download(String nasName, String share, String remoteFile, int fileSize, String destFolder) {
		File local = new File(destFolder, remoteFile.substring(remoteFile.lastIndexOf('\\') + 1));
		boolean done = false;
		try {
			done = copy(new SmbFileInputStream(remote(nasName, share, remoteFile)), new FileOutputStream(local));
		} catch (IOException e) {
			error(e);
		}
		callInstanceMethod(realManager, "onDownloadFinish", ClassParameter.from(String.class, local.getAbsolutePath()),
				ClassParameter.from(boolean.class, done));
	}

	@Implementation
	protected void Upload(String nasName, String share, String localFile, String remoteFileName) {
		boolean done = false;
		try {
			done = copy(new FileInputStream(localFile), new SmbFileOutputStream(remote(nasName, share, remoteFileName)));
		} catch (IOException e) {
			error(e);
		}
		callInstanceMethod(realManager, "onUploadFinish", ClassParameter.from(String.class, localFile),
				ClassParameter.from(boolean.class, done));
	}

	/** Copies until the end, or until the progress callback answers false (a cancel). */
	private boolean copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				Boolean goOn = callInstanceMethod(realManager, "onSMBOperationProgress", ClassParameter.from(int.class, n));
				if (!goOn) {
					return false;
				}
			}
			return true;
		} finally {
			in.close();
			out.close();
		}
	}

	/** A server that cannot be reached is a broken connection; anything else is not. */
	private void error(IOException e) {
		Throwable cause = e instanceof SmbException && ((SmbException) e).getRootCause() != null
				? ((SmbException) e).getRootCause() : e;
		boolean broken = cause instanceof ConnectException || cause instanceof UnknownHostException
				|| e.getMessage() != null && e.getMessage().startsWith("Failed to connect");
		callInstanceMethod(realManager, "onSMBError", ClassParameter.from(String.class, String.valueOf(e.getMessage())),
				ClassParameter.from(boolean.class, broken));
	}
}
