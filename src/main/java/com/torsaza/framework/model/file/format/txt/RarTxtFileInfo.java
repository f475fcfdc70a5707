/*
 * Presents a RAR archive as a composite file whose entries open as text files or, in picture mode,
 * picture files. open reads the archive's headers, registers each usable entry with its FileHeader
 * as the tag, and sorts the entry list. openInnerFile later extracts the chosen entry to a cache
 * file on first use and opens it through KJFileFactory. The archive and header list are shared
 * state set by open and cleared by close, so entries can only be opened after a successful open.
 */
package com.torsaza.framework.model.file.format.txt;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.RandomAccessDiskFile;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.os.android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

public class RarTxtFileInfo extends CompositeFileInfo {
	/**
	 * Chooses both the add method that registers entries and the factory method that builds opened
	 * files; the no-argument constructor picks text mode.
	 */
	protected boolean isTxtMode = true;

	public RarTxtFileInfo() {
		this(true);
	}
	public RarTxtFileInfo(boolean isTxtMode) {
		this.isTxtMode = isTxtMode;
	}

	protected Archive archive;
	protected List<FileHeader> headers;
	@Override
	public boolean open(String composeFilePath) {
		// Releases any previously opened archive and headers before a new one is loaded.
		close();
		boolean ret = false;
		try {
			archive = new Archive(new File(composeFilePath));
			headers = archive.getFileHeaders();
			String filePath;
			for (FileHeader header : headers) {
				if ((filePath = this.getFileName(header)) != null) {
					if (isTxtMode) {
						this.addInnerTextFile(null, filePath, (short) 1, header);
					} else {
						this.addInnerPicFile(null, filePath, (short) 1, header);
					}
				}
			}
			// Set only after every entry is registered; on an exception open returns false with
			// archive nulled.
			this.composeFilePath = composeFilePath;
			List list = this.getInnerFiles();
			if (list != null) {
				Collections.sort(list);
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			this.archive = null;
		}

		return ret;
	}
	@Override
	public boolean close() {
		try {
			if (archive != null)
				archive.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		archive = null;
		headers = null;
		return super.close();
	}
	@Override
	public IKJFile openInnerFile(int index) {
		IKJFile file = null;
		List<InnerFileInfo> list = this.getInnerFiles();
		// Returns null unless the archive is open, headers are loaded and index is below the list
		// size; the current index and path change only when extraction and opening succeed.
		if (this.isOpen() && list != null && index < list.size() && headers != null) {
			String filePath = list.get(index).innerFilePath;
			file = this.unrar((FileHeader) list.get(index).tag);
			if (file != null) {
				this.curOpenFileIndex = index;
				this.curOpenFileFullPath = KJFileUrl.makePath(composeFilePath, filePath);
			}
		}

		return file;
	}

	private String getFileName(FileHeader fileInfo) {
		String filePath = null;
		// Directories and entries without a wide name yield null, which open skips.
		if (!fileInfo.isDirectory() && fileInfo.getFileNameW() != null) {
			filePath = fileInfo.getFileNameW();
			// An empty name falls back to the raw name bytes (read one char a byte), re-encoded by TextEncoding.convert.
			if (filePath.length() < 1)
				filePath = TextEncoding.convert(new String(fileInfo.getFileNameByteArray(), TextEncoding.getCharset(TextEncoding.DefaultEnCharsetName)), TextEncoding.DefaultEnCharsetName, TextEncoding.DefaultAnsiCharsetName);
		}
		return filePath;
	}
	protected IKJFile unrar(FileHeader fileDesc) {
		IKJFile txtFile = null;
		if (fileDesc != null) {
			try {
				final String filePath = getFileName(fileDesc);
				// Using the absolute archive path means the same archive reached by different
				// relative paths maps to one cache file.
				final String fileFullPath = KJFileUrl.makePath(new File(this.composeFilePath).getAbsolutePath(), filePath);
				// The extracted entry is cached under a name derived from its full path inside the archive
				File f = FileSystem.getCacheFile(new String(Base64.encode(fileFullPath.getBytes())).replace('/', '_'));
				// An existing cache file is reused; extraction writes to a .tmp file and renames
				// it, so a partial extraction never sits under the final name.
				if (!f.exists()) {
					File tmp = new File(f.getPath() + ".tmp");
					FileOutputStream outputStream = new FileOutputStream(tmp);
					try {
						this.archive.extractFile(fileDesc, outputStream);
					} finally {
						outputStream.close();
					}
					if (!tmp.renameTo(f)) {
						tmp.delete();
					}
				}

				final String filePathName = f.getAbsolutePath();
				final IRandomAccessFile raf = new RandomAccessDiskFile();
				String extName = FileInfo.getFileExeName(filePath);
				IKJFile createdFile;
				if (isTxtMode) {
					createdFile = KJFileFactory.createKJTextFile(extName, raf);
				} else {
					createdFile = KJFileFactory.createKJPicFile(extName, raf);
				}

				// On failure both the created file and the random-access file are closed and null
				// is returned.
				if (createdFile != null && createdFile.open(filePathName)) {
					txtFile = createdFile;
				} else {
					if (createdFile != null) {
						createdFile.close();
					}
					if (raf != null) {
						raf.close();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}

		return txtFile;
	}
	@Override
	protected InnerFileInfo addInnerTextFile(String parentFilePath, String innerFilePath, short transformStyle, Object tag) {
		String extName = FileInfo.getFileExeName(innerFilePath);
		// Only TXT or UMD extensions, compared case-insensitively, are registered;
		// "docs/readme.Txt" is added while "docs/cover.jpg" returns null and is left out of the
		// list.
		if (extName != null && (extName.equalsIgnoreCase("TXT") || extName.equalsIgnoreCase("UMD"))) {
			return super.addInnerTextFile(parentFilePath, innerFilePath, transformStyle, tag);
		}
		return null;
	}
}
