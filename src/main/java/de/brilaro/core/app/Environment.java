/*
 * Singleton describing the running JVM: the first getInstance reads system properties once to
 * classify platform, CPU architecture and operating system, and derives the native byte order. On
 * Java SE it also picks a random cache directory path under the temp dir. Field initializers run
 * before the constructor body, so mPlatform is already set when the constructor asks getPlatform
 * for the type. The getters return these cached values; getPrivateDir is the only method that
 * touches the file system.
 */
package de.brilaro.core.app;

import de.brilaro.core.lang.NotYetImplementedException;

import java.io.File;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Umgebung liefert grundlegende Information zum Ausführungskontext.
 */
public class Environment
{
	/**
	 * Java SE levels put the major version in the millions and the update in the last digits, e.g.
	 * 7000040 for 7 update 40, so larger means newer; Android levels equal the SDK number in the
	 * name.
	 */
	public static final int	JAVA_SE_6_UPDATE_51				= 6000051;
	public static final int	JAVA_SE_6								= 6000000;
	public static final int	JAVA_SE_7								= 7000000;
	public static final int	JAVA_SE_7_UPDATE_40			= 7000040;
	public static final int	ANDROID_SDK_4_DONUT_16		= 4;
	public static final int	ANDROID_SDK_5_ECLAIR_20		= 5;
	public static final int	ANDROID_SDK_6_ECLAIR_201	= 6;
	public static final int	ANDROID_SDK_7_ECLAIR_21		= 7;
	public static final int	ANDROID_SDK_8_FROYO_22		= 8;
	public static final int	ANDROID_SDK_9_GINGERBREAD_232			= 9;
	public static final int	ANDROID_SDK_10_GINGERBREAD_233		= 10;
	public static final int	ANDROID_SDK_11_HONEYCOMB_30				= 11;
	public static final int	ANDROID_SDK_12_HONEYCOMB_31				= 12;
	public static final int	ANDROID_SDK_13_HONEYCOMB_32				= 13;
	public static final int	ANDROID_SDK_14_ICECREAMSANDWICH_40			= 14;
	public static final int	ANDROID_SDK_15_ICECREAMSANDWICH_403			= 15;
	public static final int	ANDROID_SDK_16_JELLYBEAN_41			= 16;
	public static final int	ANDROID_SDK_17_JELLYBEAN_42			= 17;

	private static Environment			sInstance;
	private final Logger						mLogger						= LoggerFactory.getLogger(getClass());
	private final Platform					mPlatform					= determinePlatform();
	private final Architecture			mArchitecture			= determineArchitecture();
	private final OperatingSystem		mOperatingSystem	= determineOperatingSystem();
	/**
	 * Null except on Java SE; it holds only a path, since the directory is not created here.
	 */
	private final File							mCacheDir;
	private final ByteOrder					mNativeByteOrder;

	private Environment()
	{
		if (getPlatform().getType() == PlatformType.JAVA_SE)
		{
			File f = new File(System.getProperty("java.io.tmpdir"));
			// The random UUID gives each Environment instance its own subdirectory of
			// java.io.tmpdir, so separate runs do not share cache files.
			mCacheDir = new File(f, UUID.randomUUID().toString());
			mLogger.info("cacheDir is " + mCacheDir);
		}
		else
			mCacheDir = null;

		mNativeByteOrder = java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN ? ByteOrder.Little_Endian
				: ByteOrder.Big_Endian;
	}

	public Architecture getArchitecture()
	{
		return mArchitecture;
	}

	public ByteOrder getByteOrder()
	{
		return mNativeByteOrder;
	}

	private Platform determinePlatform()
	{
		String vendor = System.getProperties().getProperty("java.specification.vendor");
		// Only the specification vendor decides: a vendor containing "android" yields the fixed
		// level ANDROID_SDK_9_GINGERBREAD_232, anything else JAVA_SE_6, whatever the actual
		// runtime version.
		if (vendor.toLowerCase().contains("android"))
			return new Platform(PlatformType.ANDROID, ANDROID_SDK_9_GINGERBREAD_232);
		else
			return new Platform(PlatformType.JAVA_SE, JAVA_SE_6);
	}

	public File getCacheDir()
	{
		return mCacheDir;
	}

	public File getPrivateDir(String name)
	{
		// Decided by os.name, not by the platform type the constructor uses for the cache
		// directory.
		if (getOperatingSystem() == OperatingSystem.ANDROID)
		{
			throw new NotYetImplementedException();
		}
		else
		{
			File userHome = new File(System.getProperty("user.home"));
			File dir = new File(userHome, "." + name);
			// The result of mkdirs is ignored; the second exists check below detects a failed
			// creation. For name "app" the path is user.home/.app.
			if (!dir.exists())
				dir.mkdirs();

			if (!dir.exists())
				throw new RuntimeException("home dir not accessible: " + dir);

			return dir;
		}
	}

	private Architecture determineArchitecture()
	{
		// Matches are exact after lowercasing, so a value such as "aarch64" falls through to
		// UNKOWN.
		String arc = System.getProperty("os.arch").toLowerCase();

		if ("x86".equals(arc) || "i686".equals(arc) || "i386".equals(arc))
			return Architecture.X86_32;

		if ("x86_64".equals(arc) || "amd64".equals(arc))
			return Architecture.X86_64;

		if ("arm".equals(arc) || "armv6".equals(arc))
			return Architecture.ARMV6;

		if ("armv7".equals(arc) || "armv7l".equals(arc))
			return Architecture.ARMV7;

		return Architecture.UNKOWN;

	}

	private OperatingSystem determineOperatingSystem()
	{
		String os = System.getProperty("os.name").toLowerCase();

		// Substring tests run in this order and the first hit wins, e.g. "Windows 10" becomes
		// "windows 10" and matches "win", and "Linux" hits the linux test before the broader
		// nix/nux test.
		if (os.contains("os x") || os.contains("mac"))
			return OperatingSystem.OSX;

		if (os.contains("win"))
			return OperatingSystem.WINDOWS;

		if (os.contains("android"))
			return OperatingSystem.ANDROID;

		if (os.contains("linux"))
			return OperatingSystem.LINUX;

		if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0 || os.indexOf("aix") > 0)
			return OperatingSystem.UNIX;

		if (os.contains("sunos"))
			return OperatingSystem.SOLARIS;

		return OperatingSystem.UNKOWN;
	}

	public OperatingSystem getOperatingSystem()
	{
		return mOperatingSystem;
	}

	public Platform getPlatform()
	{
		return mPlatform;
	}

	/**
	 * Lazily builds the instance on the first call; later calls return the same object.
	 */
	public static Environment getInstance()
	{
		if (sInstance == null)
			sInstance = new Environment();

		return sInstance;
	}

	public static class Platform
	{
		private final PlatformType	type;
		private final int						api;

		private Platform(PlatformType type, int api)
		{
			this.type = type;
			this.api = api;
		}

		public PlatformType getType()
		{
			return type;
		}

		public int getApi()
		{
			return api;
		}
	}

	public static enum PlatformType
	{
		JAVA_SE, JAVA_ME, JAVA_EE, ANDROID, UNKOWN, AVIAN
	}

	public static enum Architecture
	{
		X86_32, X86_64, MIPS, ALPHA, SPARC, ARMV6, ARMV7, PCC, IA64N, UNKOWN
	}

	public static enum OperatingSystem
	{
		WINDOWS, OSX, LINUX, BLACKBERRY, ANDROID, SOLARIS, UNIX, UNKOWN
	}

	public static enum ByteOrder
	{
		Little_Endian, Big_Endian
	}

}
