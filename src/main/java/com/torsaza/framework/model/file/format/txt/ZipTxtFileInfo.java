package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.RandomAccessDiskFile;
import com.torsaza.framework.os.android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ZIP 压缩包中的文本（ZIP）或图片（CBZ），与 RarTxtFileInfo 相同：内嵌文件解压到缓存后打开
 */
public class ZipTxtFileInfo extends CompositeFileInfo {
	protected boolean isTxtMode = true;
	protected ZipFile zip;

	public ZipTxtFileInfo(boolean isTxtMode) {
		this.isTxtMode = isTxtMode;
	}

	@Override
	public boolean open(String composeFilePath) {
		close();
		try {
			zip = new ZipFile(composeFilePath);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				if (isTxtMode) {
					this.addInnerTextFile(null, entry.getName(), (short) 1, entry);
				} else {
					this.addInnerPicFile(null, entry.getName(), (short) 1, entry);
				}
			}
			this.composeFilePath = composeFilePath;
			List<InnerFileInfo> list = this.getInnerFiles();
			if (list != null) {
				// 与 RAR 相同，序号按排序后的顺序
				Collections.sort(list);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			close();
			return false;
		}
	}

	@Override
	public boolean close() {
		try {
			if (zip != null)
				zip.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		zip = null;
		return super.close();
	}

	@Override
	public IKJFile openInnerFile(int index) {
		List<InnerFileInfo> list = this.getInnerFiles();
		if (!this.isOpen() || zip == null || list == null || index < 0 || index >= list.size()) {
			return null;
		}
		String filePath = list.get(index).innerFilePath;
		IKJFile file = this.unzip((ZipEntry) list.get(index).tag, filePath);
		if (file != null) {
			this.curOpenFileIndex = index;
			this.curOpenFileFullPath = KJFileUrl.makePath(composeFilePath, filePath);
		}
		return file;
	}

	protected IKJFile unzip(ZipEntry entry, String filePath) {
		IRandomAccessFile raf = new RandomAccessDiskFile();
		IKJFile created = null;
		try {
			String fileFullPath = KJFileUrl.makePath(new File(this.composeFilePath).getAbsolutePath(), filePath);
			// 与 RAR 相同的缓存名，每个内嵌文件只解压一次
			File f = FileSystem.getCacheFile(new String(Base64.encode(fileFullPath.getBytes())).replace('/', '_'));
			if (!f.exists()) {
				InputStream in = zip.getInputStream(entry);
				FileOutputStream out = null;
				boolean done = false;
				try {
					out = new FileOutputStream(f);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					out.close();
					done = true;
				} finally {
					try {
						if (out != null)
							out.close();
					} finally {
						if (!done)
							f.delete();
						in.close();
					}
				}
			}
			String extName = FileInfo.getFileExeName(filePath);
			created = isTxtMode ? KJFileFactory.createKJTextFile(extName, raf)
					: KJFileFactory.createKJPicFile(extName, raf);
			if (created != null && created.open(f.getAbsolutePath())) {
				return created;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (created != null) {
			created.close();
		}
		raf.close();
		return null;
	}

	@Override
	protected InnerFileInfo addInnerTextFile(String parentFilePath, String innerFilePath, short nodeLevel, Object tag) {
		String extName = FileInfo.getFileExeName(innerFilePath);
		// 只列出阅读器能打开的文本
		if (extName != null && (extName.equalsIgnoreCase("TXT") || extName.equalsIgnoreCase("LOG"))) {
			return super.addInnerTextFile(parentFilePath, innerFilePath, nodeLevel, tag);
		}
		return null;
	}
}
