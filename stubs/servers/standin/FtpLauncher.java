/*
 * Launcher of the FTP data server: a real Apache FtpServer (ftpserver-core), not a stand-in,
 * serving one folder on port 21 (as the app's FTP connections imply) to the given logins, each
 * with that folder as its home. The folder holds company.csv (SalesRaiderAuth's company data) and
 * one folder per agent (the config server's "user"); each agent folder gets in, out, tasks/in,
 * tasks/out, update and messages if they are missing. Runs and tests map the vendor's host names
 * to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts.
 * Run: java standin.FtpLauncher [folder [login password]...]  (default: stubs/ftp-data with the
 * logins of stubs/devices.txt, demo/demo and ag01/ag01pass)
 */
package standin;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.PropertiesUserManager;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpLauncher {

	private static final String[] AGENT_DIRS = { "in", "out", "tasks/in", "tasks/out", "update", "messages" };

	private final FtpServer server;

	private FtpLauncher(File root, String... logins) throws Exception {
		for (File agent : root.listFiles()) {
			if (agent.isDirectory()) {
				for (String dir : AGENT_DIRS) new File(agent, dir).mkdirs();
			}
		}
		UserManager users = new PropertiesUserManager(new ClearTextPasswordEncryptor(), (File) null, "admin");
		for (int i = 0; i + 1 < logins.length; i += 2) {
			BaseUser user = new BaseUser();
			user.setName(logins[i]);
			user.setPassword(logins[i + 1]);
			user.setHomeDirectory(root.getAbsolutePath());
			user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
			users.save(user);
		}
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	public static FtpLauncher start(File root, String username, String password) throws Exception {
		return new FtpLauncher(root, username, password);
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		File root = new File(args.length > 0 ? args[0] : "stubs/ftp-data");
		new FtpLauncher(root, args.length > 2 ? Arrays.copyOfRange(args, 1, args.length)
				: new String[] { "demo", "demo", "ag01", "ag01pass" });
		System.out.println("FTP server on port 21 over " + root.getAbsolutePath());
	}
}
