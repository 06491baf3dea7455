/*
 * A list screen of answer documents that can be downloaded, with each row's data read from a
 * DataManager and each download run by a FileDownloadManager that the list adapter owns. The
 * download engine posts status messages to the adapter's handler, which updates the matching Data
 * item and refreshes the list. Tapping a finished row opens its file in MainViewerActivity. The
 * manage button switches delete mode on and off, showing row checkboxes and a bottom popup whose
 * delete button asks for confirmation, removes the checked items and then leaves delete mode. A
 * share button and a one-time guide popup are also wired up here.
 */
package com.jallemex.xuegao.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.jallemex.common.utils.DensityUtils;
import com.jallemex.common.utils.NetworkUtils;
import com.jallemex.xuegao.R;
import com.jallemex.xuegao.activity.MainActivity;
import com.jallemex.xuegao.constant.StatisticsType;
import com.jallemex.xuegao.db.DownloadFileInfo;
import com.jallemex.xuegao.module.DataManager;
import com.jallemex.xuegao.module.DataManager.Data;
import com.jallemex.xuegao.module.MyApp;
import com.jallemex.xuegao.net.FileDownloadManager;
import com.jallemex.xuegao.net.FileDownloadManager.DownloadFile;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanreren.core.MainViewerActivity;

public class AnswersView extends LinearLayout {
	/**
	 * Tag shared by every log call in this view and its inner classes.
	 */
	private static final String TAG = "MyAnswersFragment";

    /**
     * Return codes of AddDownloadFile: success when the item was added, fail when the data manager
     * refused it, and exist when its file id is already listed.
     */
    public static final int ADD_TO_DOWNLOAD_QUEUE_SUCCESS = 0;
    public static final int ADD_TO_DOWNLOAD_QUEUE_FAIL = 1;
    public static final int ADD_TO_DOWNLOAD_QUEUE_EXIST = 2;
    
	private final Context mContext;
	private final ImageLoader mImageLoader;
	private final TextView mManageTextView;
	
	/**
	 * Stays null until showDeletePopWindow first builds the popup, so the checkbox listener tests
	 * it before touching the popup views.
	 */
	private TextView mDeleteTextView;
	private View mDeleteView;
    /**
     * True while in delete mode. It decides the row layout in getView, whether row taps open
     * documents, and what the back key does.
     */
    private boolean mShowDeleteCheckbox = false;
    
    /**
     * Both popups are created on first show and reused afterwards.
     */
    private PopupWindow mDeletePopupWindow = null;
    private PopupWindow mGuidePopupWindow = null;
    
    /**
     * Receiver for share requests, set through setHandler; share clicks do nothing while it is
     * null. It is separate from the adapter's own status handler of the same name.
     */
    private Handler mHandler = null;
    
    //ListView
    private final ListView mListView;
    /**
     * Building the adapter loads all stored items and starts the download engine, so the list is
     * filled as soon as the constructor returns.
     */
    private final FileListAdapter mFileListAdapter;

    public AnswersView(Context context, ImageLoader imageLoader) {
        super(context);
        mContext = context;
        mImageLoader = imageLoader;
        LayoutInflater
                .from(context)
                .inflate(R.layout.answers_view, this);
        
		mManageTextView = (TextView) findViewById(R.id.header_btn_manage);
		mManageTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label itself holds the mode: "manage" enters delete mode and "cancel" leaves
				// it. Any other label makes the click do nothing.
				String manageText = (String) mManageTextView.getText();
				if (mContext.getString(R.string.manage).equals(manageText)) {
					mManageTextView.setText(R.string.cancel);
					mManageTextView.setBackgroundResource(R.drawable.btn_cancel);
					showCheckBox(true);
					showDeletePopWindow();
				} else if (mContext.getString(R.string.cancel).equals(manageText)) {
					mManageTextView.setText(R.string.manage);
					mManageTextView.setBackgroundResource(R.drawable.btn_normal);
					// Leaving delete mode also clears every item's checked flag, so the next
					// delete mode starts with nothing selected.
					showCheckBox(false);
					hideDeletePopWindow();
				}
			}
		});
		 
        Button btnShare = (Button) findViewById(R.id.header_btn_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandler != null) {
                    Map<String, String> extra = new HashMap<String, String>();
                    extra.put("from", "answer_banner");
                    // Records an analytics event whose "from" value marks the banner as the
                    // source.
                    MobclickAgent.onEvent(mContext, "share", extra);
                    // Share is reported only when a handler has been set. The message is handled
                    // by whoever called setHandler.
                    mHandler.sendEmptyMessage(MainActivity.MSG_SHARE_TO_WEIXIN_CIRCLE);
                }
            }
        });
		
        mListView = (ListView)findViewById(R.id.lv_answers);
        mFileListAdapter = new FileListAdapter(context);
        mListView.setAdapter(mFileListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In delete mode a row tap does nothing, and selection goes through the checkboxes
				// instead.
				if (!mShowDeleteCheckbox) {
	                Data data = (Data) mFileListAdapter.getItem(position);
	                if (data != null) {
	                    Log.d(TAG, "onItemClick position:" + position + " id:" + id + " fileId:" + data.fileId + " filePath:" + data.filePath + " downloadStatus:" + data.downloadStatus);
	                    // Only finished items have a file path to open.
	                    if (data.downloadStatus == FileDownloadManager.DOWNLOAD_STATUS_FINISH) {
	                        showDocument(data.filePath, data.title, data.desc, data.author, data.publishing);
	                    }
	                }
				}
			}
        	
        });
        
        // The guide popup is posted 500 ms later instead of being shown here, because inside the
        // constructor the view is not yet attached to a window that showAtLocation can anchor to.
        if (((MyApp)mContext.getApplicationContext()).AppConfig().NeedShowGuide()) {
        	new Handler().postDelayed(new Runnable() {
    			public void run() {
    				showGuide(true);
    			}
    		}, 500);
        	((MyApp)mContext.getApplicationContext()).AppConfig().NeedShowGuide(false);
        }
        
    }
    
    /**
     * The handler set here receives MSG_SHARE_TO_WEIXIN_CIRCLE. It is not passed to the download
     * engine.
     */
    public void setHandler(Handler handler){
    	mHandler = handler;
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Page start and end analytics are paired with the view becoming visible or hidden.
        if(visibility == View.VISIBLE){
            MobclickAgent.onPageStart(StatisticsType.ANSWERS_VIEW);
        }else{
            MobclickAgent.onPageEnd(StatisticsType.ANSWERS_VIEW);
        }
    }


    // Back key leaves delete mode while the checkboxes are shown.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && mShowDeleteCheckbox) {
            // Reuses the manage button's toggle, so the label, the cleared checkboxes and the
            // dismissed popup match a normal cancel tap.
            mManageTextView.performClick();
            bRet = true;
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }

        return bRet;
    }
    
    /**
     * Returns one of the ADD_TO_DOWNLOAD_QUEUE codes from the adapter.
     */
    public int AddDownloadFile(DownloadFileInfo downloadFileInfo, boolean autostart) {
        return mFileListAdapter.AddDownloadFile(downloadFileInfo, autostart);
    }
    
    /**
     * Rows are served by index straight from the DataManager. The adapter also holds the download
     * engine and the handler that turns engine status into row state.
     */
    private class FileListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final DataManager mDataManager;
        private final FileDownloadManager mFileDownloadManager;
        
        public FileListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            
            mDataManager = new DataManager(context);
            // Data must be loaded before the list first asks for getCount.
            mDataManager.loadAllData();
            
            //start engine
            mFileDownloadManager = new FileDownloadManager(context);
            // Here mHandler is the adapter's own field, which hides the view's field. Field
            // initializers run before this constructor body, so the engine gets the status
            // handler, not the share handler.
            mFileDownloadManager.setHandler(mHandler);
            mFileDownloadManager.start();
        }
        
        // Maps download engine states onto the list item states.
        private final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // DownloadManager statuses are mapped onto item statuses: pending and running
                // become downloading, paused becomes pause, successful becomes finish and failed
                // becomes normal. Any other code leaves the item unchanged but still refreshes the
                // list.
                FileDownloadManager.StatusInfo statusInfo = (FileDownloadManager.StatusInfo)msg.obj;
                
                // Messages for file ids no longer in the data manager, such as deleted items, are
                // dropped without refreshing the list.
                Data data = mDataManager.getDataByFileId(statusInfo.fileId);
                if (data == null) {
                    return;
                }
                
                if (DownloadManager.STATUS_PENDING == statusInfo.status) {
                    data.progress = statusInfo.text;
                    data.downloadStatus = FileDownloadManager.DOWNLOAD_STATUS_DOWNLOADING;
                } else if (DownloadManager.STATUS_RUNNING == statusInfo.status) {
                    data.fileSize = statusInfo.totalSize;
                    data.downloadSize = statusInfo.downloadSize;
                    // Worked example: 2,500,000 of 10,000,000 bytes gives 25.0. A zero total gives
                    // 0 instead of a NaN or infinite value from float division.
                    float progress = data.fileSize > 0 ? data.downloadSize * 100.0F / data.fileSize : 0;
                    // The cast truncates, so 99.9 is shown as "99%".
                    data.progress = String.valueOf((long)progress) + "%";
                    data.downloadStatus = FileDownloadManager.DOWNLOAD_STATUS_DOWNLOADING;
                } else if (DownloadManager.STATUS_PAUSED == statusInfo.status) {
                    data.progress = statusInfo.text;
                    data.downloadStatus = FileDownloadManager.DOWNLOAD_STATUS_PAUSE;
                } else if (DownloadManager.STATUS_SUCCESSFUL == statusInfo.status) {
                    data.fileSize = statusInfo.totalSize;
                    data.downloadSize = statusInfo.downloadSize;
                    data.progress = statusInfo.text;
                    data.downloadStatus = FileDownloadManager.DOWNLOAD_STATUS_FINISH;
                    // Only this branch sets the path, and item clicks open the document only when
                    // finished. So the path is written to the data manager before anything tries
                    // to read it back.
                    data.filePath = statusInfo.filePath;
                    
                    // Only the file path is persisted here; the other status fields are changed in
                    // memory only.
                    mDataManager.updateFilePath(data.fileId, data.filePath);
                } else if (DownloadManager.STATUS_FAILED == statusInfo.status) {
                    data.progress = statusInfo.text;
                    data.downloadStatus = FileDownloadManager.DOWNLOAD_STATUS_NORMAL;
                }
                
                Log.v(TAG, "handleMessage fileId:" + data.fileId
                        +" fileSize:" + data.fileSize
                        +" downloadSize:" + data.downloadSize
                        +" downloadStatus:" + data.downloadStatus
                        +" progress:" + data.progress
                        +" filePath:" + data.filePath
                        );
                
                // Every handled message redraws the whole list.
                FileListAdapter.this.notifyDataSetChanged();
            }
        };
        
        /**
         * For each id, the Data item is read before it is deleted so that its downloadId can still
         * be passed to the engine afterwards. The list is refreshed once, and only when the id
         * list is not empty.
         */
        public void DeleteItems(List<String> fileIds) {
            int len = fileIds.size();
            for (int i = 0; i < len; ++i) {
                String fileId = fileIds.get(i);
                Data data = mDataManager.getDataByFileId(fileId);
                mDataManager.delete(fileId);
                mFileDownloadManager.removeDownload(data.downloadId);
            }
            
            if (len > 0) {
                notifyDataSetChanged();
            }
        }
        
        int AddDownloadFile(DownloadFileInfo downloadFileInfo, boolean autostart) {
            int nRet = ADD_TO_DOWNLOAD_QUEUE_FAIL;
            
            //check whether exist?
            if (mDataManager.isExist(downloadFileInfo.fileId)) {
                nRet = ADD_TO_DOWNLOAD_QUEUE_EXIST;
                return nRet;
            }
            
            //update mDataManager
            Data data = new Data();
            data.fileId = downloadFileInfo.fileId;
            data.fileName = downloadFileInfo.fileName;
            data.fileSize = downloadFileInfo.fileSize;
            data.fileUrl = downloadFileInfo.fileUrl;
            data.fileMD5 = downloadFileInfo.fileMD5;
            data.thumbNailUrl = downloadFileInfo.thumbNailUrl;
            data.title = downloadFileInfo.title;
            data.author = downloadFileInfo.author;
            data.publishing = downloadFileInfo.publishing;
            data.desc = downloadFileInfo.desc;
            // If the data manager refuses the item, the method returns the fail code without
            // refreshing the list.
            if (!mDataManager.add(data)) {
                return nRet;
            }
            nRet = ADD_TO_DOWNLOAD_QUEUE_SUCCESS;
            // The list is refreshed before any download starts, so the new row appears even when
            // autostart is false.
            notifyDataSetChanged();
            
            if (autostart) {
                DownloadFile downloadFile = new DownloadFile();
                downloadFile.fileId = data.fileId;
                downloadFile.fileName = data.fileName;
                downloadFile.fileSize = data.fileSize;
                downloadFile.fileUrl = data.fileUrl;
                downloadFile.fileMD5 = data.fileMD5;
                downloadFile.title = data.title;
                downloadFile.author = data.author;
                downloadFile.publishing = data.publishing;
                downloadFile.desc = data.desc;
                // The id returned by the engine is kept in memory and persisted, because cancel
                // and delete look downloads up by it later.
                data.downloadId = mFileDownloadManager.startDownload(downloadFile);
                
                mDataManager.updateDownloadId(data.fileId, data.downloadId);
            }
            
            return nRet;
        }

        @Override
        public int getCount() {
            return mDataManager.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mDataManager.getDataByIndex(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids shift when earlier items are deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            ViewHolder holder;
            // Rows are recycled through a ViewHolder stored in the view's tag. Child views are
            // looked up only when a row is first inflated.
            if(convertView==null){
                vi = mInflater.inflate(R.layout.list_view_answers_row, null);
                holder = new ViewHolder();
                
                holder.thumbnail = (ImageView)vi.findViewById(R.id.thumb_nail);
                holder.title = (TextView)vi.findViewById(R.id.title);
                holder.author = (TextView)vi.findViewById(R.id.author);
                holder.progressPanel = vi.findViewById(R.id.progress_panel);
                holder.progressBar = (ProgressBar)vi.findViewById(R.id.progressbar);
                holder.percent = (TextView)vi.findViewById(R.id.percent);
                holder.controlPanel = vi.findViewById(R.id.control_panel);
                holder.btnDownloadStart = (Button)vi.findViewById(R.id.btn_download_start);
                holder.btnDownloadCancel = (Button)vi.findViewById(R.id.btn_download_cancel);
                holder.checkBox = (CheckBox)vi.findViewById(R.id.checkbox);
                vi.setTag(holder);
            }
            else {
                holder = (ViewHolder)vi.getTag();
            }

            // Every bind resets the row's state from the item at this position, because a recycled
            // row may have shown a different item.
            Data data = mDataManager.getDataByIndex(position);
            
            changeItemViewMode(holder, data.downloadStatus);
            
            // New listeners are made on every bind because they hold the position, and a recycled
            // row moves between positions.
            holder.btnDownloadStart.setOnClickListener(new LVButtonDownloadStartClickListener(position));
            holder.btnDownloadCancel.setOnClickListener(new LVButtonDownloadCancelClickListener(position));
            // The checked listener is set before setChecked below, so setChecked calls this
            // position's listener, which writes the same flag back and refreshes the delete label.
            holder.checkBox.setOnCheckedChangeListener(new LVCheckboxOnCheckedChangeListener(position));   
            if (mShowDeleteCheckbox) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the control panel's space, so the row layout
                // does not shift when delete mode toggles.
                holder.controlPanel.setVisibility(View.INVISIBLE);
                
                holder.checkBox.setChecked(data.bChecked);
            } else {
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.controlPanel.setVisibility(View.VISIBLE);
            }
            
            // Plain string concatenation, so a null field appears as the text "null".
            holder.title.setText(data.title + " " + data.desc);
            holder.author.setText(data.author + " " + data.publishing);
            // The bar and percent are computed from the sizes, not from data.progress. For
            // example, 300 of 1200 bytes shows "25%" and a bar value of 25.
            float progress = data.fileSize > 0 ? data.downloadSize * 100.0F / data.fileSize : 0;
            holder.percent.setText(String.valueOf((long)progress) + "%");
            holder.progressBar.setProgress((int)progress);
            
            Log.v(TAG, "Answers getView position: " + position
            		+" fileId:" + data.fileId
            		+" fileSize:" + data.fileSize
            		+" downloadSize:" + data.downloadSize
            		+" downloadStatus:" + data.downloadStatus
            		+" progress:" + data.progress
                    +" isChecked:" + data.bChecked
                    );
            
            return vi;
        }
        
        /**
         * Writes the checked flag to the item at this position, then recounts all items to update
         * the popup's label and its enabled state.
         */
        class LVCheckboxOnCheckedChangeListener implements CheckBox.OnCheckedChangeListener {
            private final int mPosition;
            public LVCheckboxOnCheckedChangeListener(int position) {
                mPosition = position;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.v(TAG, "onCheckedChanged positon:" + mPosition + " isChecked:" + isChecked);
                Data data = mDataManager.getDataByIndex(mPosition);
                data.bChecked = isChecked;
                
                if (mDeleteTextView != null) {
                    int checkedItemCount = getCheckedItemCount();
                    if (checkedItemCount > 0) {
                        // With three items checked, the delete_item format string receives 3, and
                        // the delete button becomes active.
                        mDeleteTextView.setText(String.format(getResources().getString(R.string.delete_item),checkedItemCount));
                        mDeleteView.setBackgroundResource(R.drawable.btn_delete);
                        mDeleteView.setEnabled(true);
                    } else {
                        mDeleteTextView.setText(R.string.delete_no_item);
                        mDeleteView.setBackgroundResource(R.drawable.btn_delete_disabled);
                        mDeleteView.setEnabled(false);
                    }
                }
            }
        }
        
        class LVButtonDownloadStartClickListener implements View.OnClickListener {
            
            private final int mPosition;
            
            public LVButtonDownloadStartClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick btn download start positon:" + mPosition);
                
                // Without a connection the click only shows a toast. With one, a toast tells Wi-Fi
                // from other networks, and the download starts in either case.
                boolean isConnectInternet = NetworkUtils.isConnectInternet(mContext);
                if (!isConnectInternet) {
                    Toast.makeText(mContext.getApplicationContext(), R.string.tips_network_disconnect, Toast.LENGTH_SHORT).show();
                } else {
                    boolean isActive = NetworkUtils.isWiFiActive(mContext);
                    if (isActive) {
                        Toast.makeText(mContext.getApplicationContext(), R.string.tips_network_on_wifi, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext.getApplicationContext(), R.string.tips_network_on_not_wifi, Toast.LENGTH_SHORT).show();
                    }
                    
                    
                    Data data = mDataManager.getDataByIndex(mPosition);
                    DownloadFile downloadFile = new DownloadFile();
                    downloadFile.fileId = data.fileId;
                    downloadFile.fileName = data.fileName;
                    downloadFile.fileSize = data.fileSize;
                    downloadFile.fileUrl = data.fileUrl;
                    downloadFile.fileMD5 = data.fileMD5;
                    downloadFile.title = data.title;
                    downloadFile.author = data.author;
                    downloadFile.publishing = data.publishing;
                    downloadFile.desc = data.desc;
                    // The previous download id goes to the engine along with the file details, and
                    // the id the engine returns replaces it.
                    downloadFile.downloadId = data.downloadId;
                    
                    data.downloadId = mFileDownloadManager.startDownload(downloadFile);
                    
                    // Persisted so that later cancels and deletes find the current download.
                    mDataManager.updateDownloadId(data.fileId, data.downloadId);
                }
            }
        }
        
        class LVButtonDownloadCancelClickListener implements View.OnClickListener {
            private final int mPosition;
            
            public LVButtonDownloadCancelClickListener(int position) {
                mPosition = position;
            }
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick btn download cancel positon:" + mPosition);
                
                Data data = mDataManager.getDataByIndex(mPosition);
                // Uses the id stored when the download was started.
                mFileDownloadManager.removeDownload(data.downloadId);
                
                // The item returns to normal, which shows the start button again. Only its
                // in-memory state is reset; the data manager is not updated here.
                data.downloadStatus = FileDownloadManager.DOWNLOAD_STATUS_NORMAL;
                
                FileListAdapter.this.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Cached child views of one list row, filled once when the row is inflated.
     */
    private class ViewHolder {
        public ImageView thumbnail;
        public TextView title;
        public TextView author;
        public View progressPanel;
        public ProgressBar progressBar;
        public TextView percent;
        public View controlPanel;
        public Button btnDownloadStart;
        public Button btnDownloadCancel;
        public CheckBox checkBox;
    }
    
    /**
     * Builds the bottom popup once, with its delete button disabled until a checkbox is set, and
     * then shows it on every entry to delete mode.
     */
    private void showDeletePopWindow() {
        if (mDeletePopupWindow == null) {
            View layout = LayoutInflater.from(mContext).inflate(R.layout.pop_window_delete, null);
        
            mDeleteTextView = (TextView)layout.findViewById(R.id.tv_delete);
            mDeleteView = layout.findViewById(R.id.delete_view);
            mDeleteView.setEnabled(false);
            mDeleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteConfirmDialog();
				}
			});
            
            mDeletePopupWindow = new PopupWindow(layout,
            		LayoutParams.MATCH_PARENT, 
            		DensityUtils.DPtoPixel(mContext, 50.0F));
            mDeletePopupWindow.setContentView(layout);
        }
        
        if (mDeletePopupWindow != null) {
            // Anchored at the bottom centre of this view's window.
            mDeletePopupWindow.showAtLocation(AnswersView.this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }
    
    
    private void hideDeletePopWindow() {
        if (mDeletePopupWindow != null) {
            mDeletePopupWindow.dismiss();
        }
    }
    
    
    /**
     * The guide is a full-screen popup that any tap on it dismisses. It is created on the first
     * show and reused after that.
     */
    private void showGuide(boolean bShow) {
    	if (bShow) {
    		if (mGuidePopupWindow == null) {
	            View layout = LayoutInflater.from(mContext).inflate(R.layout.pop_window_guide, null);
	            layout.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View view) {
	    				mGuidePopupWindow.dismiss();
	    			}
	    		});
	            mGuidePopupWindow = new PopupWindow(layout,
	            		LayoutParams.MATCH_PARENT, 
	            		LayoutParams.MATCH_PARENT);
	            mGuidePopupWindow.setContentView(layout);
    		}
    		
    		if (mGuidePopupWindow != null) {
    			mGuidePopupWindow.showAtLocation(AnswersView.this, Gravity.TOP | Gravity.LEFT, 0, 0);
            }
    	} else {
    		if (mGuidePopupWindow != null) {
    			mGuidePopupWindow.dismiss();
            }
    	}
    }
    
    private void showCheckBox(boolean bShow) {
        // The flag must be set before notifyDataSetChanged, because getView reads it to pick the
        // row layout.
        mShowDeleteCheckbox = bShow;
        
        if (!bShow) {
            //clear all
            int len = mFileListAdapter.getCount();
            // Clears the checked flags directly rather than through the checkboxes, so no checkbox
            // listener runs.
            for (int i=0; i< len; ++i) {
                Data data = (Data) mFileListAdapter.getItem(i);
                data.bChecked = false;
            }
        }
        
        mFileListAdapter.notifyDataSetChanged();
    }
    
    private void showDeleteConfirmDialog() {
        // The custom layout is set on the window after show(), replacing the builder's default
        // content.
        final Dialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        
        TextView title = (TextView)window.findViewById(R.id.dialog_title);
        title.setText(R.string.dialog_delete_title);
        
        Button btnCancel = (Button)window.findViewById(R.id.btn_cancel);
        btnCancel.setText(R.string.dialog_btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        
        Button btnConfirm = (Button)window.findViewById(R.id.btn_confirm);
        btnConfirm.setText(R.string.dialog_btn_delete);
        btnConfirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Checked ids are gathered into a list first, because deleting items changes the
                // indexes.
                List<String> deleteList = new ArrayList<String>();
                
                int counter = mFileListAdapter.getCount();
                for (int i=0;i< counter; ++i) {
                    Data data = (Data) mFileListAdapter.getItem(i);
                    if (data.bChecked) {
                        deleteList.add(data.fileId);
                    }
                }
                mFileListAdapter.DeleteItems(deleteList);
                
                // The popup label is reset by hand, because leaving delete mode clears the flags
                // without any checkbox callback.
                mDeleteTextView.setText(R.string.delete_no_item);
                mDeleteView.setBackgroundResource(R.drawable.btn_delete_disabled);
                mDeleteView.setEnabled(false);
                
                dlg.dismiss();
                // The label is "cancel" at this point, so this click leaves delete mode and hides
                // the popup.
                mManageTextView.performClick();
            }
        });
    }
    
    /**
     * Counts checked items with a full pass over the list on each call.
     */
    private int getCheckedItemCount() {
        int nRet = 0;
        int len = mFileListAdapter.getCount();
        for (int i = 0; i < len; i++) {
            Data data = (Data) mFileListAdapter.getItem(i);
            if (data.bChecked) {
                ++nRet;
            }
        }
        return nRet;
    }
    
    /**
     * Waiting and downloading show the cancel button and progress bar, normal and pause show the
     * start button, and finish shows neither. Other values leave a recycled row as it was.
     */
    private void changeItemViewMode(ViewHolder viewHolder,int downloadStatus) {
        switch(downloadStatus) {
            case FileDownloadManager.DOWNLOAD_STATUS_WAITING:
            case FileDownloadManager.DOWNLOAD_STATUS_DOWNLOADING:{
                viewHolder.btnDownloadCancel.setVisibility(View.VISIBLE);
                viewHolder.btnDownloadStart.setVisibility(View.GONE);
                viewHolder.progressPanel.setVisibility(View.VISIBLE);
                viewHolder.author.setVisibility(View.GONE);
                break;
            }
            case FileDownloadManager.DOWNLOAD_STATUS_NORMAL:
            case FileDownloadManager.DOWNLOAD_STATUS_PAUSE: {
                viewHolder.btnDownloadCancel.setVisibility(View.GONE);
                viewHolder.btnDownloadStart.setVisibility(View.VISIBLE);
                viewHolder.progressPanel.setVisibility(View.GONE);
                viewHolder.author.setVisibility(View.VISIBLE);
                break;
            }
            case FileDownloadManager.DOWNLOAD_STATUS_FINISH: {
                viewHolder.btnDownloadCancel.setVisibility(View.GONE);
                viewHolder.btnDownloadStart.setVisibility(View.GONE);
                viewHolder.progressPanel.setVisibility(View.GONE);
                viewHolder.author.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
    
    /**
     * Opens the file only when the path is non-null and the file exists on disk. It passes an
     * explicit ACTION_VIEW intent with the file Uri, plus title, desc, author and publishing
     * extras. Any exception is printed and nothing else happens.
     */
    private void showDocument(String filePath, String title, String desc, String author, String publishing) {
        if (filePath != null) {
            try {
                File f = new File(filePath);
                if (f.exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.fromFile(new File(filePath)), mContext, MainViewerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", title);
                    bundle.putString("desc", desc);
                    bundle.putString("author", author);
                    bundle.putString("publishing", publishing);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
