/*
 * Wraps Android's DownloadManager: startDownload enqueues a request, records the DownloadFile in a
 * map keyed by fileId and adds it to an update queue. start() registers a completion broadcast
 * receiver and a one-thread scheduler that runs checkUpdateView every 3 seconds. Each run queries
 * the DownloadManager row of every queued download, builds a StatusInfo and posts it to the
 * Handler given by setHandler, then requeues the download unless it succeeded. The map is guarded
 * by synchronizing on itself, and the queue is a thread-safe BlockingQueue, because the scheduler
 * thread, the receiver and the caller all touch them. stop() unregisters the receiver and ends
 * polling, and start() calls it first.
 */
package com.jallemex.xuegao.net;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 文件下载
 * 
 * 
 *         基于系统的DownloadManager(android.app.DownloadManager)实现的文件下载管理器。
 * 
 */
public class FileDownloadManager {
	
	//下载状态
	public static final int DOWNLOAD_STATUS_NORMAL = 0x01;	//等待下载
	/**
	 * Each status value is a distinct single bit (0x01 through 0x10), so several can be OR-ed into
	 * one mask and tested with &.
	 */
	public static final int DOWNLOAD_STATUS_WAITING = 0x02;	//开始下载
	public static final int DOWNLOAD_STATUS_DOWNLOADING = 0x04;	//正在下载
	public static final int DOWNLOAD_STATUS_PAUSE = 0x08;	//暂停
	public static final int DOWNLOAD_STATUS_FINISH = 0x10;	//完成
	
	private static final String TAG = FileDownloadManager.class.getSimpleName();

	/**
	 * Non-null only between registerCompleteReceiver and unregisterCompleteReceiver; the null
	 * check there lets stop() be called repeatedly.
	 */
	private BroadcastReceiver mDownloadCompleteReceiver = null;
	
	
	private BroadcastReceiver mNotificationClickedReceiver = null;
	
	private DownloadContentObserver mDownloadContentObserver = null;

	/**
	 * Maps each fileId to the DownloadFile last started for it; every read and write synchronizes
	 * on this map, since the scheduler thread, the receiver and callers use it concurrently.
	 */
	private final Map<String, DownloadFile> mDownloadFiles;
	
	/**
	 * Downloads still to be polled; add, poll and remove need no extra lock because
	 * LinkedBlockingQueue is thread-safe.
	 */
	private final BlockingQueue<DownloadFile> mUpdateQueue;

	/**
	 * Created anew by each start() and set back to null by stop().
	 */
	private ScheduledExecutorService mScheduledExecutorService = null;

	private final Context mContext;

	private final DownloadManager mDownloadManager;
	
	/**
	 * Receives every StatusInfo; while it is null, statuses are still queried but then dropped.
	 */
	private Handler mHandler = null;

	/**
	 * 文件下载器的构造方法
	 * 
	 * @param context
	 *            - 调用者的上下文（this）
	 */
	public FileDownloadManager(Context context) {
		// The context is used for receiver registration, the content resolver and the external
		// files directory, so it must stay valid until stop().
		mContext = context;
		mDownloadFiles = new HashMap<String, DownloadFile>();
		mUpdateQueue = new LinkedBlockingQueue<DownloadFile>();
		mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	/**
	 * The field is not volatile; setting it before start() guarantees the scheduler thread sees
	 * it, because submitting to the executor publishes earlier writes.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * start the download manager
	 */
	public void start() {
		// Stopping first keeps a second start() from registering a second receiver or leaving an
		// older executor polling.
		stop();

		registerCompleteReceiver();

		// A single thread, so runs started by this executor never overlap one another.
		mScheduledExecutorService = Executors.newScheduledThreadPool(1);
		// Scheduled every 3 seconds; each run checks the queued downloads once.
		mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// If checkUpdateView throws, scheduleAtFixedRate cancels all later runs, and
				// polling stays off until the next start().
				checkUpdateView();
			}
		}, 0, 3L, TimeUnit.SECONDS);

	}

	/**
	 * stop the download manager
	 */
	public void stop() {
		// shutdown() lets a run already in progress finish but cancels every later periodic run.
		unregisterCompleteReceiver();

		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdown();
			mScheduledExecutorService = null;
		}
	}

	/**
	 * start or resume download corresponding file
	 * 
	 * @param downloadFile
	 *            - the file will downloading . if return <b>downloadId</b> is
	 *            -1, 文件的下载操作失败。
	 *            
	 * @return 下载任务的id，失败时为-1。
	 */
	public long startDownload(DownloadFile downloadFile) {
		// Any exception thrown while building or enqueuing the request is caught and turned into a
		// returned id of -1.
		try{
			// we'll remove the uncompleted download tasks first.
			removeDownload(downloadFile.downloadId);

			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadFile.fileUrl));

			// When external storage is not mounted no destination is set, so the file goes
			// wherever DownloadManager stores downloads by default.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {	//SD卡存在
				String fileUrl = downloadFile.fileUrl;
				// The name is everything after the last '/', so a URL ending in ".../docs/b.pdf"
				// gives "b.pdf"; with no '/', lastIndexOf returns -1 and the whole string is used,
				// and any query string is kept.
				String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
				request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, fileName);
			}


			// The author doubles as the notification's description text.
			request.setTitle(downloadFile.title).setDescription(downloadFile.author);// 作者


			// The new id is written back into the caller's object, so the caller, the map and the
			// queue all share this one instance.
			downloadFile.downloadId = mDownloadManager.enqueue(request);

			synchronized (mDownloadFiles) {
				// Keyed by fileId, so starting the same fileId again replaces the old map entry,
				// and the poller drops the old object from the update queue.
				mDownloadFiles.put(downloadFile.fileId, downloadFile);
			}

			// The map entry is put before this add, so the identity check in checkUpdateView
			// already sees this object as current.
			mUpdateQueue.add(downloadFile);

			Log.v(TAG, "startDownload fileId:" + downloadFile.fileId + " downloadId:" + downloadFile.downloadId);
		}catch(Exception e){
			downloadFile.downloadId = -1L;
		}

		return downloadFile.downloadId;
	}

	/**
	 * remove one the downloading task. 删除正在或等待中下载的任务
	 * 
	 * @param downloadId
	 * 
	 * @return 删除下载任务是否成功
	 */
	public boolean removeDownload(long downloadId) {
		// Local bookkeeping is dropped before DownloadManager is asked to remove the download; an
		// id that is not tracked still reaches the remove call.
		DownloadFile downloadFile = getDownloadFileByDownloadId(downloadId);
		if (downloadFile != null) {
			// DownloadFile does not override equals, so this removes this exact instance from the
			// queue.
			mUpdateQueue.remove(downloadFile);
			synchronized (mDownloadFiles) {
				mDownloadFiles.remove(downloadFile.fileId);
			}
			
		}

		Log.v(TAG, "removeDownload downloadId:" + downloadId);

		boolean bRet = false;
		try {
			// The count of removed rows is ignored, so true means only that no exception was
			// thrown, even for an id that has no row.
			mDownloadManager.remove(downloadId);
			bRet = true;
		} catch (Exception e) {
		}

		return bRet;
	}

	/**
	 * Returns null for -1 or an untracked id; otherwise it returns the first match found by a
	 * linear scan of the map values.
	 */
	private DownloadFile getDownloadFileByDownloadId(long downloadId) {
		if (-1L == downloadId) {
			return null;
		}
		
		// Iteration stays inside the lock, since a concurrent put on a HashMap during iteration
		// would throw ConcurrentModificationException.
		synchronized (mDownloadFiles) {
			Collection<DownloadFile> downloadFiles = mDownloadFiles.values();
			
			for (DownloadFile downloadFile : downloadFiles) {
				if (downloadFile.downloadId == downloadId) {
					return downloadFile;
				}
			}
		}

		return null;
	}

	/** 用来接收下载完成的广播的receiver */
	private void registerCompleteReceiver(){
		mDownloadCompleteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 is the default when the broadcast carries no id, and such broadcasts are
				// ignored.
				long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

				if (-1L != completeDownloadId) {
					Log.v(TAG, "download-complete-id:" + completeDownloadId);

					// Ids that are not in the map, such as removed or replaced downloads, produce
					// no update.
					DownloadFile downloadFile = getDownloadFileByDownloadId(completeDownloadId);
					if (downloadFile != null) {
						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(completeDownloadId);

						// The cursor can be null, or empty if the row has already been removed; in
						// either case nothing is posted.
						Cursor cursor = mDownloadManager.query(query);
						if (cursor != null) {
							if(cursor.moveToFirst()) {
								int dlStatusColumnId = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);	//下载状态
								int dlTotalColumnId = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);// 文件总大小
								int dlNowColumnId = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);// 已完成下载的大小
								int localFilePathColumnId = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
								
								StatusInfo statusInfo = new StatusInfo();	
								statusInfo.fileId = downloadFile.fileId;
								// The broadcast is also sent for a failed download, so the status is
								// read from the cursor, and only a successful one has a local path.
								statusInfo.status = cursor.getInt(dlStatusColumnId);
								statusInfo.totalSize = cursor.getLong(dlTotalColumnId);// 文件大小
								statusInfo.downloadSize = cursor.getLong(dlNowColumnId);// 已完成下载的大小
								if (DownloadManager.STATUS_SUCCESSFUL == statusInfo.status) {	//文件下载成功
									// COLUMN_LOCAL_URI holds a URI string, and getPath keeps only
									// its path part for filePath.
									statusInfo.filePath = Uri.parse(cursor.getString(localFilePathColumnId)).getPath();// 文件的本地路径
								}
								
								Log.d(TAG, "DownloadCompleteReceiver statusInfo:" + statusInfo.toString());
								
								updateView(statusInfo);// 文件下载结束后，进行UI的更新
								
								// The download leaves the queue so the poller stops reporting it;
								// its map entry stays until removeDownload.
								mUpdateQueue.remove(downloadFile);
							}
							
							cursor.close();
						}						
					}
				}

				
			}
		};
		
		//注册下载成功广播监听器
		mContext.registerReceiver(mDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	/** 取消注册下载文件完成的广播receiver */
	private void unregisterCompleteReceiver(){
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, which the null check avoids.
		if (mDownloadCompleteReceiver != null) {
			mContext.unregisterReceiver(mDownloadCompleteReceiver);
			mDownloadCompleteReceiver = null;
		}
	}
	
	/**
	 * Registers a receiver for notification clicks that only logs each clicked download id.
	 */
	private void registerNotificationReceiver(){
		mNotificationClickedReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				long[] clickedDownloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
				for (long clickedDownloadId : clickedDownloadIds) {
					Log.v(TAG, "clicked-id:" + clickedDownloadId);
				}
			}			
		};
		mContext.registerReceiver(mNotificationClickedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
	}
	
	private void unregisterNotificationReceiver(){
		if(mNotificationClickedReceiver!=null){
			mContext.unregisterReceiver(mNotificationClickedReceiver);
			mNotificationClickedReceiver = null;
		}
	}
	
	private void registerDownloadContentObserver(){
		mDownloadContentObserver = new DownloadContentObserver();
		ContentResolver res = mContext.getContentResolver();
		 
		// The false argument limits the observer to this exact URI, not its descendants.
		res.registerContentObserver(Uri.parse("content://downloads/my_downloads"), false, mDownloadContentObserver);
	}
	private void unregisterDownloadContentObserver(){
		if(mDownloadContentObserver!=null){
			mContext.getContentResolver().unregisterContentObserver(mDownloadContentObserver);
			mDownloadContentObserver = null;
		}
	}
	
	private class DownloadContentObserver extends ContentObserver {
		public DownloadContentObserver() {
			// With a null Handler, onChange is called directly on the thread that delivers the
			// change rather than posted to a Looper.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Checks the queued downloads once on the delivering thread.
			checkUpdateView();
		}
	}
	
	/**
	 * call the onUpdate callback method of mCallback.
	 * it will do:
	 * <p>1. get the download files status from mDownloadManager.</p>
	 * <p>2. call the onUpdate callback method.</p>
	 * <p>3. remove the downloadId from mUpdateQueue if the download file complete.</p>
	 */
	private void checkUpdateView() {
		// The lower priority stays on the calling thread after the method returns, whether that is
		// the scheduler thread or an observer thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		// One pass over the downloads queued when the run starts; the next scheduled run checks
		// the requeued ones again.
		for (int n = mUpdateQueue.size(); n > 0; --n) {
			boolean bAdd = true;
			DownloadFile downloadFile = mUpdateQueue.poll();
			if (downloadFile == null) {
				break;
			}

			// Entries with id -1 are never queried, yet bAdd stays true, so they return to the
			// queue.
			if (downloadFile.downloadId != -1L) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadFile.downloadId);

			
				Cursor cursor = mDownloadManager.query(query);
				if (cursor != null) {
					if(cursor.moveToFirst()) {
						int dlStatusColumnId = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);	//下载状态
						int dlErrorReasonColumnId = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
						
						int dlTotalColumnId = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);// 文件总大小
						int dlNowColumnId = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);// 已完成下载的大小
						int localFilePathColumnId = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
						
						StatusInfo statusInfo = new StatusInfo();	
						statusInfo.fileId = downloadFile.fileId;
						statusInfo.status = cursor.getInt(dlStatusColumnId);
						
						// Each status branch sets text to a fixed message; only the running branch
						// fills the byte counts, so the others report 0 for both sizes.
						if (DownloadManager.STATUS_PENDING == statusInfo.status) {		
							//等待下载					
							statusInfo.text = "\u7b49\u5f85\u5c06\u5f00\u59cb" ;
						} else if (DownloadManager.STATUS_RUNNING == statusInfo.status) {							
							//正在下载	
							statusInfo.totalSize = cursor.getLong(dlTotalColumnId);// 文件大小
							statusInfo.downloadSize = cursor.getLong(dlNowColumnId);// 已完成下载的大小
							
						} else if (DownloadManager.STATUS_PAUSED == statusInfo.status) {	
							//暂停下载
							long errorReason = cursor.getLong(dlErrorReasonColumnId);
							if (DownloadManager.PAUSED_QUEUED_FOR_WIFI == errorReason) {
								statusInfo.text = "\u7531\u4e8e\u79fb\u52a8\u7f51\u7edc\u6570\u636e\u95ee\u9898\uff0c\u7b49\u5f85WiFi\u8fde\u63a5\u80fd\u7528\u540e\u518d\u91cd\u65b0\u8fdb\u5165\u4e0b\u8f7d\u961f\u5217";
							} else if (DownloadManager.PAUSED_WAITING_FOR_NETWORK == errorReason) {		
								statusInfo.text = "\u53ef\u80fd\u7531\u4e8e\u6ca1\u6709\u7f51\u7edc\u8fde\u63a5\u800c\u65e0\u6cd5\u4e0b\u8f7d\uff0c\u7b49\u5f85\u6709\u53ef\u7528\u7684\u7f51\u7edc\u8fde\u63a5\u6062\u590d";
							} else if (DownloadManager.PAUSED_WAITING_TO_RETRY == errorReason) {
								statusInfo.text = "\u7531\u4e8e\u91cd\u91cd\u539f\u56e0\u5bfc\u81f4\u4e0b\u8f7d\u6682\u505c\uff0c\u7b49\u5f85\u91cd\u8bd5";
							} else {
								statusInfo.text = "\u6682\u505c";
							}
						} else if (DownloadManager.STATUS_SUCCESSFUL == statusInfo.status) {	
							statusInfo.text = "\u6210\u529f";
							statusInfo.filePath = Uri.parse(cursor.getString(localFilePathColumnId)).getPath();// 文件的本地路径
							
							// Only success stops requeueing; failed downloads stay queued and are
							// queried again on every run.
							bAdd =	false;
						} else if (DownloadManager.STATUS_FAILED == statusInfo.status) {	
							// A failure reason not matched below leaves text at its default value.
							long errorReason = cursor.getLong(dlErrorReasonColumnId);
							if (DownloadManager.ERROR_FILE_ALREADY_EXISTS == errorReason) {
								statusInfo.text = "\u8981\u4e0b\u8f7d\u7684\u6587\u4ef6\u5df2\u7ecf\u5b58\u5728\u4e86";
							} else if (DownloadManager.ERROR_CANNOT_RESUME == errorReason) {
								statusInfo.text = "\u4e0d\u80fd\u591f\u7ee7\u7eed";
							} else if (DownloadManager.ERROR_DEVICE_NOT_FOUND == errorReason) {		
								statusInfo.text = "\u5916\u90e8\u5b58\u50a8\u8bbe\u5907\u6ca1\u6709\u627e\u5230\uff0c\u6bd4\u5982SD\u5361\u6ca1\u6709\u63d2\u5165";							
							} else if (DownloadManager.ERROR_FILE_ERROR == errorReason) {
								statusInfo.text = "\u53ef\u80fd\u7531\u4e8eSD\u5361\u539f\u56e0\u5bfc\u81f4\u4e86\u6587\u4ef6\u9519\u8bef";
							} else if (DownloadManager.ERROR_HTTP_DATA_ERROR == errorReason) {
								statusInfo.text = "\u5728Http\u4f20\u8f93\u8fc7\u7a0b\u4e2d\u51fa\u73b0\u4e86\u95ee\u9898";
							} else if (DownloadManager.ERROR_INSUFFICIENT_SPACE == errorReason) {
								statusInfo.text = "\u7531\u4e8eSD\u5361\u7a7a\u95f4\u4e0d\u8db3\u9020\u6210\u7684";
							} else if (DownloadManager.ERROR_TOO_MANY_REDIRECTS == errorReason) {
								statusInfo.text = "Http\u6709\u592a\u591a\u7684\u91cd\u5b9a\u5411\uff0c\u5bfc\u81f4\u65e0\u6cd5\u6b63\u5e38\u4e0b\u8f7d";
							} else if (DownloadManager.ERROR_UNHANDLED_HTTP_CODE == errorReason) {
								statusInfo.text = "\u65e0\u6cd5\u83b7\u53d6http\u51fa\u9519\u7684\u539f\u56e0\uff0c\u6bd4\u5982\u8bf4\u8fdc\u7a0b\u670d\u52a1\u5668\u6ca1\u6709\u54cd\u5e94";
							} 
						}
						
						
						Log.d(TAG, "checkUpdateView statusInfo:" + statusInfo.toString());
						
						// A message is posted for every row found, even when nothing changed, so
						// the Handler hears about each queued download on every run.
						updateView(statusInfo);// 进行UI的更新
					}

					cursor.close();					
				}	
			}			

			// Every entry that is not yet successful, including pending, paused, failed, or one
			// with no row or a -1 id, goes back on the queue for the next run, unless it was
			// removed or replaced in the map meanwhile.
			synchronized (mDownloadFiles) {
				// Requeued only if the map still holds this exact object, so an entry removed or
				// replaced by a new startDownload is dropped.
				if (bAdd && mDownloadFiles.get(downloadFile.fileId) == downloadFile) {
					mUpdateQueue.add(downloadFile);		//将那些没有下载完的任务重新加回到更新队列中
				}
			}
		}
	}

	/** 把状态信息发送给调用者的Handler */
	private void updateView(StatusInfo statusInfo) {
		// obtainMessage() leaves what at 0, so the Handler can tell these messages apart only by
		// the StatusInfo in obj.
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.obj = statusInfo;
			// A new StatusInfo is built for each call, so no instance is shared between messages.
			msg.sendToTarget();
		}
	}
	
	/**
	 * 文件下载的状态信息
	 * 
	 *
	 */
	public final class StatusInfo {
		/**
		 * StatusInfo is an inner, non-static class, so each instance holds a reference to the
		 * FileDownloadManager that created it.
		 */
		public String fileId = "";			//文件Id
		/**
		 * Holds a DownloadManager STATUS_* value read from the cursor, not one of this class's
		 * DOWNLOAD_STATUS_* bits.
		 */
		public long status = -1;				//下载状态
		public long downloadSize = 0;// 已完成下载的大小
		public long totalSize = 0;// 文件大小
		public String text = "";				//下载信息描述
		public String filePath = "";	//文件的本地路径

		@Override
		public String toString() {
			return "fileId:" + fileId + " status:" + status + " downloadSize:" + downloadSize + " totalSize:" + totalSize + " text:" + text + " filePath:" + filePath;
		}
	}
	
	//下载文件对象
	public static class DownloadFile {
		/**
		 * Parsed as the request URI, and its last '/' segment becomes the saved file name when
		 * external storage is mounted.
		 */
		public String fileUrl;		//文件的url			
		/**
		 * Key in the download map, so starting a second file with the same id replaces the first
		 * in tracking.
		 */
		public String fileId;		//文件的id
		public String publishing;		//发布日期
		
		
		public String title;				//标题
		public String author;	//作者
		/**
		 * Set by startDownload to the enqueued id, or to -1 if enqueuing threw.
		 */
		public long downloadId;				//下载ID

		public String fileName;
		public long fileSize;
		public String fileMD5;
		public String desc;		
	}
}
