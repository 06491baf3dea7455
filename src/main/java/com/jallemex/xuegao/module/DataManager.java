/*
 * Keeps an in-memory list of download entries that mirrors the download_files table through
 * DBManager. loadAllData fills the list from the database and sets each entry's status by checking
 * whether its file exists on disk. add, updateDownloadId, updateFilePath and delete first look the
 * entry up by fileId, then change the list and then the database, so the two stay in step. Lookups
 * scan the list in order, and fileId is treated as unique.
 */
package com.jallemex.xuegao.module;

import android.content.Context;
import android.util.Log;

import com.jallemex.xuegao.db.DBManager;
import com.jallemex.xuegao.db.DownloadFileInfo;
import com.jallemex.xuegao.net.FileDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataManager {
	public static final String TAG = "DataManager";

	private final Context mContext;
	private final DBManager mDBManager;

	/**
	 * Entries stay in insertion order, which is the order that getDataByIndex and getCount expose.
	 */
	private final ArrayList<Data> mData;

	/**
	 * A DownloadFileInfo with extra per-entry UI and progress state; only the DownloadFileInfo
	 * fields are persisted.
	 */
	public static class Data {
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
		 * Normal for entries not on disk and finish once the file at filePath exists.
		 */
		public int downloadStatus;
		public long downloadSize;

		public String progress;

		public boolean bChecked;

		public Data() {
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
			filePath = "";
			downloadId = -1;
			downloadStatus = FileDownloadManager.DOWNLOAD_STATUS_NORMAL;
			downloadSize = 0;
			progress = "";
			bChecked = false;
		}
	}

	public DataManager(Context context) {
		mContext = context;
		mDBManager = new DBManager(context);
		mData = new ArrayList<Data>();
	}

	/**
	 * Linear scan that returns the first entry with a matching id, or null if none matches; a null
	 * fileId never matches.
	 */
	public Data getDataByFileId(String fileId) {
		for (Data data : mData) {
			if (data.fileId.equals(fileId)) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Throws IndexOutOfBoundsException when index is outside 0 to getCount() minus 1.
	 */
	public Data getDataByIndex(int index) {
		return mData.get(index);
	}

	public int getCount() {
		return mData.size();
	}

	public boolean isExist(String fileId) {
		for (Data data : mData) {
			if (data.fileId.equals(fileId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends to the current list without clearing it, so a second call adds every stored row
	 * again.
	 */
	public void loadAllData() {
		List<DownloadFileInfo> infos = mDBManager.queryAll();
		for (DownloadFileInfo info : infos) {
			Data data = new Data();
			data.fileId = info.fileId;
			data.fileName = info.fileName;
			data.fileSize = info.fileSize;
			data.fileUrl = info.fileUrl;
			data.fileMD5 = info.fileMD5;
			data.thumbNailUrl = info.thumbNailUrl;
			data.title = info.title;
			data.author = info.author;
			data.publishing = info.publishing;
			data.desc = info.desc;
			data.downloadId = info.downloadId;
			data.filePath = info.filePath;
			// A null path happens when the row was never given a path through updateFilePath.
			if (null != data.filePath) {
				File file = new File(data.filePath);
				if (file.exists()) {
					data.downloadStatus = FileDownloadManager.DOWNLOAD_STATUS_FINISH;
				} else {
					data.downloadStatus = FileDownloadManager.DOWNLOAD_STATUS_NORMAL;
				}
			} else {
				data.downloadStatus = FileDownloadManager.DOWNLOAD_STATUS_NORMAL;
			}
			mData.add(data);
		}
	}

	/**
	 * Returns false and changes nothing if the id is already present; otherwise it stores the
	 * caller's object itself, not a copy, and resets its status to normal.
	 */
	public boolean add(Data data) {
		if (isExist(data.fileId)) {
			return false;
		}

		data.downloadStatus = FileDownloadManager.DOWNLOAD_STATUS_NORMAL;
		mData.add(data);

		// Only the descriptive fields go to the database, so downloadId and filePath are saved
		// only by the update methods.
		DownloadFileInfo info = new DownloadFileInfo();
		info.fileId = data.fileId;
		info.fileName = data.fileName;
		info.fileSize = data.fileSize;
		info.fileUrl = data.fileUrl;
		info.fileMD5 = data.fileMD5;
		info.thumbNailUrl = data.thumbNailUrl;
		info.title = data.title;
		info.author = data.author;
		info.publishing = data.publishing;
		info.desc = data.desc;
		mDBManager.add(info);

		return true;
	}

	/**
	 * Returns false for an unknown id; otherwise it updates the memory entry and then the row.
	 */
	public boolean updateDownloadId(String fileId, long downloadId) {
		if (!isExist(fileId)) {
			return false;
		}
		Log.v(TAG, "updateDownloadId fileId:"+fileId+" downloadId:"+downloadId);
		Data data = getDataByFileId(fileId);
		data.downloadId = downloadId;
		mDBManager.updateDownloadId(fileId, downloadId);
		return true;
	}

	/**
	 * Updates the path only, and leaves downloadStatus as it is until the next loadAllData.
	 */
	public boolean updateFilePath(String fileId, String filePath) {
		if (!isExist(fileId)) {
			return false;
		}
		Log.v(TAG, "updateFilePath fileId:"+fileId+" filePath:"+filePath);
		Data data = getDataByFileId(fileId);
		data.filePath = filePath;
		mDBManager.updateFilePath(fileId, filePath);
		return true;
	}

	public boolean delete(String fileId) {
		if (!isExist(fileId)) {
			return false;
		}

		Data data = getDataByFileId(fileId);
		// Removes the exact instance found above, then deletes the row by id.
		mData.remove(data);
		mDBManager.delete(fileId);
		return true;
	}
}
