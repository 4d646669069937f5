/*
 * Unpacks a zip archive into a folder, entry by entry, through MyFilesHelper.saveStream. Any entry
 * whose resolved path would fall outside that folder stops the whole unpacking with an
 * IOException.
 */
package com.zenviro.trader.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipHelper {
	/**
	 * Unpacks every entry of zipFile under folderPath, replacing files already there.
	 */
	public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folderPath, entry.getName());
				// The separator appended on both sides keeps a sibling such as /data/ab from
				// passing as a path under /data/a; an entry named ../x resolves above the folder
				// and is refused.
				String basePath = new File(folderPath).getCanonicalPath() + File.separator;
				if (!(target.getCanonicalPath() + File.separator).startsWith(basePath)) {
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// saveStream makes missing parent folders and closes the entry's stream, so a
					// file listed before its directory entry is still written.
					MyFilesHelper.saveStream(zip.getInputStream(entry), target);
				}
			}
		} finally {
			zip.close();
		}
	}
}
