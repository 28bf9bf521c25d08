/*
 * Describes one transferred file, built either from an incoming SDP body or from a local path. The
 * SDP constructor slices name, type and size out of the a=file-selector text by the positions of
 * their tags. It then reads the md5 hash, disposition, chunk size and zipped flag from their own
 * attributes. The path constructor takes name, size and modified date from the file, guesses the
 * MIME type from its extension and hashes the contents. Getters expose the values; disposition and
 * chunkSize are filled only from SDP.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public final class FileMetadata {
	private String fileName;
	private String mimeType;
	private String fileSize;
	private String hashKey;
	private FileDates fileDates;
	private boolean zipped;
	private String filePath;

	private String disposition;
	private int chunkSize;

	public FileMetadata(ByteArray sdp) {
		ByteArray fileSelector = new ByteArray();
		ByteArray intermediate = new ByteArray();
		sdp.getStrValueUptoSlashR("a=file-selector:", fileSelector, 150);
		String selector = fileSelector.toString();

		// the name value starts one character after the "name:" tag
		fileName = baseName(selector.substring(selector.indexOf("name:") + 6,
				selector.indexOf("type:") - 2));

		// The selector must hold name:, type:, size: and hash: in that order, or these substring
		// calls throw. Each value ends just before the next tag, so name:"a.txt" type:text/plain
		// size: yields a.txt and text/plain.
		mimeType = selector.substring(selector.indexOf("type:") + "type:"
				.length(), selector.indexOf("size:") - 1);

		fileSize = selector.substring(selector.indexOf("size:") + "size:"
				.length(), selector.indexOf("hash:") - 1);

		// The hash is searched only within the selector text, after its hash:md5: tag.
		fileSelector.getStrValueUptoSlashR("hash:md5:", intermediate, 150);

		hashKey = intermediate.toString();
		intermediate.reset();

		sdp.getStrValueUptoSlashR("a=file-disposition:", intermediate, 150);
		disposition = intermediate.toString();
		intermediate.reset();
		sdp.getStrValueUptoSlashR("a=chunk-size:", intermediate, 150);
		// All non-digits are stripped, so "512 bytes" becomes 512; a value with no digits makes
		// parseInt throw NumberFormatException.
		chunkSize = Integer.parseInt(intermediate.toString().replaceAll("\\D",
				""));
		intermediate.reset();
		sdp.getStrValueUptoSlashR("a=zipped:", intermediate, 150);
		// Only the exact text "true" sets the flag; any other value leaves it false.
		zipped = intermediate.toString().equals("true");
		fileDates = new FileDates(this);
	}

	public FileMetadata(String path) {
		File file = new File(path);
		// When the path does not exist nothing is set, so every field keeps its default null,
		// false or zero.
		if (file.exists()) {
			this.filePath = path;
			this.fileName = file.getName();
			this.mimeType = guessMimeType(file);
			this.fileSize = String.valueOf(file.length());
			FileDates dates = new FileDates(this);
			// File only reports the modification time, so creation and last-read stay null.
			dates.creation = null;
			dates.lastRead = null;
			dates.modified = new Date(file.lastModified());
			this.fileDates = dates;
			this.hashKey = computeMd5(path);
		}

	}

	/**
	 * Backslashes become slashes first so Windows-style paths also lose their directories:
	 * "..\docs\a.txt" gives "a.txt". A bare "." or ".." gives an empty name.
	 */
	private static String baseName(String name) {
		String base = new File(name.replace('\\', '/')).getName();
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}

	/**
	 * Returns null when the extension has no known MIME type or the URL cannot be formed.
	 */
	private static String guessMimeType(File file) {
		String type = null;
		try {
			String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL()
					.toString());
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return type;
	}

	/**
	 * Feeds the file in 1024-byte blocks to an MD5 digest. If the algorithm, the open or a read
	 * fails, nothing is appended and an empty string is returned.
	 */
	private static String computeMd5(String filePath) {
		StringBuffer hexString = new StringBuffer("");

		try {
			MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			FileInputStream ifs = new FileInputStream(filePath);

			byte data[] = new byte[1024];

			int nRead = 0;

			while ((nRead = ifs.read(data)) != -1) {
				md5Digest.update(data, 0, nRead);
			}
			ifs.close();

			byte md5Bytes[] = md5Digest.digest();
			for (int i = 0; i < md5Bytes.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
				// byte 0x0a becomes "10a" and then "0a", keeping every byte at two digits.
				hexString.append(Integer.toString((md5Bytes[i] & 0xff) + 0x100,
						16).substring(1));
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return hexString.toString();
	}

	public final String getFilePath() {
		return this.filePath;
	}

	public final String getFileName() {
		return this.fileName;
	}

	public final String getMimeType() {
		return this.mimeType;
	}

	public final String getFileSize() {
		return this.fileSize;
	}

	public final String getHashKey() {
		return this.hashKey;
	}

	public final FileDates getFileDates() {
		return this.fileDates;
	}

	public final boolean isZipped() {
		return this.zipped;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		// Reads fileDates fields directly, so it needs fileDates to be set, which the path
		// constructor skips for a missing file.
		builder.append("File Name : ").append(this.fileName)
				.append("\nFile Type : ").append(this.mimeType).append(
						"\nFile Size : ").append(this.fileSize).append(
						"\nFile hashKey : ").append(this.hashKey).append(
						"\nFile Disposition : ").append(this.disposition)
				.append("\nFile Chunk Size : ").append(this.chunkSize).append(
						"\nFile is zipped : ").append(this.zipped).append(
						"\nFile date Creation : ").append(
						this.fileDates.creation).append(
						"\nFile date Modified : ").append(
						this.fileDates.modified).append(
						"\nFile date last Read : ").append(
						this.fileDates.lastRead).append("\n");
		return builder.toString();
	}

}
