package ru.elteza.ae3;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.TimeZone;

/** The engine: its settings and the services every part uses. The engine starts when this class
 * is first used: a program uses it before any other part (see {@link ImplementEngine}). */
public final class Engine {
	/** true when memory is short: caches and buffers are kept small */
	public static final boolean MODE_SIZE = Runtime.getRuntime().maxMemory() < 512L * 1024 * 1024;

	/** true when memory is plenty: caches and buffers are made large */
	public static final boolean MODE_SPEED = Runtime.getRuntime().maxMemory() >= 2048L * 1024 * 1024;

	/** the number of processors */
	public static final int PARALLELISM = Runtime.getRuntime().availableProcessors();

	/** the name of this host */
	public static final String HOST_NAME = Engine.hostName();

	/** the group of hosts this one belongs to: the domain of its name, or the name */
	public static final String GROUP_NAME = Engine.HOST_NAME.indexOf('.') > 0
		? Engine.HOST_NAME.substring(Engine.HOST_NAME.indexOf('.') + 1)
		: Engine.HOST_NAME;

	/** the version */
	public static final int VERSION_NUMBER = 1;

	/** the version */
	public static final String VERSION_STRING = "1.0";

	/** when the engine started, milliseconds since the epoch */
	public static final long STARTED = System.currentTimeMillis();

	/** UTF-8 */
	public static final String ENCODING_UTF8 = "UTF-8";

	/** UTF-8 */
	public static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;

	/** GMT */
	public static final TimeZone TIMEZONE_GMT = TimeZone.getTimeZone("GMT");

	/** the working folder */
	public static final File PATH_USER_DIR = new File(System.getProperty("user.dir")).getAbsoluteFile();

	/** the home folder of the user */
	public static final File PATH_USER_HOME = new File(System.getProperty("user.home")).getAbsoluteFile();

	/** files given to anyone: setting ru.elteza.ae3.properties.path.public */
	public static final File PATH_PUBLIC = Engine.path("public", Engine.PATH_USER_DIR);

	/** files given to the hosts of the group */
	public static final File PATH_SHARED = new File(Engine.PATH_PUBLIC, "shared");

	/** files given to no one: setting ru.elteza.ae3.properties.path.protected */
	public static final File PATH_PROTECTED = Engine.path("protected", Engine.PATH_USER_DIR);

	/** data of this host: setting ru.elteza.ae3.properties.path.private */
	public static final File PATH_PRIVATE = Engine.path("private", Engine.PATH_USER_DIR);

	/** cached data */
	public static final File PATH_CACHE = new File(Engine.PATH_PRIVATE, "cache");

	/** logs */
	public static final File PATH_LOGS = new File(Engine.PATH_PRIVATE, "logs");

	/** temporary files */
	public static final File PATH_TEMP = new File(Engine.PATH_PRIVATE, "temp");

	private static final AbstractEngineImpl.TimeFactory TIME = ImplementEngine.createTimeFactory();

	private static final AbstractEngineImpl.GuidFactory GUID = ImplementEngine.createGuidFactory();

	/** the current time, kept by the time service */
	public static final Date CURRENT_TIME = Engine.TIME.date();

	static {
		ImplementEngine.start();
	}

	/** @return a new unique identifier */
	public static String createGuid() {
		return Engine.GUID.guid();
	}

	/** @param command the command line
	 * @param env the environment as name=value, null for this one
	 * @param dir the working folder
	 * @return the process started
	 * @throws IOException when it can't be started */
	public static Process createProcess(final String command, final String[] env, final File dir) throws IOException {
		return Runtime.getRuntime().exec(command, env, dir);
	}

	/** @return the current time, as the time service keeps it */
	public static long fastTime() {
		return Engine.CURRENT_TIME.getTime();
	}

	/** @return a new message digest, MD5 */
	public static MessageDigest getMessageDigestInstance() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (final UnknownHostException e) {
			return "localhost";
		}
	}

	private static File path(final String name, final File root) {
		final String path = System.getProperty("ru.elteza.ae3.properties.path." + name);
		return (path == null
			? new File(root, name)
			: new File(path)).getAbsoluteFile();
	}

	private Engine() {
		// static
	}
}
