/*
 * Manages a client installation on the local file system for the updater: it finds the client root
 * and the shared installation folder, stores downloaded files in a cache folder under names that
 * carry their checksum, moves files between the root and that cache, and reads or writes the
 * version, cache metadata and update files. File operations that cannot finish right away are
 * queued as deferred deletes and renames in a shared in-memory list, which saveDeferredOperations
 * writes to a properties file. Running instances are coordinated through file locks in the temp
 * folder, with the listening port written beside them, and secondary instances get numbered
 * folders under instances. One shared object is created through initialize and then reused. On
 * macOS, when the class path contains updater__V, the root is owned by the root user and a bundle
 * is found above it, most changes go through HelperToolJNI instead of java.io and java.nio.
 */
package com.ca.client.updater;

import static java.nio.file.StandardCopyOption.COPY_ATTRIBUTES;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.ca.client.proxy.pac.PacConfig;
import com.ca.client.ui.PlatformUtils;
import com.ca.client.updater.model.ClientVersion;
import com.ca.client.updater.model.FileChecksum;
import com.ca.client.updater.model.UpdateItem;
import com.ca.client.updater.model.cachemeta.CacheMetaException;
import com.ca.client.updater.model.cachemeta.CacheMetaReader;
import com.ca.client.updater.model.cachemeta.CacheMetaXml;
import com.ca.client.updater.connectors.DeferredOperation;
import com.ca.client.updater.connectors.InstanceConflictException;
import com.ca.client.updater.connectors.OperationType;
import com.ca.pamclient.HelperToolJNI;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class FileSystemInstallationConnector implements InstallationConnector {

	public static final String AZURE_AD_COOKIES_NAME = "capam_client_azuread_cookies";


	private static final Logger LOG = LoggerFactory.getLogger(FileSystemInstallationConnector.class);
    private static final String LAX_EXTENSION = ".lax";

    /**
     * Singleton set once by initialize; getInstance returns null before then, and the static
     * getters that read it need initialize to have run first.
     */
    private static FileSystemInstallationConnector instance;

    /** Name of bundle for Mac OS X */
	public static final String APP_BUNDLE_PATH = "Library/LaunchServices/CA PAM Client.app";
	/** Name of folder for files downloaded from server */
	public static final String CACHE_DIR_NAME = "cache";
	/** Name of web cache folder inside {@link #TEMP_DIR_NAME} */
	public static final String WEB_CACHE_DIR_NAME = "web-cache";
	/** Name of folder for temporary files */
	public static final String TEMP_DIR_NAME = "temp";
	/** Name of file which contains client version */
	public static final String VERSION_FILE_NAME = "version";
	/** Name of file in client root which stores metadata about files in cache */
	public static final String CACHE_META_FILE_NAME = ".cache.meta";
	/** Name of file with deferred operations on files. Used if filesystem is not able to perform operation immediately. */
	public static final String DEFERRED_OPERATIONS_FILE_NAME = "deferred_operations";
	private static final String LOCK_FILE_NAME = ".lock";
	private static final String PORT_FILE_NAME = ".port";

	public static final String INSTANCES_DIR_NAME = "instances";
	private static final String UPDATE_FILE_NAME = "update";
	private static final String FALSE_VALUE = "false";


	/** Client root folder */
    private final File clientRoot;
    /** Cache folder for files which were downloaded from server */
    private final File cacheDir;
    /** Folder for secondary running instances */
    private final File instancesDir;
    /**
     * Per-instance temp folder holding the .lock and .port files.
     */
    private final File tempDir;

	private final PacConfig pacConfig;

    private final ConnectorContext connectorContext;

	/**
	 * Pending deletes and renames, in the order they were queued; moveToCache, moveWithinRoot and
	 * deleteFile add to it, moveWithinRoot and clearDeferredOperations remove from it, and
	 * saveDeferredOperations writes it out.
	 */
	private final List<DeferredOperation> deferredOperations = Collections.synchronizedList(new ArrayList<DeferredOperation>());

	/**
	 * Lock on temp/.lock, held from lockInstallation until unlockInstallation; its channel must
	 * stay open because closing a FileChannel releases its locks.
	 */
	private FileLock rootLock;
	
	/**
	 * Decided once in the constructor and passed to every file operation; when true, creation,
	 * removal, copying, renaming and permission changes are done through HelperToolJNI calls.
	 */
	private boolean useHelperTool = false;

	/** Initialize instance. Should be called once. */
	public static synchronized FileSystemInstallationConnector initialize(File clientRoot, ConnectorContext connectorContext, PacConfig pacConfig, boolean createDirectories) {
		// A second call fails instead of replacing the shared connector, so other code keeps
		// seeing the same root and lock state.
		if(instance != null) {
            throw new IllegalStateException("FileSystemInstallationConnector already initialized. Use getInstance instead");
        }

        instance = new FileSystemInstallationConnector(clientRoot, connectorContext, pacConfig, createDirectories);
		return instance;
	}

	/** Initialize instance for the given client root, creating missing directories. */
	public static synchronized FileSystemInstallationConnector initializeDefault(File clientRoot, ConnectorContext connectorContext, PacConfig pacConfig) {
		return initialize(clientRoot, connectorContext, pacConfig, true);
	}

	public static synchronized FileSystemInstallationConnector initializeForClientRoot(ConnectorContext connectorContext, PacConfig pacConfig) {
		// The root comes from the CLIENT_ROOT environment variable or from where this class was
		// loaded, and missing cache, instances and temp folders are created.
		return initializeDefault(detectClientRoot(FileSystemInstallationConnector.class), connectorContext, pacConfig);
	}

	public static FileSystemInstallationConnector getInstance() {
		return instance;
	}

	public static ClientVersion getVersion() {
		return instance.detectVersion();
	}

	/** Returns client root folder of the initialized instance. */
	public static File getLaunchDir() {
		return instance.clientRoot;
	}

	/** Root folder of client installation (without instances sub-folder).
	 * Installation contains common directories like {@link #CACHE_DIR_NAME} */
	public static File getInstallationDir() {
	    // Starts at this instance's root and climbs out of instances folders so a secondary
	    // instance resolves to the installation that owns it.
	    File currentDir = getLaunchDir(), parent;
		// Climbs only while the current folder sits directly in a folder named instances; for
		// example /opt/c/instances/123 has parent instances and grandparent /opt/c, and moves up
		// to /opt/c when /opt/c/temp/.lock exists.
		while ((parent = currentDir.getParentFile()) != null && INSTANCES_DIR_NAME.equals(currentDir.getParentFile().getName())) {
			File rootParent = parent.getParentFile();
			// A grandparent without temp/.lock is not treated as an installation, so the current
			// folder is returned unchanged.
			if (rootParent == null || !new File(rootParent.getAbsolutePath() + File.separator + TEMP_DIR_NAME, LOCK_FILE_NAME).exists()) {
				break;// Looks like this is not secondary instance.
			}
			currentDir = rootParent;
		}
		return currentDir;
	}


	private FileSystemInstallationConnector(File clientRoot, ConnectorContext connectorContext, PacConfig pacConfig, boolean createDirectories) {
	    this.clientRoot = clientRoot;
		this.connectorContext = connectorContext;
		this.pacConfig = pacConfig;
		
		// The helper tool is considered only on macOS and only when the class path contains
		// updater__V.
		if(System.getProperty("java.class.path").contains("updater__V") && PlatformUtils.isMacOs())
		{			
			boolean isRunningUnderRoot = false;
			
			try {
				// Ownership of the client root by the root user is one condition; if the
				// attributes cannot be read the error is logged and the helper tool stays off.
				UserPrincipal up = Files.readAttributes(clientRoot.toPath(), PosixFileAttributes.class).owner();				
				if ("root".equals(up.getName()))
				{
					isRunningUnderRoot = true;
				}
			} catch (Exception ex) {
				LOG.info(ex.getMessage(), ex);
			}
			
			if(isRunningUnderRoot)
			{
				// Looks for the bundle path in the root's parent and then in each ancestor until
				// one exists or the file system root is reached.
				File bundleFileTmp = clientRoot.getParentFile();
				File bundleFile = new File(bundleFileTmp, APP_BUNDLE_PATH);
				
				while(!bundleFile.exists() && 
						null != bundleFileTmp.getParentFile())
				{
					bundleFileTmp = bundleFileTmp.getParentFile();
					bundleFile = new File(bundleFileTmp, APP_BUNDLE_PATH);
				}
				
				
				useHelperTool = bundleFile.exists();
			}
		}

		
		// Each folder is created one level deep, so the client root itself must already exist;
		// when createDirectories is false the File objects are kept even if the folders are
		// missing.
		cacheDir = ensureDirectory(clientRoot, CACHE_DIR_NAME, createDirectories, useHelperTool);
		instancesDir = ensureDirectory(clientRoot, INSTANCES_DIR_NAME, createDirectories, useHelperTool);
		tempDir = ensureDirectory(clientRoot, TEMP_DIR_NAME, createDirectories, useHelperTool);

		// Opens the temp folder to all users so lock and port files can be written there later.
		if(useHelperTool)
			HelperToolJNI.setFilePermissions(tempDir.getAbsolutePath(), "777");	// Make the temp directory writable for all users
		
		LOG.info("Client ROOT set to " + clientRoot.getAbsolutePath());
	}

	private static File ensureDirectory(File parent, String name, boolean createDirectories, boolean useHelperTool) {
		File result = new File(parent, name);
		// Uses mkdir, not mkdirs, and ignores its result, so a failed creation only shows up later
		// when the folder is used.
		if (createDirectories && !result.exists()) {
			if(useHelperTool)
				HelperToolJNI.mkdir(result.getAbsolutePath());
			else
				result.mkdir();
		}
		return result;
	}

	private static File detectClientRoot(Class<?> mainClass) {
		File result;
		// The CLIENT_ROOT environment variable takes precedence over the location of the loaded
		// code.
		if (System.getenv().containsKey("CLIENT_ROOT")) {
			result = new File(System.getenv("CLIENT_ROOT"));
		} else {
            URL url = mainClass.getProtectionDomain().getCodeSource().getLocation();
            try {
                // decoding url require to use "real" characters in path. For example - space
                result = new File(URLDecoder.decode(url.getPath(), "utf8"));
            } catch (UnsupportedEncodingException e) {
                LOG.warn("Fallback used", e);
                result = new File(url.getPath());
            }
            // When code is loaded from a jar the location is a file, so its parent folder becomes
            // the root.
            if(!result.isDirectory()) {
                result = result.getParentFile();
            }
		}
        LOG.trace("Client ROOT autodetected as " + result.getAbsolutePath());
		return result;
	}

	@Override public ClientVersion detectVersion() {
		try {
			// Only the first line of the version file is read and trimmed before
			// ClientVersion.parse.
			try(Scanner s = new Scanner(new File(clientRoot, VERSION_FILE_NAME))) {
				if (s.hasNextLine()) {
					String versionString = s.nextLine().trim();
					return ClientVersion.parse(versionString);
				} else {
                    LOG.error("Detection client version failed. Empty version file.");
					// An empty file or a missing file both give ClientVersion.UNKNOWN instead of
					// an exception.
					return ClientVersion.UNKNOWN;
				}
			}
		} catch (FileNotFoundException e) {
			LOG.error("Detection client version failed. Reason: " + e);
			return ClientVersion.UNKNOWN;
		}
	}

	@Override public InputStream openFile(String path) {
		File file = new File(clientRoot, path);
		// A missing file gives null, not an exception; an error opening an existing file becomes a
		// RuntimeException.
		if (!file.exists()) {
			return null;
		}
		try {
			return new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Can not open file " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Streams a downloaded file into the cache, hashing and counting its bytes on the way, and
	 * returns its root-relative cache path such as cache/lib/a.jar.ff.
	 */
	@Override public String replaceFile(UpdateItem file, InputStream in, IterableActionListener progressListener) {
        OutputStream out = null;
		String cacheFileName = cacheFileName(file.getName(), file.getChecksum());
		try {
			// resolveInside rejects names that would leave the cache folder after normalisation.
			File cacheFile = resolveInside(cacheDir, cacheFileName);

			if(!cacheFile.exists()) {
				if(useHelperTool) {
					HelperToolJNI.mkdir(cacheFile.getParentFile().getAbsolutePath());
					HelperToolJNI.createNewFile(cacheFile.getAbsolutePath());
				} else {
					cacheFile.getParentFile().mkdirs();
					cacheFile.createNewFile();
				}
			}
			if(useHelperTool){
				// The file is opened for writing by all users during the download and set back to
				// 644 once it is closed.
				HelperToolJNI.setFilePermissions(cacheFile.getAbsolutePath(), "666");	
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					LOG.info(e.getMessage(), e);
				}
			}
			
			out = new FileOutputStream(cacheFile);


			byte buf[] = new byte[2048];
			int count;
			int totalRead = 0;
			DigestCalculator hash = connectorContext.newDigestCalculator();
			// Every chunk goes to the file, the digest and the progress listener, so the reported
			// progress equals the bytes written.
			while ((count = in.read(buf)) >= 0) {
				totalRead += count;
				out.write(buf, 0, count);
				hash.update(buf, 0, count);
				progressListener.item(count);
			}
			out.close();
			out = null;
			
			if(useHelperTool)
				HelperToolJNI.setFilePermissions(cacheFile.getAbsolutePath(), "644");
			
			// The checksum is compared first and then the byte count, both only after the stream
			// is closed so the whole file is on disk.
			if (!hash.digest().equals(file.getChecksum().hash)) {
				throw new RuntimeException("File '" + file.getName() + "' was received with wrong checksum '"
								+ file.getChecksum().hash + "'");
			}
			if (totalRead != file.getChecksum().size) {
				throw new RuntimeException("File '" + file.getName() + "' was received with wrong size '"
								+ file.getChecksum().size + "'");
			}
			progressListener.success(file.getName());
			return CACHE_DIR_NAME + File.separator + cacheFileName;
		} catch (Exception e) {
			LOG.error("File updating failed. File " + cacheFileName, e);
			// Any failure, including a checksum or size mismatch, removes the partly written cache
			// file so it cannot be listed later as a valid cached entry.
			new File(cacheDir, cacheFileName).delete(); // a cache file is named by its expected checksum
			try {
				progressListener.fail(e);
			} catch (RemoteException e1) {
				LOG.error("Error calling instance", e);
			}
			// The listener is told about the failure before the exception is rethrown; an error
			// while calling it is only logged.
			throw new RuntimeException("Error occurred during replacing file '" + file.getName() + "'", e);
		} finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
					LOG.warn("Failed to close file " + cacheFileName);
                }
            }
		}
	}

	@Override public void applyPermissions(UpdateItem file) {
		applyPermissionsIn(file, clientRoot);
	}

    /**
     * Applies a three-digit octal chmod attribute, such as 755, to a file below the given root;
     * items without a chmod attribute are left alone.
     */
    @Override
    public void applyPermissionsIn(UpdateItem file, File root) {
        String chmod = file.getAttributes().get("chmod");
        if(chmod != null) {
            LOG.trace("CHMOD " + file.getName() + " " + chmod);
            Set<PosixFilePermission> permissionSet = new HashSet<PosixFilePermission>();

			// The string is parsed as decimal and split by digits; for 755 the owner digit is 7
			// giving read, write and execute, and the group and others digits are 5 giving read
			// and execute.
			int permissionInt = Integer.parseInt(chmod);
			int owner = permissionInt / 100;

			if((owner & 4) != 0) {
				permissionSet.add(PosixFilePermission.OWNER_READ);
			}
			if((owner & 2) != 0) {
				permissionSet.add(PosixFilePermission.OWNER_WRITE);
			}
			if((owner & 1) != 0) {
				permissionSet.add(PosixFilePermission.OWNER_EXECUTE);
			}

			int group = (permissionInt % 100) / 10;

			if((group & 4) != 0) {
				permissionSet.add(PosixFilePermission.GROUP_READ);
			}
			if((group & 2) != 0) {
				permissionSet.add(PosixFilePermission.GROUP_WRITE);
			}
			if((group & 1) != 0) {
				permissionSet.add(PosixFilePermission.GROUP_EXECUTE);
			}


			int others = permissionInt % 10;

			if((others & 4) != 0) {
				permissionSet.add(PosixFilePermission.OTHERS_READ);
			}
			if((others & 2) != 0) {
				permissionSet.add(PosixFilePermission.OTHERS_WRITE);
			}
			if((others & 1) != 0) {
				permissionSet.add(PosixFilePermission.OTHERS_EXECUTE);
			}

			File dest = resolveInside(root, file.getName());
			LOG.trace("MOD VALIDATION " + dest.getAbsolutePath());
			
			// A missing file is skipped without error, and permissions are written only when the
			// current set differs.
			if(dest.exists()) {
				LOG.trace("File exists " + dest.getAbsolutePath());
				try {
					// NOFOLLOW_LINKS reads the permissions of a link itself, not of its target.
					if(!permissionSet.equals(Files.getPosixFilePermissions(dest.toPath(), LinkOption.NOFOLLOW_LINKS))){
						LOG.trace("CHMOD " + file.getName() + " " + permissionSet);
						
						if(useHelperTool) {
							// The helper tool receives the raw chmod string instead of the
							// computed permission set.
							HelperToolJNI.setFilePermissions(dest.getAbsolutePath(), chmod);
						} else {
							Files.setPosixFilePermissions(dest.toPath(), permissionSet);
						}
						
					}
				} catch(IOException ex) {
					ex.printStackTrace();
					throw new RuntimeException("Error changing file permissions '" + file.getName() + "'", ex);
				}
			}
		}
	}

	/**
	 * Returns 0 both for a missing file and for an empty one.
	 */
	public long getFileSize(String path) {
		File file = new File(clientRoot, path);
		if (file.exists()) {
			return file.length();
		}
		return 0;
	}

	/**
	 * Appends the hash in lowercase hexadecimal without padding; for name lib/a.jar and hash 255
	 * the result is lib/a.jar.ff, which collectCacheEntries splits again at the last dot.
	 */
	private String cacheFileName(String name, FileChecksum checksum) {
		return new StringBuilder(name).append('.').append(checksum.hash.toString(16)).toString();
	}

	/**
	 * Normalises both paths before comparing, so a name like ../x under cache resolves outside it
	 * and throws IllegalArgumentException.
	 */
	private static File resolveInside(File base, String name) {
		File result = new File(base, name);
		Path basePath = base.toPath().toAbsolutePath().normalize();
		if (!result.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
			throw new IllegalArgumentException("File name '" + name + "' points outside of " + base.getAbsolutePath());
		}
		return result;
	}

	/**
	 * Moves a file from the root into the cache under its checksum name and returns the
	 * root-relative path where the content now is, or the original path when the move had to be
	 * deferred.
	 */
	@Override public String moveToCache(FileEntry fileEntry) {
		String cachedName = cacheFileName(fileEntry.getFile().getName(), fileEntry.getFile().getChecksum());
		String cachedPath = CACHE_DIR_NAME + File.separator + cachedName; // deferred operations and callers take root-relative paths
		File file = new File(clientRoot, fileEntry.getPath());
		// A source that no longer exists gives null.
		if (!file.exists()) {
			return null;
		}
		File parent = file.getParentFile();

		File dest = resolveInside(cacheDir, cachedName);
		// An older copy under the same cache name is removed first so the move can take its place.
		if (dest.exists()) {
			boolean result = true;
			if(useHelperTool) {
				HelperToolJNI.remove(dest.getAbsolutePath());
				
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					LOG.info(e.getMessage(), e);
				}
				if(dest.exists())
					result = false;
			} else {
				result = dest.delete();
			}
			
			// When the old copy cannot be removed, a delete of it is queued ahead of a rename of
			// the source onto it, and the source path is returned because the file has not moved
			// yet.
			if (!result) { // Error deleting file. Delete it later. Move existing file instead.
                deferredOperations.add(DeferredOperation.delete(cachedPath));
                deferredOperations.add(DeferredOperation.rename(fileEntry.getPath(), cachedPath));
                return fileEntry.getPath();
			} else {
				dest = new File(cacheDir, cachedName);
			}
		}
		
		if(useHelperTool) {
			HelperToolJNI.mkdir(dest.getParentFile().getAbsolutePath());
		} else {
			dest.getParentFile().mkdirs();
		}

		// Files whose name starts with runtime- are copied and the original's removal is deferred,
		// so the source stays in place for now.
		if (fileEntry.getFile().getName().startsWith("runtime-")) { // copy JRE, don't move
			try {
				if(useHelperTool) {
					HelperToolJNI.copy(file.getAbsolutePath(), dest.getAbsolutePath());
					try {
						Thread.sleep(1000);
					} catch(Exception e) {
						LOG.info(e.getMessage(), e);
					}
				} else {
					Files.copy(file.toPath(), dest.toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
				}
				
				deferredOperations.add(DeferredOperation.delete(fileEntry.getPath()));
				return cachedPath;
			} catch (IOException e) {
				LOG.warn("Cannot copy file.", e);
                deferredOperations.add(DeferredOperation.delete(cachedPath));
                deferredOperations.add(DeferredOperation.rename(fileEntry.getPath(), cachedPath));
				return fileEntry.getPath();
			}
		}

		// Renaming is tried first; if it fails the file is copied and removal of the original is
		// queued.
		boolean result = false;
		if(useHelperTool){
			HelperToolJNI.rename(file.getAbsolutePath(), dest.getAbsolutePath());
			
			try {
				Thread.sleep(1000);
			} catch(Exception e) {
				LOG.info(e.getMessage(), e);
			}
			
			if(dest.exists())
				result = true;
		} else {
			result = file.renameTo(dest);
		}
		
		if (result) {
			// After a successful rename the folders left empty by the move are removed, up to the
			// cache or client root.
			removeEmptyParents(parent);
			return cachedPath;
		} else {
			try {
				if(useHelperTool) {
					HelperToolJNI.copy(file.getAbsolutePath(), dest.getAbsolutePath());
					
					try {
						Thread.sleep(1000);
					} catch(Exception e) {
						LOG.info(e.getMessage(), e);
					}
				} else {
					Files.copy(file.toPath(), dest.toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
				}
				
				deferredOperations.add(DeferredOperation.delete(fileEntry.getPath()));
				return cachedPath;
			} catch (IOException e) {
				LOG.warn("Cannot copy file.", e);
                // When copying fails as well, the same delete-then-rename pair as above is queued
                // and the original path is returned.
                deferredOperations.add(DeferredOperation.delete(cachedPath));
                deferredOperations.add(DeferredOperation.rename(fileEntry.getPath(), cachedPath));
				return fileEntry.getPath();
			}
		}
	}

	/**
	 * Moves a file from its current root-relative path to its managed name in the root and returns
	 * the new name, or the old path when the move is deferred.
	 */
	@Override public String moveWithinRoot(FileEntry fileEntry) {
		File file = new File(clientRoot, fileEntry.getPath());
		File parent = file.getParentFile();

		// The managed name is checked against the client root, so it cannot resolve outside it.
		File dest = resolveInside(clientRoot, fileEntry.getFile().getName());
		if (dest.exists()) {
			boolean result = true;
			
			if(useHelperTool){
				HelperToolJNI.remove(dest.getAbsolutePath());
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					LOG.info(e.getMessage(), e);
				}
				if(dest.exists())
					result = false;
			} else {
				result = dest.delete();
			}
			
			
			if (!result) { // Error deleting file. Try to move it out of the way.
				// A file that cannot be deleted is renamed into the cache as tmp. followed by the
				// checksum; only if that also fails is the whole move deferred.
				if (!dest.renameTo(new File(cacheDir, "tmp." + fileEntry.getFile().getChecksum().hash))) {
					deferredOperations.add(DeferredOperation.delete(fileEntry.getFile().getName()));
					deferredOperations.add(DeferredOperation.rename(fileEntry.getPath(), fileEntry.getFile().getName()));
					return fileEntry.getPath();
				}
			}
			// dest is rebuilt because the old File object may now refer to a renamed or removed
			// file.
			dest = new File(clientRoot, fileEntry.getFile().getName());
		}
		if(useHelperTool) {
			HelperToolJNI.mkdir(dest.getParentFile().getAbsolutePath());
		} else {
			dest.getParentFile().mkdirs();
		}
		
		boolean result = false;
		if(useHelperTool){
			HelperToolJNI.rename(file.getAbsolutePath(), dest.getAbsolutePath());
			if(dest.exists()) {
				result = true;
			}
		} else {
			result = file.renameTo(dest);
		}
		
		if (result) {
			removeEmptyParents(parent);
			// Once the file is in place, queued operations whose file is the managed name are
			// dropped.
			removeDeferredOperation(fileEntry.getFile().getName());
			return fileEntry.getFile().getName();
		} else {
			try {
				if(useHelperTool) {
					HelperToolJNI.copy(file.getAbsolutePath(), dest.getAbsolutePath());
					try {
						Thread.sleep(1000);
					} catch(Exception e) {
						LOG.info(e.getMessage(), e);
					}
				} else {
					Files.copy(file.toPath(), dest.toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
				}
				
				// The copy is in place, so only removal of the old location is queued.
				deferredOperations.add(DeferredOperation.delete(fileEntry.getPath()));
				return fileEntry.getFile().getName();
			} catch (IOException e) {
				LOG.warn("Cannot copy file.", e);
				// Both moves failed, so a delete of the destination and a rename from the old path
				// are queued in that order.
				deferredOperations.add(DeferredOperation.delete(fileEntry.getFile().getName()));
				deferredOperations.add(DeferredOperation.rename(fileEntry.getPath(), fileEntry.getFile().getName()));
				return fileEntry.getPath();
			}
		}
	}

	/**
	 * Removes every queued operation whose source file equals the given root-relative path,
	 * whatever its type.
	 */
	private void removeDeferredOperation(String file) {
		Iterator<DeferredOperation> opIterator = deferredOperations.iterator();
		while (opIterator.hasNext()) {
			DeferredOperation op = opIterator.next();
			if (file.equals(op.getFile())) {
				opIterator.remove();
			}
		}
	}

	private void removeEmptyParents(File dir) {
		// Stops at a non-empty folder, at the cache or client root, or when the deletion did not
		// take effect, so a failure cannot loop forever.
		while (dir.isDirectory() && dir.listFiles().length == 0 && !dir.equals(cacheDir) && !dir.equals(clientRoot)) {
			File parent = dir.getParentFile();
			if(useHelperTool)
				HelperToolJNI.remove(dir.getAbsolutePath());
			else
				dir.delete();
			if (dir.exists()) {
				break;
			} else {
				dir = parent;
			}
		}
	}

	@Override
	public Collection<FileEntry> listCachedFiles() {
		List<FileEntry> result = new ArrayList<>();
		collectCacheEntries(cacheDir, "", result);
		return Collections.unmodifiableList(result);
	}

	/**
	 * Walks the cache tree and rebuilds each entry's managed name and checksum from the cache file
	 * name, the reverse of cacheFileName.
	 */
	private void collectCacheEntries(File dir, String pathPrefix, List<FileEntry> result) {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				collectCacheEntries(file, pathPrefix + file.getName() + File.separator, result);
			} else {
				String filename = file.getName();
				int ext = filename.lastIndexOf('.');
				// Files with no dot, a leading dot or a trailing dot are skipped; for a.jar.ff the
				// name is a.jar and the hash 255, while a suffix that is not hexadecimal makes
				// BigInteger throw NumberFormatException.
				if (ext > 0 && ext < (filename.length() - 1)) {
					String name = filename.substring(0, ext);
					String hash = filename.substring(ext + 1);
					BigInteger hashBigInt = new BigInteger(hash, 16);
					// The size comes from the file on disk and the path prefix keeps subfolders,
					// so cache/lib/a.jar.ff becomes managed name lib/a.jar.
					ManagedFile managedFile = new ManagedFile(pathPrefix + name,
							new FileChecksum(file.length(), hashBigInt), false);
					result.add(new FileEntry(managedFile, CACHE_DIR_NAME + File.separator + pathPrefix + filename));
				}
			}
		}
	}

	@Override
    public List readCacheMeta() throws CacheMetaException {
        File file = new File(clientRoot, CACHE_META_FILE_NAME);
		// A missing metadata file gives an empty list instead of an error.
		if (!file.exists()) {
			LOG.warn("Cache meta configuration not found.");
			return new ArrayList<>();
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Parse, read and I/O errors are all wrapped in CacheMetaException.
			return CacheMetaReader.toEntries(CacheMetaXml.parse(in));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new CacheMetaException(e);
		} finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.warn("Closing stream", e);
                }
            }
        }
    }


	@Override public void writeCacheMeta(List entries) throws CacheMetaException {
        File file = new File(clientRoot, CACHE_META_FILE_NAME);
		OutputStream out = null;
		try {
			// With the helper tool the file is created if needed and opened to all users before
			// writing, then set back to 644.
			if(useHelperTool) {
				if(!file.exists()) {
					HelperToolJNI.createNewFile(file.getAbsolutePath());
				}
					
				HelperToolJNI.setFilePermissions(file.getAbsolutePath(), "666");

				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					LOG.info(e.getMessage(), e);
				}
			}
			
			// FileOutputStream truncates any existing metadata before the new document is written.
			out = new FileOutputStream(file);
			CacheMetaDocument document = new CacheMetaDocument(this, entries);
			CacheMetaXml.write(document, out);
			
			if(useHelperTool)
				HelperToolJNI.setFilePermissions(file.getAbsolutePath(), "644");
		} catch (ParserConfigurationException | TransformerException | FileNotFoundException e) {
			throw new CacheMetaException(e);
		} finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.warn("Closing stream", e);
                }
            }
		}
	}

	/**
	 * Deletes a root-relative file and returns whether it is gone now; false covers both a missing
	 * file and a deletion that was deferred.
	 */
	@Override public boolean deleteFile(String path) {
		// resolveInside rejects paths that would leave the client root.
		File file = resolveInside(clientRoot, path);
		if (!file.exists()) {
			return false;
		}
		File parent = file.getParentFile();
		boolean result = true;
		
		if(useHelperTool) {
			HelperToolJNI.remove(file.getAbsolutePath());
			try {
				Thread.sleep(1000);
			} catch(Exception e) {
				LOG.info(e.getMessage(), e);
			}
			if(file.exists())
				result = false;
		} else {
			result = file.delete();
		}

		if (result) {
			removeEmptyParents(parent);
		} else {
			// A failed deletion is queued so it can be done later.
			deferredOperations.add(DeferredOperation.delete(path));
		}
		return result;
	}

	@Override public long getFreeSpace() {
		return clientRoot.getFreeSpace();
	}

	@Override public File getRoot() {
		return clientRoot;
	}

	@Override
	public String getRelativeRootPath() {
		return toRelativePath(clientRoot);
	}

	/**
	 * Paths are relative to the installation folder, not to this instance's root; for installation
	 * /opt/c and root /opt/c/instances/123 the result is instances/123.
	 */
	@Override public String toRelativePath(File file) {
		return getInstallationDir().toPath().relativize(file.toPath()).toString();
	}

	/**
	 * Empties the in-memory queue and removes the persisted file, so both hasDeferredOperations
	 * and deferredOperationsExist report nothing afterwards.
	 */
	@Override public void clearDeferredOperations() {
		deferredOperations.clear();
        File file = new File(clientRoot, DEFERRED_OPERATIONS_FILE_NAME);
		if (file.exists()) {
			if(useHelperTool)
				HelperToolJNI.remove(file.getAbsolutePath());
			else
				file.delete();
		}
	}

	/**
	 * Reflects only the in-memory queue; deferredOperationsExist checks the persisted file
	 * instead.
	 */
	@Override public boolean hasDeferredOperations() {
		return !deferredOperations.isEmpty();
	}

	/**
	 * Writes the queue as numbered properties; two operations give size=2, operation.0=delete with
	 * operation.0.file, and operation.1=rename with operation.1.file and operation.1.destination.
	 */
	@Override public void saveDeferredOperations() {
		Properties props = new DeferredOperationsProperties(this);
		props.setProperty("size", String.valueOf(deferredOperations.size()));
		// Each get(i) locks the list separately, so the size written first can differ from the
		// entries written if another thread changes the queue meanwhile.
		for (int i = 0; i < deferredOperations.size(); i++) {
			DeferredOperation op = deferredOperations.get(i);
			OperationType opType = op.getType();
			String opPrefix = "operation." + i;
			props.setProperty(opPrefix, OperationType.DELETE.equals(opType) ? "delete" : "rename");
			props.setProperty(opPrefix + ".file", op.getFile());
			if (OperationType.RENAME.equals(opType)) {
				props.setProperty(opPrefix + ".destination", op.getDestination());
			}
		}
        File file = new File(clientRoot, DEFERRED_OPERATIONS_FILE_NAME);
        OutputStream out = null;
		try {
			if(useHelperTool) {
				if(!file.exists()) {
					HelperToolJNI.createNewFile(file.getAbsolutePath());
				}
				HelperToolJNI.setFilePermissions(file.getAbsolutePath(), "666");
				
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					LOG.info(e.getMessage(), e);
				}
			}
			out = new FileOutputStream(file);
			props.store(out, null);
			
			if(useHelperTool) {
				HelperToolJNI.setFilePermissions(file.getAbsolutePath(), "644");
			}
		} catch(Exception e) {
			throw new RuntimeException("Error storing deferred file operations", e);
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.warn("Error closing stream", e);
                }
            }
		}
	}

	@Override
	public boolean deferredOperationsExist() {
		return new File(clientRoot, DEFERRED_OPERATIONS_FILE_NAME).exists();
	}

	private FileLock lockInstance(String instanceName, int port) throws InstanceConflictException {
		File file = new File(tempDir, instanceName);

		LOG.debug("Locking client instance: " + file.getAbsolutePath());
		return lockFile(file, port);
	}

	/**
	 * Creates the file if needed and takes an exclusive lock, writing the port into it; the
	 * returned lock keeps its channel open, and the caller must release it and close the channel.
	 */
	private FileLock lockFile(File file, int port) throws InstanceConflictException {
		try {
			LOG.debug("Locking " + file.getAbsolutePath());
			if(!file.exists()) {
				if(useHelperTool)
					HelperToolJNI.createNewFile(file.getAbsolutePath());
				else
					file.createNewFile();				
			}
			
			if(useHelperTool){
				HelperToolJNI.setFilePermissions(file.getAbsolutePath(), "666");
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					LOG.info(e.getMessage(), e);
				}
			}
			
			@SuppressWarnings("resource")
			FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
			// tryLock returns null when another process holds the lock; the conflict then carries
			// the port read from this instance's .port file.
			FileLock lock = channel.tryLock();
			if (lock == null) {
				channel.close();
				throw new InstanceConflictException("File is locked " + file.getAbsolutePath(), readPortFile());
			}
			// The port is written at the start of the locked file as text in the platform default
			// charset.
			channel.write(Charset.defaultCharset().encode(CharBuffer.wrap(String.valueOf(port))));
			// A port of 0 or less is not written to the .port file, which is how
			// cleanSecondaryInstance locks without touching it.
			if (port > 0) {
				writePortFile(port);
			}
			channel.force(false);
			
			return lock;
		} catch (IOException e) {
			// An I/O error is reported as a conflict with port -1.
			throw new InstanceConflictException("File is locked by another process " + file.getAbsolutePath(), e, -1);
		}
	}

	/**
	 * Probes the lock by taking it and releasing it at once; a missing file means unlocked, and an
	 * I/O error is treated as locked.
	 */
	private boolean isLocked(String instanceName) {
		try {
			File file = new File(tempDir, instanceName);
			LOG.debug("Validation of file lock " + file.getAbsolutePath());
			if (!file.exists()) {
				return false;
			}
			
			if(useHelperTool) {
				HelperToolJNI.createNewFile(file.getAbsolutePath());
				HelperToolJNI.setFilePermissions(file.getAbsolutePath(), "666");
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					LOG.info(e.getMessage(), e);
				}				
			} else
				file.createNewFile();
			
			try (RandomAccessFile r = new RandomAccessFile(file, "rw")) {
				FileLock lock = r.getChannel().tryLock();
				if(lock == null) {
					return true;
				}
				lock.release();
			}
		} catch (IOException e) {
			LOG.error("Error detecting of file lock " + instanceName, e);
			return true;
		}
		return false;
	}

	@Override public void lockInstallation(int port) throws InstanceConflictException {
		rootLock = lockInstance(LOCK_FILE_NAME, port);
		
	}

	@Override public boolean isInstallationLocked() {
		return isLocked(LOCK_FILE_NAME);
	}

	/**
	 * Copies a cached or root file to its managed name under another root, replacing an old copy,
	 * and throws if that old copy cannot be deleted.
	 */
	@Override public void copyFile(FileEntry source, File targetRoot) {
		File sourceFile = new File(clientRoot, source.getPath());
		File targetFile = resolveInside(targetRoot, source.getFile().getName());
		if (targetFile.exists()) { // remove old version
			boolean deleted = true;
			if(useHelperTool) {
				HelperToolJNI.remove(targetFile.getAbsolutePath());
				if(targetFile.exists())
					deleted = false;
			} else {
				deleted = targetFile.delete();
			}
			if (!deleted) {
				throw new RuntimeException("File con not be deleted " + targetFile.getAbsolutePath());
			}
			targetFile = new File(targetRoot, source.getFile().getName());
		}
		if(useHelperTool) {
			HelperToolJNI.mkdir(targetFile.getParentFile().getAbsolutePath());
		} else {
			targetFile.getParentFile().mkdirs();
		}
		
		try {
			if(useHelperTool) {
				HelperToolJNI.copy(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					LOG.info(e.getMessage(), e);
				}
			}
			else	
				Files.copy(sourceFile.toPath(), targetFile.toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public File createInstanceDirectory() {
		// The time comes from the PacConfig calendar, not from the system clock directly.
		Calendar cal = pacConfig.getCalendar();
		// Milliseconds since the start of the year. Increment on each collision.
		long dayMilliseconds = (((cal.get(Calendar.DAY_OF_YEAR) * 24L + cal.get(Calendar.HOUR_OF_DAY)) * 60
				+ cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND);

		File instanceDir;
		do {
			// The name is the count of milliseconds since the year began; for day 1 at
			// 00:00:05.007 it is ((1*24*60*60)+5)*1000+7, which is 86405007, increased by one
			// until the folder does not yet exist.
			instanceDir = new File(instancesDir, Long.toString(dayMilliseconds));
			dayMilliseconds++;
		} while(instanceDir.exists());

		// Create .app structure on Mac OS X
        File bundleFileTmp = clientRoot.getParentFile();
        File bundleFile = new File(bundleFileTmp, APP_BUNDLE_PATH);
		
		// On macOS the bundle is searched from the root's parent up to the file system root, as in
		// the constructor.
		if(PlatformUtils.isMacOs()) {
			while(!bundleFile.exists() && 
					null != bundleFileTmp.getParentFile())
			{
				bundleFileTmp = bundleFileTmp.getParentFile();
				bundleFile = new File(bundleFileTmp, APP_BUNDLE_PATH);
			}
		}
		
		if(PlatformUtils.isMacOs() && bundleFile.exists()) {
			// Inside a bundle the returned folder is the executable folder Contents/MacOS of a new
			// app folder, and the bundle's metadata and resources are copied next to it from the
			// root's parent.
			instanceDir = new File(instanceDir, "CA PAM Client.app/Contents/MacOS");
			
			// The helper-tool branch also copies the localized Common.strings files and creates a
			// temp folder open to all users inside the new folder.
			if(useHelperTool) {
				HelperToolJNI.mkdir(instanceDir.getAbsolutePath());
				File source = new File(clientRoot.getParentFile(), "PkgInfo");
				File dest = new File(instanceDir.getParentFile(), "PkgInfo");
				HelperToolJNI.copy(source.getAbsolutePath(), dest.getAbsolutePath());
				
				source = new File(clientRoot.getParentFile(), "Info.plist");
				dest = new File(instanceDir.getParentFile(), "Info.plist");
				HelperToolJNI.copy(source.getAbsolutePath(), dest.getAbsolutePath());
				
				
				File path = new File(instanceDir.getParentFile(), "Resources");
				HelperToolJNI.mkdir(path.getAbsolutePath());
				
				path = new File(path, "de.lproj");
				HelperToolJNI.mkdir(path.getAbsolutePath());
				
				source = new File(clientRoot.getParentFile(), "Resources/de.lproj/Common.strings");
				dest = new File(path, "Common.strings");
				HelperToolJNI.copy(source.getAbsolutePath(), dest.getAbsolutePath());
				
				path = new File(instanceDir.getParentFile(), "Resources");
				
				path = new File(path, "en.lproj");
				HelperToolJNI.mkdir(path.getAbsolutePath());
				
				source = new File(clientRoot.getParentFile(), "Resources/en.lproj/Common.strings");
				dest = new File(path, "Common.strings");
				HelperToolJNI.copy(source.getAbsolutePath(), dest.getAbsolutePath());
			
				source = new File(clientRoot.getParentFile(), "Resources/ca_logo.icns");
				dest = new File(instanceDir.getParentFile(), "Resources/ca_logo.icns");
				HelperToolJNI.copy(source.getAbsolutePath(), dest.getAbsolutePath());
				
				source = new File(clientRoot.getParentFile(), "Resources/en.lproj");
				dest = new File(instanceDir.getParentFile(), "Resources/en.lproj");
				HelperToolJNI.copy(source.getAbsolutePath(), dest.getAbsolutePath());
				
				File newTempDir = new File(instanceDir, TEMP_DIR_NAME);
				HelperToolJNI.mkdir(newTempDir.getAbsolutePath());
				HelperToolJNI.setFilePermissions(newTempDir.getAbsolutePath(), "777");
				
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					LOG.info(e.getMessage(), e);	
				}
			} else {				
				// Without the helper tool, copy errors are only logged, so the returned folder may
				// lack some bundle files.
				instanceDir.mkdirs();
				
				try {
					File source = new File(clientRoot.getParentFile(), "PkgInfo");
					File dest = new File(instanceDir.getParentFile(), "PkgInfo");
					Files.copy(source.toPath(), dest.toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
					
					source = new File(clientRoot.getParentFile(), "Info.plist");
					dest = new File(instanceDir.getParentFile(), "Info.plist");
					Files.copy(source.toPath(), dest.toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
					
					
					File path = new File(instanceDir.getParentFile(), "Resources");
					path.mkdirs();
					
					source = new File(clientRoot.getParentFile(), "Resources/ca_logo.icns");
					dest = new File(instanceDir.getParentFile(), "Resources/ca_logo.icns");
					Files.copy(source.toPath(), dest.toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
					
					source = new File(clientRoot.getParentFile(), "Resources/en.lproj");
					dest = new File(instanceDir.getParentFile(), "Resources/en.lproj");
					Files.copy(source.toPath(), dest.toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
					
				} catch (IOException ex) {
					LOG.warn("Exception while configuring new instance folder.", ex);
				}
			}
			
		} else {
			instanceDir.mkdirs();
		}

		return instanceDir;
	}

	/**
	 * When the policy's isKeepRecent is false every entry under instances is removed; otherwise
	 * only entries older than the maximum age are, and a maximum age of 0 keeps them all.
	 */
	@Override public void cleanOldInstances(CacheCleanupPolicy policy) {
		long now = System.currentTimeMillis();
		boolean cleanupSecondary = policy.isKeepRecent();
		long maxSecondaryAge = TimeUnit.DAYS.toMillis(policy.getMaxAgeDays());
		for (File dir : instancesDir.listFiles()) {
			if (!cleanupSecondary || maxSecondaryAge != 0 && (now - dir.lastModified()) > maxSecondaryAge) {
				if (dir.isFile()) {
					if(useHelperTool)
						HelperToolJNI.remove(dir.getAbsolutePath());
					else
						dir.delete();
				}
				if (dir.isDirectory()) {
					// Folders are removed only when their own lock can be taken, so an instance
					// that is still running is kept.
					cleanSecondaryInstance(dir);
				}
			}
		}
	}

	@Override public void replaceJreReferences(String jreName) {
		try {
			// The first .lax file found in a depth-first walk of the root is the one rewritten.
			String laxFileToCheck = findLaxFile(clientRoot.toPath());
			if(laxFileToCheck != null) {
				Path lax = Paths.get(laxFileToCheck);
				String source = new String(Files.readAllBytes(lax), StandardCharsets.UTF_8);
				// A file that already mentions the new runtime name is left untouched.
				if (!source.contains(jreName)) {
					LOG.info("Replacing references to new JRE '" + jreName + "' in " + lax);
					// Matches the first segment starting with runtime- up to a slash, a backslash
					// or a line end; in runtime-8u1/bin the group is runtime-8u1, and every
					// occurrence of it is replaced with the new name.
					Matcher matcher = Pattern.compile("(runtime-.+?)(\\\\|\\/|$)", Pattern.MULTILINE).matcher(source);
					if (matcher.find()) {
						String oldJre = matcher.group(1);
						LOG.info("Old JRE in configuration was '" + oldJre + ";");
						Files.write(lax, source.replace(oldJre, jreName).getBytes(StandardCharsets.UTF_8));
					}
				}
			}
		} catch (IOException e) {
			LOG.error("Failed to change JRE references ('" + jreName + "') in installer properties");
			e.printStackTrace();
		}
		
	}

	/**
	 * Removes the web cache folder in the installation's temp folder unless another process is
	 * still using it.
	 */
	public static void clearWebCache() {	
		File webCacheDir = new File(getInstallationDir().getAbsolutePath() + File.separator + TEMP_DIR_NAME + File.separator + WEB_CACHE_DIR_NAME);
		if(webCacheDir.exists()) {
			// Being static, this works out its own helper-tool choice, from the owner of the web
			// cache folder instead of the client root.
			boolean useHelperTool = false;
			if(PlatformUtils.isMacOs()) {
				boolean isRunningUnderRoot = false;
				
				try {
					PosixFileAttributes attrs = Files.readAttributes(webCacheDir.toPath(), PosixFileAttributes.class);
					UserPrincipal up = attrs.owner();
					if ("root".equals(up.getName())) {
						isRunningUnderRoot = true;
					}
				} catch (Exception ex) {
					LOG.info(ex.getMessage(), ex);
				}
				
				if(isRunningUnderRoot)
				{
					File bundleFileTmp = getLaunchDir().getParentFile();
					File bundleFile = new File(bundleFileTmp, APP_BUNDLE_PATH);
					
					while(!bundleFile.exists() && 
							null != bundleFileTmp.getParentFile())
					{
						bundleFileTmp = bundleFileTmp.getParentFile();
						bundleFile = new File(bundleFileTmp, APP_BUNDLE_PATH);
					}
					
					
					useHelperTool = bundleFile.exists();
				}
			}
			
			// The data_2 file is removed first as a probe; the folder is cleared only if that file
			// is gone afterwards.
			File dataFile = new File(webCacheDir.getAbsolutePath() + File.separator + "data_2");
			if(useHelperTool) {
				HelperToolJNI.remove(dataFile.getAbsolutePath());
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					LOG.info(e.getMessage(), e);
				}				
			} else
				dataFile.delete();
			
			if (!dataFile.exists()) { // there's no process using cache data. It is safe to remove them
				deleteRecursively(webCacheDir, useHelperTool);
				LOG.info("Client Web cache was successfully cleared");
			}
			else {
				LOG.info("Client Web cache was NOT cleared because it is in use by another client process");
			}
		}
	}

	/**
	 * Returns the first path ending in .lax found depth-first, or null when there is none.
	 */
	private String findLaxFile(Path clientRootDir) throws IOException {
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(clientRootDir)) {
			for (Path file : stream) {
				if (Files.isDirectory(file)) {
					String laxFile = findLaxFile(file);
					if (laxFile != null) {
						return laxFile;
					}
				} else if(file.getFileName().toString().endsWith(LAX_EXTENSION)) {
					return file.toString();
				}
			}
		}
		return null;
	}

	/**
	 * Removes a secondary instance folder only while holding its temp/.lock, so a running instance
	 * that holds the lock is left in place.
	 */
	private void cleanSecondaryInstance(File instanceDir) {
		File tempDir = new File(instanceDir, TEMP_DIR_NAME);
		File lockFile = new File(tempDir, LOCK_FILE_NAME);


		FileLock lock = null;
		try {
			// Port 0 keeps the .port file of this instance from being overwritten.
			lock = lockFile(lockFile, 0);
			deleteRecursively(instanceDir, useHelperTool);
		} catch (Exception ex) {
			LOG.warn("Secondary instance is locked " + lockFile.getAbsolutePath(), ex);
		} finally {
			// The lock file stays open while the tree is deleted, so it and its folders are
			// removed again after the lock is released.
			if (lock != null) {
				try {
					lock.release();
					lock.channel().close();
					
					if(useHelperTool) {
						HelperToolJNI.remove(lockFile.getAbsolutePath());
						HelperToolJNI.remove(tempDir.getAbsolutePath());
						HelperToolJNI.remove(instanceDir.getAbsolutePath());
					} else {
						lockFile.delete();
						tempDir.delete();
						instanceDir.delete();
					}
				} catch(IOException e) {
					LOG.warn("Cannot release secondary instance lock file " + lockFile.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Deletes files and subfolders depth-first and then the folder itself; failed deletions are
	 * not reported, so the folder can remain if anything inside it stays.
	 */
	private static void deleteRecursively(File dir, boolean useHelper) {
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				if(useHelper)
					HelperToolJNI.remove(file.getAbsolutePath());
				else
					file.delete();
			}
			if (file.isDirectory()) {
				deleteRecursively(file, useHelper);
			}
		}
		
		if(useHelper)
			HelperToolJNI.remove(dir.getAbsolutePath());
		else
			dir.delete();
	}

	/**
	 * Writes the port into this instance's temp folder; errors are logged and do not interrupt
	 * locking.
	 */
	private void writePortFile(int port) {
		File file = new File(tempDir, PORT_FILE_NAME);
		try {
			if(!file.exists()) {
				if(useHelperTool)
					HelperToolJNI.createNewFile(file.getAbsolutePath());
				else
					file.createNewFile();
				
			}
			if(useHelperTool)
				HelperToolJNI.setFilePermissions(file.getAbsolutePath(), "666");
			
			PrintWriter out = new PrintWriter(file);
			out.print(String.valueOf(port));
			out.close();
		} catch (Exception e) {
			LOG.error("Error creating port file: " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Returns -1 when the port file is missing.
	 */
	private int readPortFile() {
		File file = new File(tempDir, PORT_FILE_NAME);
		try (Scanner scanner = new Scanner(file)) {
			return scanner.nextInt();
		} catch (FileNotFoundException e) {
			LOG.error("", e);
			return -1;
		}
	}

	@Override
	public void unlockInstallation() {
		// Releasing the lock and closing its channel lets other processes take it; calling this
		// without a held lock does nothing.
		if (rootLock != null) {
			try {
				LOG.info("Unlocking installation folder");
				rootLock.release();
				rootLock.channel().close();
				rootLock = null;
			} catch (IOException e) {
				LOG.error("Error unlocking file", e);
			}
		}
	}

	/**
	 * Updates stay enabled unless the update file exists and its first line is exactly false; a
	 * missing file, a folder or a read error all leave them enabled.
	 */
	@Override public boolean isUpdateEnabled() {
        File file = new File(clientRoot, UPDATE_FILE_NAME);
		boolean result = true;
		if(file.exists() && !file.isDirectory()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String content = reader.readLine();
				if(FALSE_VALUE.equals(content)) {
					result = false;
				}
			} catch (IOException e) {
				LOG.error("Error reading update file", e);
			}
		}
        return  result;
	}

}
