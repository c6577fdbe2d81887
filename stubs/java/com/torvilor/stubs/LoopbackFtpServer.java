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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The FTP server of the devices: Apache FtpServer in this process, on 127.0.0.1 at port
 * remote.ftp.port, serving target/ftp-root to the user "anonymous" (any password) and to "ftpuser"
 * (password "ftppass"), both allowed to write. Each start seeds the folder anew with a few files and
 * a folder.
 */
public final class LoopbackFtpServer {
	public static final String USER = "ftpuser";
	public static final String PASSWORD = "ftppass";

	private LoopbackFtpServer() {
	}

	/** Seeds the served folder and starts the server unless one already answers on the port. */
	public static synchronized File start() throws FtpException, IOException {
		File root = new File("target/ftp-root");
		if (root.exists()) {
			try (Stream<Path> files = Files.walk(root.toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		new File(root, "docs").mkdirs();
		Files.write(new File(root, "readme.txt").toPath(), "Welcome to the FTP folder.\n".getBytes());
		Files.write(new File(root, "docs/notes.txt").toPath(), "Notes kept in a folder.\n".getBytes());
		Files.write(new File(root, "big.bin").toPath(), new byte[20000000]);
		int port = StandInSettings.port("remote.ftp.port");
		try (Socket probe = new Socket("127.0.0.1", port)) {
			return root;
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
		return root;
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
