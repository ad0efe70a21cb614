/*
 * Streams a multipart/form-data body in two calls. paramToUpload writes one text part per
 * parameter. imageContentToUpload then writes one part per file and the closing boundary. The file
 * call must therefore come last, even when the map holds no files.
 */
package com.Dallavan.Utils;

import com.Dallavan.common.ScheMapListParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes a multipart/form-data body with the boundary that ScheAsyncHttpConnection names in its
 * Content-Type header.
 */
public class SchePostImageUtility {
	/**
	 * The body is only well formed if this string appears in no parameter value or file content.
	 */
	public static final String BOUNDARY = "c9152e99a2d6487fb0bfd02adec3aa16";
	private static final String CRLF = "\r\n";

	/**
	 * 每个参数一个part
	 */
	public static void paramToUpload(OutputStream out, ScheMapListParams params) throws IOException {
		for (int i = 0; i < params.size(); i++) {
			// Names and values are written as they are, with no escaping of quotes or line breaks.
			write(out, "--" + BOUNDARY + CRLF
					+ "Content-Disposition: form-data; name=\"" + params.getKey(i) + "\"" + CRLF
					+ CRLF + params.getValue(i) + CRLF);
		}
	}

	/**
	 * 每个文件一个part，最后写结束分隔符
	 */
	public static void imageContentToUpload(OutputStream out, Map<String, File> files) throws IOException {
		for (Map.Entry<String, File> e : files.entrySet()) {
			File file = e.getValue();
			write(out, "--" + BOUNDARY + CRLF
					+ "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
					+ file.getName() + "\"" + CRLF
					+ "Content-Type: application/octet-stream" + CRLF + CRLF);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end of the file, which ends the copy.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				// The finally block closes the file even when a read or write throws.
				in.close();
			}
			// The CRLF ends the file data before the next boundary line.
			write(out, CRLF);
		}
		write(out, "--" + BOUNDARY + "--" + CRLF);
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}
}
