/*
 * Base for one block of content, such as a paragraph, photo, video or PDF document, filled from
 * JSON by Jackson with the type label stored as a number. The static cleanupOrphans deletes blocks
 * whose content row is gone. It then deletes files in the public directory that no PDF block in
 * the app's main or local session names. The instance methods find a PDF's file, preferring the
 * app's internal files directory and falling back to the public directory. They also copy that
 * file out, build a copy bound to a local content id, and judge whether a block holds enough data
 * to count as downloaded.
 */
package ca.zalvorio.hattrick.data.abstracts;

import android.Manifest;
import android.content.Context;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.gen.ContentBlock;
import ca.zalvorio.hattrick.data.gen.ContentBlockDao;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.DaoSession;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ContentBlockAbstract {
	public static final String FILE_FORMAT = "localcontentblock_%d_%s";
	/**
	 * The regex matches names built from FILE_FORMAT: an id of 12 and the suffix a.pdf give
	 * localcontentblock_12_a.pdf. Because of \d*, the number part may also be empty.
	 */
	public static final String FILE_FORMAT_REGEX = "localcontentblock_\\d*_.+";
	/**
	 * Each kind pairs the number stored in the database with the label used in JSON. Both lookups
	 * scan all the values and return null when nothing matches.
	 */
	public static enum Type {
		TEXT(1, "Paragraph"), PHOTO(2, "Photo"), VIDEO(3, "Video"), PDF(4, "Document");

		private Type(int i, String s) {
			typeNum = i;
			typeString = s;
		}
		public final int typeNum;
		public final String typeString;

		public static Type getType(int typeNum) {
			for(Type type: Type.values()) {
				if(typeNum == type.typeNum) {
					return type;
				}
			}
			return null;
		}

		public static Type getType(String typeString) {
			for(Type type: Type.values()) {
				// The label is the receiver of equals, so a null label throws
				// NullPointerException.
				if(typeString.equals(type.typeString)) {
					return type;
				}
			}
			return null;
		}
	}
	@JsonProperty("id")
	public abstract void setId(Long id);
	@JsonProperty("download_url")
	public abstract void setDownload(String download);
	@JsonProperty("content")
	public abstract void setContents(String content);
	@JsonProperty("poster_url")
	public abstract void setPoster(String poster);
	@JsonProperty("stream_url")
	public abstract void setStream(String stream);
	@JsonProperty("title")
	public abstract void setTitle(String title);
	/**
	 * A label of no known kind stores 0, which no kind has, so the block is skipped when shown.
	 */
	@JsonProperty("type")
	public void setType(String typeString) {
		final Type typeEnum = Type.getType(typeString);
		setType(typeEnum == null ? 0 : typeEnum.typeNum);
	}
	/**
	 * This setter holds the stored number; the String overload above converts JSON labels into it.
	 */
	public abstract void setType(Integer type);
	@JsonProperty("sm_url")
	public abstract void setSmallUrl(String smallUrl);
	@JsonProperty("md_url")
	public abstract void setMediumUrl(String mediumUrl);
	@JsonProperty("lg_url")
	public abstract void setLargeUrl(String largeUrl);
	@JsonProperty("uuid")
	public abstract void setUuid(String uuid);

	@JsonProperty("original_height")
	public abstract void setOriginalHeight(Integer value);
	@JsonProperty("original_width")
	public abstract void setOriginalWidth(Integer value);

	public abstract Long getId();
	public abstract String getDownload();
	public abstract String getContents();
	public abstract String getPoster();
	public abstract String getStream();
	public abstract String getTitle();
	public abstract Integer getType();
	public abstract String getSmallUrl();
	public abstract String getMediumUrl();
	public abstract String getLargeUrl();
	public abstract String getUuid();
	public abstract Integer getOriginalHeight();
	public abstract Integer getOriginalWidth();
	public abstract Integer getOrder();

	/**
	 * The PDF scan reads the app's two global sessions, not the session passed in. When that
	 * session is App.mDaoSession, the blocks deleted just before the scan no longer count as used,
	 * so their files are removed too.
	 */
	public static void cleanupOrphans(DaoSession session) {
		//Clear ContentBlocks that don't have a corresponding valid piece of content
		final ContentBlockDao contentBlockDao = session.getContentBlockDao();
		Util.deleteOrphans(
				ContentDao.Properties.Id.columnName,
				ContentDao.TABLENAME,
				ContentBlockDao.Properties.ContentId.columnName,
				contentBlockDao);
		cleanupPDFOrphans();
	}

	private static void cleanupPDFOrphans() {
		// When Util reports external storage inaccessible, the scan is skipped and no file is
		// deleted.
		if (!Util.isExternalStorageAccessible()) {
			return;
		}
		final ContentBlockDao contentBlockDao = App.mDaoSession.getContentBlockDao();
		final ContentBlockDao localContentBlockDao = App.mLocalDaoSession.getContentBlockDao();

		// Names are gathered from both sessions, so a PDF used by either one is kept. They come
		// from convertURLToFilename, the same mapping getPDFFile uses.
		Set<String> usedPdfFiles = new HashSet<>();
		for (ContentBlock block: contentBlockDao.loadAll()) {
			if (block.getType().equals(Type.PDF.typeNum)) {
				usedPdfFiles.add(Util.convertURLToFilename(block.getDownload()));
			}
		}
		for (ContentBlock block: localContentBlockDao.loadAll()) {
			if (block.getType().equals(Type.PDF.typeNum)) {
				usedPdfFiles.add(Util.convertURLToFilename(block.getDownload()));
			}
		}

		//Delete the files in the public directory that no PDF block references
		File publicFileDir = Util.getPublicFileDirectory();
		File[] unreferencedPdfFiles = publicFileDir.listFiles();
		// listFiles returns null when the directory is missing or unreadable, and then nothing is
		// deleted. Otherwise every file in the directory is tested, not only PDFs.
		if (unreferencedPdfFiles != null) {
			for (File pdfFile: unreferencedPdfFiles) {
				if (!usedPdfFiles.contains(pdfFile.getName())) {
					pdfFile.delete();
				}
			}
		}
	}

	/**
	 * Copies id, type, title, contents, uuid, order and original size, and binds the copy to
	 * localContentId. Download, poster, stream and image URLs are not set on the copy.
	 */
	public ContentBlock localCopy(long localContentId) {
		ContentBlock localBlock = new ContentBlock();
		localBlock.setId(getId());
		localBlock.setContentId(localContentId);
		localBlock.setType(getType());
		localBlock.setTitle(getTitle());
		localBlock.setContents(getContents());
		localBlock.setUuid(getUuid());
		localBlock.setOrder(getOrder());

		localBlock.setOriginalHeight(getOriginalHeight());
		localBlock.setOriginalWidth(getOriginalWidth());
		return localBlock;
	}

	/**
	 * Returns null unless this is a PDF block and storage is accessible. Otherwise it returns the
	 * internal path, switched to the public-directory path only when the internal file is missing
	 * and write permission is held. The returned file may not exist, and a null type throws
	 * NullPointerException when it is unboxed.
	 */
	public File getPDFFile() {
		File localFile = null;
		//Must be pdf type and external storage must be accessible
		if(Type.PDF.typeNum == getType() && Util.isExternalStorageAccessible()) {
			Context context = App.sAppContext;
			localFile = new File(context.getFilesDir(), Util.convertURLToFilename(getDownload()));
			//Fall back to the public directory if the internal file is missing
			if (!localFile.exists() && Util.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				File pdfFile = Util.getPublicFileDirectory();
				localFile = new File(pdfFile, Util.convertURLToFilename(getDownload()));
			}
		}
		return localFile;
	}

	public void copyPDFToExternal() {
		// Short-circuit order makes exists() run only after the two conditions under which
		// getPDFFile returns a non-null file.
		if(Type.PDF.typeNum == getType() && Util.isExternalStorageAccessible() && getPDFFile().exists()) {
			if(Util.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				try {
					File pdfFileDir = Util.getPublicFileDirectory();
					File pdfFile = new File(pdfFileDir, Util.convertURLToFilename(getDownload()));
					//Already the external copy; opening it for writing would truncate it
					if (pdfFile.equals(getPDFFile())) {
						return;
					}
					// An IOException ends the copy silently.
					Util.copyFile(getPDFFile(), pdfFile);
				} catch (IOException ioe) {
					//ignore
				}
			}
		}
	}

	/**
	 * Gives the public-directory path whether or not the file exists. Returns null for a block
	 * that is not a PDF, when storage is inaccessible, or when write permission is missing.
	 */
	public File getExternalPDFFile() {
		File filePath = null;
		if(Type.PDF.typeNum == getType() && Util.isExternalStorageAccessible() &&
				Util.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			File pdfFile = Util.getPublicFileDirectory();
			filePath = new File(pdfFile, Util.convertURLToFilename(getDownload()));
		}
		return filePath;
	}

	/**
	 * Passing any one test is enough. Any block with contents passes whatever its type, and a
	 * photo with only a medium URL passes. A video with a download URL, no poster and no other
	 * fields fails.
	 */
	public boolean isDownloadComplete() {
		final boolean webViewCompletion = getDownload() != null && getPoster() != null
				&& getType().equals(Type.VIDEO.typeNum);
		final boolean pdfCompletion = getDownload() != null && getType().equals(Type.PDF.typeNum);
		final boolean textCompletion =  getContents() != null;
		final boolean imageCompletion = getSmallUrl() != null || getMediumUrl() != null
				|| getLargeUrl() != null;
		return webViewCompletion || pdfCompletion || textCompletion || imageCompletion;
	}
}
