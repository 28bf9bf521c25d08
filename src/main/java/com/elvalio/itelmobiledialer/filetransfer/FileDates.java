/*
 * Creation, last-read and modified dates of a file, tied to its FileMetadata.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import java.util.Date;

public final class FileDates {
	final FileMetadata metadata;
	public Date creation;
	public Date lastRead;
	public Date modified;

	FileDates(FileMetadata metadata) {
		this.metadata = metadata;
	}
}
