/*
 * Holds one download record as plain public fields, matching a row of download_files, along with
 * the column names used to read and write that row.
 */
package com.jallemex.xuegao.db;

public class DownloadFileInfo {
	/**
	 * These constants are the SQL column names that DBManager uses both in CREATE TABLE and in
	 * cursor lookups.
	 */
	public static final String KEY_FILE_ID = "file_id";
	public static final String KEY_FILE_NAME = "file_name";
	public static final String KEY_FILE_SIZE = "file_size";
	public static final String KEY_FILE_URL = "file_url";
	public static final String KEY_FILE_MD5 = "file_md5";
	public static final String KEY_THUMB_NAIL_URL = "thumb_nail_url";
	public static final String KEY_TITLE = "title";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_PUBLISHING = "publishing";
	public static final String KEY_DESC = "desc";
	public static final String KEY_FILE_DATE = "file_date";
	public static final String KEY_DOWNLOAD_ID = "download_id";
	public static final String KEY_FILE_PATH = "file_path";

	public String fileId;
	public String fileName;
	public long fileSize;
	public String fileUrl;
	public String fileMD5;
	public String thumbNailUrl;
	public String title;
	public String author;
	public String publishing;
	public String desc;
	public long downloadId;
	public String filePath;

	/**
	 * Strings start empty, not null, and downloadId starts at -1, which marks that no download id
	 * has been assigned yet.
	 */
	public DownloadFileInfo() {
		fileId = "";
		fileName = "";
		fileSize = 0;
		fileUrl = "";
		fileMD5 = "";
		thumbNailUrl = "";
		title = "";
		author = "";
		publishing = "";
		desc = "";
		downloadId = -1;
		filePath = "";
	}
}
