package com.welrotec.idgo800.pki.software;

import com.welrotec.idgo800.internal.util.ByteUtils;

/**
 * Simulation of file system
 */
public class FileSystem
{
	/** Operation OK */
	public static final byte ERR_FS_OK = 0;
	/** Access control error */
	public static final byte ERR_FS_AC = 1;
	/** Agument error */
	public static final byte ERR_FS_ARGUMENT = 2;
	/** I/O error */
	public static final byte ERR_FS_IO = 3;
	/** File not found */
	public static final byte ERR_FS_FILE_NOT_FOUND = 4;
	/** Directory not found */
	public static final byte ERR_FS_DIR_NOT_FOUND = 5;

	// Indexes of ACL components
	public static final byte ACL_ADMIN_INDEX = 0;
	/**
	 * Each ACL is three bytes ordered admin, user, everyone, and each byte is an OR of the RIGHT_
	 * values below.
	 */
	public static final byte ACL_USER_INDEX = 1;
	public static final byte ACL_EVERYONE_INDEX = 2;

	// File rights
	public static final byte RIGHT_EXECUTE = 1;
	public static final byte RIGHT_WRITE = 2; // Create or delete entries, write file
	public static final byte RIGHT_READ = 4; // Read file
	/**
	 * Last directory records
	 */
	public static String[] _lastDirList;
	/**
	 * List of files
	 */
	public static String[] _lastFileList;
	/**
	 * The file and directory lists are static and are reloaded from storage at the start of every
	 * public operation, so they always mirror storage at call time.
	 */
	private static String[] fileNames;
	private static String[] dirNames;
	private static byte[] defaultAcl;
	private static char[] invalidChars;
	private static char pathSeparator;
	/**
	 * Set as a side effect by checkFilePath, CreateDir and BuildFiles. Callers read it right after
	 * those calls, so the order of the calls matters.
	 */
	private static String parentDir;
	private static int lastSeparatorPos;
	private static int lastSeparatorIndex;
	private static byte lastError;
	private static byte[] readBuffer;
	private static byte[] fileInfo;

	/**
	 * Initializes file system
	 */
	public FileSystem()
	{
		// The root ACL is used when an entry has no parent directory. Admin 6 and user 6 give
		// write and read; everyone 4 gives read only. So creating or deleting at the root needs a
		// user or admin login.
		defaultAcl = new byte[]
		{ 6, 6, 4 };
		readBuffer = new byte[0];
		fileInfo = new byte[7];
		// Set invalid characters in Windows file name
		pathSeparator = (char) 0xFF;
		invalidChars = new char[39];
		// Control characters 0 to 31 are rejected, plus the reserved characters below. Slashes are
		// not listed because normalizePath has already replaced them.
		for (int i = 0; i < 32; i++)
		{
			invalidChars[i] = (char) i;
		}
		invalidChars[32] = ':';
		invalidChars[33] = '*';
		invalidChars[34] = '?';
		invalidChars[35] = '"';
		invalidChars[36] = '<';
		invalidChars[37] = '>';
		invalidChars[38] = '|';
	}

	// --------------------------------- Private methods --------------------------------

	/**
	 * Checks current access rights against file ACL
	 * @param right required rights
	 * @param acl ACL of the file
	 * @return error code
	 */
	private static byte checkAccess(byte right, byte[] acl)
	{
		byte roleLogged = CardModuleSoftPKI._roleLogged;
		// The everyone entry applies to every role, since roleLogged & 0 is always 0. A role bit
		// grants access only if that role's byte holds all requested bits. For example, role 1
		// with user byte 6 and right 2 is allowed.
		if ((((roleLogged & 0) == 0) && ((acl[ACL_EVERYONE_INDEX] & right) == right))
				|| (((roleLogged & 1) == 1) && ((acl[ACL_USER_INDEX] & right) == right))
				|| (((roleLogged & 2) == 2) && ((acl[ACL_ADMIN_INDEX] & right) == right)))
		{
			return ERR_FS_OK;
		}
		return ERR_FS_AC;
	}

	/**
	 * Checks whether name contains invalid characters
	 * @param name
	 * @return error code
	 */
	private static byte hasInvalidChars(String name)
	{
		for (int i = 0; i < invalidChars.length; i++)
		{
			if (name.indexOf(invalidChars[i]) >= 0)
			{
				return ERR_FS_ARGUMENT;
			}
		}
		return ERR_FS_OK;
	}

	/**
	 * Converts "/" and "\" into our custom path separator character
	 * @param path path
	 * @return normalized path
	 */
	private static String normalizePath(String path)
	{
		if (path != null)
		{
			return path.replace('/', pathSeparator).replace('\\', pathSeparator);
		}

		// A null path means the root and is passed through unchanged.
		return path;
	}

	/**
	 * Loads files list from storage
	 */
	private static void loadLists()
	{
		// Both lists are reset first, so they stay empty if the storage listing throws.
		dirNames = new String[0];
		fileNames = new String[0];

		try
		{
			String[] items = PublicSecureStorage.GetDataList();
			int dirCount = 0;
			int fileCount = 0;
			int i;

			// The first pass only counts entries so the arrays can be sized exactly. The second
			// pass strips the 5-character "_fsd_" or "_fsf_" prefix.
			for (i = 0; i < items.length; i++)
			{
				if (items[i].startsWith("_fsd_"))
				{
					dirCount++;
				}
				else if (items[i].startsWith("_fsf_"))
				{
					fileCount++;
				}
			}

			dirNames = new String[dirCount];
			fileNames = new String[fileCount];
			dirCount = 0;
			fileCount = 0;
			for (i = 0; i < items.length; i++)
			{
				if (items[i].startsWith("_fsd_"))
				{
					dirNames[dirCount] = items[i].substring(5);
					dirCount++;
				}
				else if (items[i].startsWith("_fsf_"))
				{
					fileNames[fileCount] = items[i].substring(5);
					fileCount++;
				}
			}
		}
		catch (Exception ex)
		{
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_FS", ex.toString());
		}
	}

	/**
	 * Checks whether array contains given name
	 * @param names list of names
	 * @param name name to check
	 * @return true if contained
	 */
	private static boolean containsName(String[] names, String name)
	{
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets file content
	 * @param fileName
	 * @return file content
	 */
	private static byte[] readData(String fileName)
	{
		// If reading fails, this returns three zero ACL bytes. Those grant no right to anyone, so
		// a later checkAccess on them denies the operation.
		byte[] fsFile =
		{ 0, 0, 0 };
		try
		{
			fsFile = PublicSecureStorage.GetData(fileName);
		}
		catch (Exception e)
		{
			fsFile[0] = 0;
			fsFile[1] = 0;
			fsFile[2] = 0;
		}

		return fsFile;
	}

	/**
	 * Checks path of directory
	 * @param path directory path
	 * @param createOperation true for a create operation, false otherwise
	 * @return error code
	 */
	private static byte checkDirPath(String path, boolean createOperation)
	{
		// A null path is the root, which always exists.
		if (path == null)
		{
			return ERR_FS_OK;
		}

		if (!createOperation && !containsName(dirNames, path))
		{
			return ERR_FS_DIR_NOT_FOUND;
		}

		// A new name may not match an existing directory or file; a clash returns ERR_FS_IO.
		if (createOperation && (containsName(dirNames, path) || containsName(fileNames, path)))
		{
			return ERR_FS_IO;
		}

		return ERR_FS_OK;
	}

	/**
	 * Checks path of file
	 * @param path file path
	 * @param createOperation true for a create operation, false otherwise
	 * @return error code
	 */
	private static byte checkFilePath(String path, boolean createOperation)
	{
		if (path == null)
		{
			return ERR_FS_OK;
		}

		// Check parent directory
		lastSeparatorIndex = -1;
		int lastSeparator = path.lastIndexOf(pathSeparator);
		lastSeparatorIndex = lastSeparator;

		if (lastSeparator == -1)
		{
			parentDir = null;
		}
		else
		{
			// For example, "a" + separator + "f" gives parent "a". A name without a separator has
			// a null parent, meaning the root.
			parentDir = path.substring(0, lastSeparator);
		}

		if ((lastError = checkDirPath(parentDir, false)) != ERR_FS_OK)
		{
			return lastError;
		}

		if (!createOperation && !containsName(fileNames, path))
		{
			return ERR_FS_FILE_NOT_FOUND;
		}

		if (createOperation && (containsName(fileNames, path) || containsName(dirNames, path)))
		{
			return ERR_FS_IO;
		}

		return ERR_FS_OK;
	}

	// --------------------------------- Public methods --------------------------------

	/**
	 * Creates a new directory with the specified name
	 * @param pathname pathname of directory to be created
	 * @param acl access control list
	 * @return error code
	 */
	public byte CreateDir(String pathname, byte[] acl)
	{
		pathname = normalizePath(pathname);
		loadLists();
		if ((lastError = hasInvalidChars(pathname)) != ERR_FS_OK)
		{
			return lastError;
		}

		lastSeparatorIndex = -1;
		int lastSeparator = pathname.lastIndexOf(pathSeparator);
		lastSeparatorIndex = lastSeparator;

		if (lastSeparator == -1)
		{
			parentDir = null;
		}
		else
		{
			parentDir = pathname.substring(0, lastSeparator);
		}

		// A missing parent returns ERR_FS_ARGUMENT here rather than ERR_FS_DIR_NOT_FOUND.
		if (parentDir != null && !containsName(dirNames, parentDir))
		{
			return ERR_FS_ARGUMENT;
		}

		if ((lastError = checkDirPath(pathname, true)) != ERR_FS_OK)
		{
			return lastError;
		}

		if (parentDir == null)
		{
			if ((lastError = checkAccess(RIGHT_WRITE, defaultAcl)) != ERR_FS_OK)
			{
				return lastError;
			}
		}
		else
		{
			if ((lastError = checkAccess(RIGHT_WRITE, readData("_fsd_" + parentDir))) != ERR_FS_OK)
			{
				return lastError;
			}
		}

		try
		{
			PublicSecureStorage.SetData("_fsd_" + pathname, acl);
		}
		catch (Exception ex)
		{
			return ERR_FS_IO;
		}

		return ERR_FS_OK;
	}

	/**
	 * Deletes the specified directory
	 * @param pathname pathname of directory to delete
	 * @return error code
	 */
	public byte DeleteDir(String pathname)
	{
		pathname = normalizePath(pathname);
		loadLists();
		if ((lastError = checkDirPath(pathname, false)) != ERR_FS_OK)
		{
			return lastError;
		}

		if (pathname != null)
		{
			for (int i = 0; i < fileNames.length; i++)
			{
				lastSeparatorPos = fileNames[i].lastIndexOf(pathSeparator);
				// The directory is refused if any file lies directly in it. For dir "a", a file
				// "a" + separator + "x" has its last separator at 1, which equals the length of
				// "a".
				if (lastSeparatorPos > 0 && pathname.length() == lastSeparatorPos && fileNames[i].startsWith(pathname))
				{
					lastError = ERR_FS_IO;
					return lastError;
				}
			}
		}

		// Deleting a directory needs write right in the directory's own ACL.
		if ((lastError = checkAccess(RIGHT_WRITE, readData("_fsd_" + pathname))) != ERR_FS_OK)
		{
			return lastError;
		}

		try
		{
			PublicSecureStorage.DeleteData("_fsd_" + pathname);
		}
		catch (Exception ex)
		{
			return ERR_FS_IO;
		}

		return ERR_FS_OK;
	}

	/**
	 * Builds list of all sub-directories
	 * @return error code
	 */
	public byte BuildDirs()
	{
		loadLists();
		_lastDirList = new String[dirNames.length];

		for (int i = 0; i < dirNames.length; i++)
		{
			_lastDirList[i] = dirNames[i].replace(pathSeparator, '/');
		}
		return ERR_FS_OK;
	}

	/**
	 * Gets result of last directory list build
	 * @return directory list
	 */
	public String[] GetDirs()
	{
		return _lastDirList;
	}

	/**
	 * Creates a new file with the specified name
	 * @param pathname pathname of file to be created
	 * @param acl access control list
	 * @param length length of file to allocate
	 * @return error code
	 */
	public byte CreateFile(String pathname, byte[] acl, int length)
	{
		pathname = normalizePath(pathname);
		loadLists();
		if ((lastError = hasInvalidChars(pathname)) != ERR_FS_OK)
		{
			return lastError;
		}

		if ((lastError = checkFilePath(pathname, true)) != ERR_FS_OK)
		{
			return lastError;
		}

		if (parentDir == null)
		{
			if ((lastError = checkAccess(RIGHT_WRITE, defaultAcl)) != ERR_FS_OK)
			{
				return lastError;
			}
		}
		else
		{
			if ((lastError = checkAccess(RIGHT_WRITE, readData("_fsd_" + parentDir))) != ERR_FS_OK)
			{
				return lastError;
			}
		}

		try
		{
			// The stored file is the ACL bytes followed by length zero bytes. ReadFile and
			// WriteFile treat the first 3 bytes as the ACL.
			byte[] data = new byte[acl.length + length];
			ByteUtils.copy(acl, 0, data, 0, acl.length);
			PublicSecureStorage.SetData("_fsf_" + pathname, data);
		}
		catch (Exception ex)
		{
			return ERR_FS_IO;
		}

		return ERR_FS_OK;
	}

	/**
	 * Creates a new file with the specified name
	 * @param pathname pathname of file to be created
	 * @param acl access control list
	 * @param data file content
	 * @return error code
	 */
	public byte CreateFileEx(String pathname, byte[] acl, byte[] data)
	{
		pathname = normalizePath(pathname);
		loadLists();
		if ((lastError = hasInvalidChars(pathname)) != ERR_FS_OK)
		{
			return lastError;
		}

		if ((lastError = checkFilePath(pathname, true)) != ERR_FS_OK)
		{
			return lastError;
		}
		if (parentDir == null)
		{
			if ((lastError = checkAccess(RIGHT_WRITE, defaultAcl)) != ERR_FS_OK)
			{
				return lastError;
			}
		}
		else
		{
			if ((lastError = checkAccess(RIGHT_WRITE, readData("_fsd_" + parentDir))) != ERR_FS_OK)
			{
				return lastError;
			}
		}

		try
		{
			byte[] fsData = new byte[acl.length + data.length];
			ByteUtils.copy(acl, 0, fsData, 0, acl.length);
			ByteUtils.copy(data, 0, fsData, acl.length, data.length);
			PublicSecureStorage.SetData("_fsf_" + pathname, fsData);
		}
		catch (Exception ex)
		{
			return ERR_FS_IO;
		}

		return ERR_FS_OK;
	}

	/**
	 * Deletes the specified file
	 * @param pathname pathname of file to delete
	 * @return error code
	 */
	public byte DeleteFile(String pathname)
	{
		pathname = normalizePath(pathname);
		loadLists();
		if ((lastError = checkFilePath(pathname, false)) != ERR_FS_OK)
		{
			return lastError;
		}

		if (parentDir == null)
		{
			if ((lastError = checkAccess(RIGHT_WRITE, defaultAcl)) != ERR_FS_OK)
			{
				return lastError;
			}
		}
		else
		{
			if ((lastError = checkAccess(RIGHT_WRITE, readData("_fsd_" + parentDir))) != ERR_FS_OK)
			{
				return lastError;
			}
		}

		// Deleting a file needs write right on both the parent directory and the file itself.
		if ((lastError = checkAccess(RIGHT_WRITE, readData("_fsf_" + pathname))) != ERR_FS_OK)
		{
			return lastError;
		}

		try
		{
			PublicSecureStorage.DeleteData("_fsf_" + pathname);
		}
		catch (Exception e)
		{
			return ERR_FS_IO;
		}

		return ERR_FS_OK;
	}

	/**
	 * Reads the whole file content (the offset is not used)
	 * @param pathname pathname of file
	 * @param offset offset to read from
	 * @return error code
	 */
	public byte ReadFile(String pathname, int offset)
	{
		// The offset is ignored. The whole content goes to readBuffer, which GetReadFile returns.
		pathname = normalizePath(pathname);
		loadLists();
		if ((lastError = checkFilePath(pathname, false)) != ERR_FS_OK)
		{
			return lastError;
		}

		byte[] fsFile = readData("_fsf_" + pathname);

		if ((lastError = checkAccess(RIGHT_READ, fsFile)) != ERR_FS_OK)
		{
			return lastError;
		}

		try
		{
			ByteUtils.copy(fsFile, 0, new byte[3], 0, 3);
			// The 3 ACL bytes are stripped from the result. For example, a 10-byte stored entry
			// yields 7 content bytes.
			readBuffer = new byte[fsFile.length - 3];
			ByteUtils.copy(fsFile, 3, readBuffer, 0, fsFile.length - 3);
		}
		catch (Exception e)
		{
			return ERR_FS_IO;
		}

		return ERR_FS_OK;
	}

	/**
	 * Gets buffer with last read data
	 * @return data
	 */
	public byte[] GetReadFile()
	{
		return readBuffer;
	}

	/**
	 * Replaces the file content with the given data, keeping its ACL
	 * @param pathname pathname of file
	 * @param data data to write
	 * @param checkAccess determines whether access rights should be checked
	 * @return error code
	 */
	public byte WriteFile(String pathname, byte[] data, boolean checkAccess)
	{
		pathname = normalizePath(pathname);
		loadLists();
		if ((lastError = checkFilePath(pathname, false)) != ERR_FS_OK)
		{
			return lastError;
		}

		if (checkAccess)
		{
			// The class name is needed because the boolean parameter hides the static method.
			if ((lastError = FileSystem.checkAccess(RIGHT_WRITE, readData("_fsf_" + pathname))) != ERR_FS_OK)
			{
				return lastError;
			}
		}

		try
		{
			byte[] fsFile = readData("_fsf_" + pathname);
			byte[] newData = new byte[data.length + 3];
			// The existing 3 ACL bytes are kept and all old content is replaced by data.
			ByteUtils.copy(fsFile, 0, newData, 0, 3);
			ByteUtils.copy(data, 0, newData, 3, data.length);
			PublicSecureStorage.SetData("_fsf_" + pathname, newData);
		}
		catch (Exception ex)
		{
			return ERR_FS_IO;
		}

		return ERR_FS_OK;
	}

	/**
	 * Builds list of all files in the specified directory
	 * @param parentDir parent directory
	 * @return error code
	 */
	public byte BuildFiles(String parentDir)
	{
		parentDir = normalizePath(parentDir);
		loadLists();

		// An empty name is treated like null, meaning the root.
		if (parentDir == null || parentDir.length() == 0)
		{
			FileSystem.parentDir = null;
		}
		else
		{
			FileSystem.parentDir = parentDir;
		}

		if ((lastError = checkDirPath(FileSystem.parentDir, false)) != ERR_FS_OK)
		{
			return lastError;
		}

		// This scratch array holds at most 256 matching names.
		String[] fileList = new String[0x100];
		int fileCount = 0;

		for (int i = 0; i < fileNames.length; i++)
		{
			int lastSeparator = lastSeparatorPos = fileNames[i].lastIndexOf(pathSeparator);

			// Root files have no separator. A file in the parent has its last separator exactly at
			// the parent's length, so deeper files do not match. For parent "a", "a" + separator +
			// "b" + separator + "x" has its last separator at 3, not 1.
			if (FileSystem.parentDir == null && lastSeparator == -1
					|| (FileSystem.parentDir != null) && lastSeparator > 0 && (FileSystem.parentDir.length() == lastSeparatorPos) && fileNames[i].startsWith(FileSystem.parentDir))
			{
				fileList[fileCount++] = fileNames[i].substring(lastSeparatorPos + 1);
			}
		}

		_lastFileList = new String[fileCount];
		for (int i = 0; i < fileCount; i++)
		{
			_lastFileList[i] = fileList[i];
		}
		return ERR_FS_OK;
	}

	/**
	 * Gets last built file list
	 * @return file list
	 */
	public String[] GetFiles()
	{
		return _lastFileList;
	}

	/**
	 * Builds informations about file
	 * @param pathname pathname of file
	 * @return error code
	 */
	public byte BuildFileInfo(String pathname)
	{
		pathname = normalizePath(pathname);
		loadLists();
		if ((lastError = checkFilePath(pathname, false)) != ERR_FS_OK)
		{
			return lastError;
		}

		byte[] fsFile = readData("_fsf_" + pathname);

		if ((lastError = checkAccess(RIGHT_READ, fsFile)) != ERR_FS_OK)
		{
			return lastError;
		}

		fileInfo[0] = fsFile[0];
		fileInfo[1] = fsFile[1];
		fileInfo[2] = fsFile[2];
		// The reported size excludes the 3 ACL bytes.
		ByteUtils.putIntAt(fsFile.length - 3, fileInfo);

		return ERR_FS_OK;
	}

	/**
	 * Gets last built file informations
	 * @return 7 bytes array: 4 for size + 3 for ACL
	 */
	public byte[] GetFileInfo()
	{
		return fileInfo;
	}

	/**
	 * Gets amount of available memory (e.g. simulator has 64 Ko)
	 * @return amount of available memory in bytes
	 */
	public int GetFreeMemory()
	{
		// This is a fixed value, independent of what is stored.
		return 65536;
	}
}
