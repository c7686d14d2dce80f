package com.jd.order.purchase.config.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes the local config files as UTF-8 text.
 */
public class FileUtils {

	/**
	 * @throws IOException
	 *             when the file is missing or can't be read
	 */
	public static String getFileContent(String filePath) throws IOException {
		return new String(Files.readAllBytes(new File(filePath).toPath()),
				StandardCharsets.UTF_8);
	}

	public static void writeFileContent(String filePath, String content)
			throws IOException {
		// Files.write creates or truncates the file but not its folders, so those are made first.
		createPathIfNecessary(filePath);
		Files.write(new File(filePath).toPath(),
				content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Creates the missing parent folders of the file; the file itself is not created.
	 */
	public static void createPathIfNecessary(String filePath) {
		File parent = new File(filePath).getParentFile();
		if (parent != null && !parent.exists()) {
			// The result of mkdirs is ignored; a folder that can't be made shows up as the
			// IOException from Files.write.
			parent.mkdirs();
		}
	}
}
