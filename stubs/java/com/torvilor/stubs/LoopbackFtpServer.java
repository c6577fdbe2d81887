package com.torvilor.stubs;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;

/**
 * The FTP server of the devices: Apache FtpServer in this process, on 127.0.0.1 at port
 * remote.ftp.port, serving one folder to the user "anonymous" (any password) and to "ftpuser"
 * (password "ftppass"), both allowed to write.
 */
public final class LoopbackFtpServer {
	public static final String USER = "ftpuser";
	public static final String PASSWORD = "ftppass";

	private LoopbackFtpServer() {
	}

	/** Starts the server on root unless one already answers on the port. */
	public static synchronized void start(File root) throws FtpException {
		int port = StandInSettings.port("remote.ftp.port");
		try (Socket probe = new Socket("127.0.0.1", port)) {
			return;
		} catch (IOException notRunning) {
			// start it below
		}
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassivePorts((port + 1) + "-" + (port + 20));
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user("anonymous", null, root));
		users.save(user(USER, PASSWORD, root));

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		factory.createServer().start();
	}

	private static BaseUser user(String name, String password, File home) {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		return user;
	}
}
