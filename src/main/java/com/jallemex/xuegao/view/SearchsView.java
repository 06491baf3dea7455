/*
 * Builds a book search panel with two lists: recently added books while the query box is empty,
 * and search matches after a search. Tapping a match sends that book's download details to a
 * Handler. Suggestions load first from a cached file in app storage, or from a bundled raw
 * resource. Two seconds later they load again from the server, and that reply overwrites the
 * cache. A search turns the keyword into an XML request, POSTs it, and parses the XML reply into
 * maps. Both async tasks refill list fields that the adapters read, always from onPostExecute on
 * the main thread.
 */
package com.jallemex.xuegao.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.jallemex.common.utils.CryptoUtils;
import com.jallemex.common.utils.DateTimeUtils;
import com.jallemex.common.utils.HashUtils;
import com.jallemex.common.utils.Utils;
import com.jallemex.text.style.IntentSpan;
import com.jallemex.widget.ClearEditText;
import com.jallemex.xuegao.R;
import com.jallemex.xuegao.activity.HelpActivity;
import com.jallemex.xuegao.activity.MainActivity;
import com.jallemex.xuegao.constant.StatisticsType;
import com.jallemex.xuegao.db.DownloadFileInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SearchsView extends LinearLayout implements TextWatcher {

    private static final String TAG = "SearchAnswersFragment";

    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";
    private static final String URL_SEARCH = "http://books.example/tasks/search_book";
    private static final String URL_LATEST = "http://books.example/tasks/latest_book";

    private final Context mContext;

    /**
     * afterTextChanged and SearchAsyncTask.onPostExecute toggle these two panels so that one is
     * VISIBLE and the other is GONE.
     */
    private final View mSearchRecommentView;
    private final View mSearchResultView;
    private final ListView mSearchRecommentListView;
    private final ListView mSearchResultListView;
    private SuggestListAdapter mSuggestListAdapter;
    private ResultListAdapter mResultListAdapter;
    /**
     * Each row is a map keyed by the XML element names that parseResult reads, such as "title" or
     * "file_size". The adapters read these lists, and the tasks clear and refill them on the main
     * thread before notifying the adapter.
     */
    private ArrayList<HashMap<String, Object>> mDataSearchRecomment;
    private ArrayList<HashMap<String, Object>> mDataSearchResult;
    private ProgressDialog mProgressDlgSearching;
    /**
     * Holds the most recently started task, so the progress dialog's cancel listener can stop the
     * search that is currently running.
     */
    private SearchAsyncTask mSearchAsyncTask;
    private SuggestAsyncTask mSuggestAsyncTask;

    /**
     * Stays null until setHandler is called. Until then, taps on search results do nothing.
     */
    private Handler mHandler = null;

    private final Button mBtnSearch;

    private final ClearEditText mClearEditText;


    /**
     * Inflates the layout into this view and builds the help link inside the not-found text. It
     * then creates the data lists, attaches the adapters, and wires the list, text and button
     * listeners. Creating the view starts the local suggestion load at once.
     */
    public SearchsView(Context context, ImageLoader imageLoader) {
        super(context);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.searchs_view, this);

        mClearEditText = (ClearEditText)findViewById(R.id.search_view_answer);
        mSearchRecommentView = findViewById(R.id.search_recomment);
        mSearchResultView = findViewById(R.id.search_result);
        mSearchRecommentListView = (ListView)findViewById(R.id.lv_search_recomment);
        mSearchResultListView = (ListView)findViewById(R.id.lv_search_result);

        TextView tvLink = (TextView)mSearchResultView.findViewById(R.id.tv_link_help);
        String strSearchNotFind = mContext.getText(R.string.text_search_not_find).toString();
        String strLinkFindHelp = mContext.getText(R.string.text_link_find_help).toString();
        final SpannableString spanStr = new SpannableString(strSearchNotFind);
        // Finds where the link phrase sits inside the not-found message so the span covers only
        // that phrase. For example, the message "No book found, see help" with the phrase "see
        // help" gives start 15 and end 23.
        final int start = strSearchNotFind.indexOf(strLinkFindHelp);
        final int end = start + strLinkFindHelp.length();
        final Intent intent = new Intent(mContext, HelpActivity.class);
        // ARGB value; the leading 0xFF alpha byte makes the link colour fully opaque.
        final int color = 0xFFF4842D;
        final IntentSpan intentSpan = new IntentSpan(mContext, intent, color);
        spanStr.setSpan(intentSpan , start, end, 0);
        tvLink.setText(spanStr);
        // Routes taps on the text to clickable spans, so tapping the help phrase reaches the span
        // set above.
        tvLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Must run before the adapters are attached, because getCount reads these lists. The local
        // suggestion task it starts delivers its rows later on the main thread, after the adapter
        // exists.
        initSearchRecommentListViewData();
        initSearchResultListViewData();

        mSuggestListAdapter = new SuggestListAdapter(context);
        mSearchRecommentListView.setAdapter(mSuggestListAdapter);
        mSearchRecommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick position:" + position + " id:" + id);
                // getItem and getItemId return only the position, so the row data is looked up
                // directly in the list by index.
                String recommentText = (String)(mDataSearchRecomment.get(position).get("title"));
                mClearEditText.setText(recommentText);
                mClearEditText.setSelection(recommentText.length());
                // Reuses the search button's handler: the empty check, hiding the keyboard, and
                // requestSearch. The listener reads mBtnSearch only when a row is tapped, and by
                // then the constructor has assigned it.
                mBtnSearch.performClick();
            }
        });

        mResultListAdapter = new ResultListAdapter(context);
        mSearchResultListView.setAdapter(mResultListAdapter);
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick position:"+position + " id:"+id);
                final HashMap<String, Object> map = mDataSearchResult.get(position);
                // Without a handler the tap is ignored. No message is built.
                if(mHandler != null ) {
                    final DownloadFileInfo info = new DownloadFileInfo();
                    info.fileId = (String)map.get("file_id");
                    info.fileName = (String)map.get("file_name");
                    // parseResult stores file_size as a Long, passing 0L to Utils.toLong as the
                    // fallback, so this cast matches the stored type.
                    info.fileSize = (Long)map.get("file_size");
                    info.fileUrl = (String)map.get("file_url");
                    info.fileMD5 = (String)map.get("file_md5");
                    info.thumbNailUrl = (String)map.get("thumb_nail_url");
                    info.title = (String)map.get("title");
                    info.author = (String)map.get("author");
                    info.publishing = (String)map.get("publishing");
                    info.desc = (String)map.get("desc");

                    // The message goes to whichever Handler setHandler supplied. It carries
                    // MSG_ADD_DOWNLOAD_FILE in what and the filled DownloadFileInfo in obj.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MainActivity.MSG_ADD_DOWNLOAD_FILE;
                    msg.obj = info;
                    msg.sendToTarget();
                }
            }
        });

        // This view is its own TextWatcher. Only afterTextChanged acts; the other two callbacks
        // are empty.
        mClearEditText.addTextChangedListener(this);

        mBtnSearch = (Button)findViewById(R.id.btn_search);
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable query = mClearEditText.getText();
                // TextUtils.isEmpty checks only for null or zero length, so a query made only of
                // spaces is still sent.
                if(!TextUtils.isEmpty(query)) {
                    Log.v(TAG, "Search query:"+ query.toString());
                    InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the button's window token to close the soft keyboard before the
                    // progress dialog appears.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    requestSearch(query.toString());
                }
            }
        });

    }

    /**
     * Reports page start and page end to the analytics agent each time the view's visibility
     * changes. Showing the view starts a page and any other visibility ends it.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            MobclickAgent.onPageStart(StatisticsType.SEARCHS_VIEW);
        } else {
            MobclickAgent.onPageEnd(StatisticsType.SEARCHS_VIEW);
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Creates the suggestion list before its adapter exists, then starts the "local" load. That
     * load's onPostExecute schedules the "server" refresh.
     */
    private void initSearchRecommentListViewData() {
        mDataSearchRecomment = new ArrayList<HashMap<String, Object>>();
        requestSuggest("local");
    }

    private void initSearchResultListViewData() {
        mDataSearchResult = new ArrayList<HashMap<String, Object>>();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the box returns to the suggestion panel. Typing text does not show the results
        // panel; only a finished search does that.
        if(TextUtils.isEmpty(s)) {
            mSearchRecommentView.setVisibility(View.VISIBLE);
            mSearchResultView.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the dialog once and reuses it on later searches. If the user cancels it,
     * cancel(false) lets the running request finish. AsyncTask then skips onPostExecute, so the
     * results are never parsed or shown.
     */
    private void showProgressDlg() {
        if(mProgressDlgSearching == null){
            mProgressDlgSearching = new ProgressDialog(mContext);
            mProgressDlgSearching.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDlgSearching.setTitle("");
            mProgressDlgSearching.setMessage("正在查询...");
            mProgressDlgSearching.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(mSearchAsyncTask != null) {
                        mSearchAsyncTask.cancel(false);
                    }
                }
            });
        }
        if(mProgressDlgSearching != null) {
            mProgressDlgSearching.show();
        }
    }

    private void hideProgressDlg() {
        if(mProgressDlgSearching != null){
            mProgressDlgSearching.dismiss();
        }
    }

    private void notifySuggestListViewSetChanged() {
        if( mSuggestListAdapter != null ) {
            mSuggestListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates a new task for every call, because an AsyncTask instance can be executed only once.
     */
    private void requestSuggest(String mode) {
        mSuggestAsyncTask = new SuggestAsyncTask();
        mSuggestAsyncTask.execute(mode);
    }

    private void notifyResultListViewSetChanged() {
        if( mResultListAdapter != null ) {
            mResultListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates a new task for every search for the same reason: an AsyncTask cannot be executed
     * twice. The field is then replaced so a dialog cancel targets this task.
     */
    private void requestSearch(String keyword) {
        mSearchAsyncTask = new SearchAsyncTask();
        mSearchAsyncTask.execute(keyword);
    }

    /**
     * Caches a suggestion row's two TextViews in the row's tag, so recycled rows skip
     * findViewById.
     */
    private class SuggestListViewHolder {
        public TextView text;
        public TextView date;
    }

    private class SuggestListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public SuggestListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mDataSearchRecomment.size();
        }

        /**
         * Returns the position itself rather than the row map. The click listeners index the data
         * list directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            SuggestListViewHolder holder;
            // Inflates a row and its holder only when the ListView has no recycled view to offer.
            // A recycled view gets its holder back from the tag.
            if(convertView == null) {
                vi = mInflater.inflate(R.layout.list_view_suggest_row, null);
                holder = new SuggestListViewHolder();
                holder.text = (TextView) vi.findViewById(R.id.title);
                holder.date = (TextView) vi.findViewById(R.id.create_date);

                vi.setTag(holder);
            }else{
                holder = (SuggestListViewHolder) vi.getTag();
            }

            final HashMap<String, Object> map = mDataSearchRecomment.get(position);

            holder.text.setText((String) map.get("title"));
            // Fills the latest_update format string with file_date. SuggestAsyncTask.parseResult
            // has already turned that date into yyyy-MM-dd, or into "" when it could not be
            // parsed. With a format of "Updated: %s", an empty date shows just "Updated: ".
            holder.date.setText(String.format(getResources().getString(R.string.latest_update), map.get("file_date")));

            return vi;
        }
    }

    private class ResultListViewHolder {
        public TextView title;
        public TextView author;
    }

    /**
     * Same recycling pattern as SuggestListAdapter, over mDataSearchResult. Each row shows title
     * with desc on one line and author with publishing on the other.
     */
    private class ResultListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public ResultListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mDataSearchResult.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;

            ResultListViewHolder holder;
            // Inflates the row and holder only when no recycled view is passed in; otherwise the
            // holder comes back from the tag.
            if(convertView == null){
                vi = mInflater.inflate(R.layout.list_view_result_row, null);

                holder = new ResultListViewHolder();
                holder.title = (TextView)vi.findViewById(R.id.title);
                holder.author = (TextView)vi.findViewById(R.id.author);

                vi.setTag(holder);
            }else{
                holder = (ResultListViewHolder)vi.getTag();
            }

            final HashMap<String, Object> map = mDataSearchResult.get(position);
            final String title = (String)map.get("title");
            final String author = (String)map.get("author");
            final String publishing = (String)map.get("publishing");
            final String desc = (String)map.get("desc");
            holder.title.setText(title + " " +desc);
            holder.author.setText(author + " " + publishing);

            Log.v(TAG, "Searchs getView position: " + position + " fileId:" + map.get("file_id"));

            return vi;
        }
    }

    /**
     * Takes one keyword. It shows a spinner, sends the request on a worker thread, then parses the
     * reply and switches to the results panel on the main thread.
     */
    private class SearchAsyncTask extends AsyncTask<String, Integer, String> {

        /**
         * Produces a UTF-8, standalone XML document: root, then request, then keyword. Inside
         * keyword is a title holding the keyword as CDATA, and an empty author element. The
         * keyword is percent-encoded first, so "java book" is written as "java%20book".
         */
        protected String getQueryXml(String keyword) {
            // 创建一个新的字符串
            StringWriter stringWriter  = new StringWriter();
            String keywordEncode = Uri.encode(keyword);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(stringWriter);//设置输出为流
                //设置开始
                serializer.startDocument("utf-8", true);

                serializer.startTag(null, "root");
                //开始写request内容
                serializer.startTag(null, "request");
                    serializer.startTag(null, "keyword");
                    serializer.startTag(null, "title");
                        serializer.cdsect(keywordEncode);
                    serializer.endTag(null, "title");
                    serializer.startTag(null, "author");
                    serializer.endTag(null, "author");
                    serializer.endTag(null, "keyword");
                //结束写数据
                serializer.endTag(null, "request");
                serializer.endTag(null, "root");
                //写完了
                serializer.endDocument();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return stringWriter.toString();
        }

        // AES 加密操作
        protected String encodeString(String str){
            try {
                byte[] encryptResult = CryptoUtils.AES.encrypt(CRYPTO_KEY, str.getBytes());
                if(encryptResult != null) {
                    return HashUtils.base64Encode(encryptResult);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        // AES 解密操作
        protected String decodeString(String str) {
            try {
                byte[] encryptResult = HashUtils.base64Decode(str.getBytes());
                if(encryptResult != null) {
                    byte[] xmlResult = CryptoUtils.AES.decrypt(CRYPTO_KEY, encryptResult);
                    if (xmlResult != null) {
                        return new String(xmlResult);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected String doRequestLocal() {
            InputStream in = getResources().openRawResource(R.raw.response);
            return Utils.getTextFromStream(in);
        }

        /**
         * The POST body is "data=" followed by the XML text, sent with a form-urlencoded content
         * type. It returns the reply text, or null when the URL is malformed or any I/O step
         * fails.
         */
        protected String doRequestServer(String keyword) {
            String xmlRequestBody = getQueryXml(keyword);
            String xmlRequestBodyEncode = "data="+xmlRequestBody;
            Log.v(TAG, "xmlRequestBody:"+xmlRequestBody);
            Log.v(TAG, "xmlRequestBodyEncode:"+xmlRequestBodyEncode);
            HttpURLConnection conn = null;
            try {

                URL url = new URL(URL_SEARCH);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The connection is opened explicitly before the body is written and the reply is
                // read from the same connection.
                conn.connect();

                DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                outStream.writeBytes(xmlRequestBodyEncode);
                outStream.flush();
                outStream.close();

                // Reading the input stream waits for the server's reply to the body written above.
                InputStream in = conn.getInputStream();
                String queryResultXml = Utils.getTextFromStream(in);

                return queryResultXml;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // doInBackground runs off the main thread, so the network-failure toast is posted
                // to the main looper to be shown.
                Handler mainHandler = new Handler(mContext.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, mContext.getString(R.string.tips_network_disconnect), Toast.LENGTH_SHORT).show();
                    }
                });

            } finally {
                // Runs on both the success and the failure path. On success the reply has already
                // been read into a String before the connection is closed.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        /**
         * Clears the old results first, so a null reply leaves the list empty. The XML is walked
         * flatly: a start tag "item" begins a new map, known child elements fill it by name, and
         * the matching end tag appends it. nextText moves the parser to the child's end tag, so
         * that end tag never reaches the switch. A parse error keeps the items added before it.
         * For example, "<root><item><title>A</title><file_size>12</file_size></item></root>" gives
         * one map {title=A, file_size=12L}.
         */
        protected void parseResult(String result) {
            mDataSearchResult.clear();
            if (result == null) {
                return;
            }
            HashMap<String, Object> map = null;
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new StringReader(result));
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            if ("item".equals(tag)) {
                                map = new HashMap<String, Object>();
                            } else if ("file_id".equals(tag)) {
                                map.put("file_id", parser.nextText());
                            } else if ("file_name".equals(tag)) {
                                map.put("file_name", parser.nextText());
                            } else if ("file_size".equals(tag)) {
                                // Stored as a Long so the result click handler can cast it.
                                // Utils.toLong is given 0L as its fallback.
                                map.put("file_size", Utils.toLong(parser.nextText(), 0L));
                            } else if ("file_url".equals(tag)) {
                                map.put("file_url", parser.nextText());
                            } else if ("file_md5".equals(tag)) {
                                map.put("file_md5", parser.nextText());
                            } else if ("thumb_nail_url".equals(tag)) {
                                map.put("thumb_nail_url", parser.nextText());
                            } else if ("title".equals(tag)) {
                                map.put("title", parser.nextText());
                            } else if ("author".equals(tag)) {
                                map.put("author", parser.nextText());
                            } else  if ("publishing".equals(tag)) {
                                map.put("publishing", parser.nextText());
                            } else if ("desc".equals(tag)) {
                                map.put("desc", parser.nextText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            String endTag = parser.getName();
                            if("item".equals(endTag)){
                                // An item joins the list only when its closing tag is reached.
                                mDataSearchResult.add(map);
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the spinner shows for the whole
         * request.
         */
        @Override
        protected void onPreExecute() {
            showProgressDlg();
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first argument is used; requestSearch always passes exactly one keyword.
            final String keyword = params[0];
            Log.v(TAG, "doInBackground:" + keyword);

            String xmlResult = doRequestServer(keyword);

            return xmlResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        /**
         * Runs on the main thread and only if the task was not cancelled. It parses the reply,
         * refreshes the list and hides the spinner. The results panel is shown even when the reply
         * was null and the list is empty.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.v(TAG, "queryResultXml:" + result);
            parseResult(result);
            notifyResultListViewSetChanged();
            hideProgressDlg();
            mSearchRecommentView.setVisibility(View.GONE);
            mSearchResultView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the modes "local" and "server". Any other mode yields "", which onPostExecute
     * ignores.
     */
    private class SuggestAsyncTask extends AsyncTask<String, Integer, String> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask orders these two calls,
         * so the main thread sees the value set on the worker thread.
         */
        String mRequestMode = "";

        /**
         * Reads the cache that server mode writes to private app storage. If that file is not
         * there yet, it falls back to the bundled raw response.
         */
        protected String doRequestLocal() {
            InputStream in;
            try {
                in = mContext.openFileInput("latest_books.xml");
            }catch (FileNotFoundException e) {
                e.printStackTrace();
                in = getResources().openRawResource(R.raw.response);
            }
            return Utils.getTextFromStream(in);
        }

        /**
         * Plain GET of the latest-books list. It returns "" instead of null on failure, so the
         * isEmpty checks in doInBackground and onPostExecute can treat a failure as "nothing to
         * show".
         */
        protected String doRequestServer() {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(URL_LATEST);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);

                conn.connect();

                InputStream in = conn.getInputStream();
                String queryResultXml = Utils.getTextFromStream(in);

                return queryResultXml;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return "";
        }


        /**
         * Same flat item parsing as the search task, plus file_date. Unlike the search parse, a
         * null input returns before clearing, so the old suggestions stay.
         */
        protected void parseResult(String result) {
            if (result == null) {
                return;
            }
            mDataSearchRecomment.clear();
            HashMap<String, Object> map = null;
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new StringReader(result));
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            if ("item".equals(tag)) {
                                map = new HashMap<String, Object>();
                            } else if ("file_id".equals(tag)) {
                                map.put("file_id", parser.nextText());
                            } else if ("file_name".equals(tag)) {
                                map.put("file_name", parser.nextText());
                            } else if ("file_size".equals(tag)) {
                                map.put("file_size", Utils.toLong(parser.nextText(), 0L));
                            } else if ("file_url".equals(tag)) {
                                map.put("file_url", parser.nextText());
                            } else if ("file_md5".equals(tag)) {
                                map.put("file_md5", parser.nextText());
                            } else if ("thumb_nail_url".equals(tag)) {
                                map.put("thumb_nail_url", parser.nextText());
                            } else if ("title".equals(tag)) {
                                map.put("title", parser.nextText());
                            } else if ("author".equals(tag)) {
                                map.put("author", parser.nextText());
                            } else  if ("publishing".equals(tag)) {
                                map.put("publishing", parser.nextText());
                            } else if ("desc".equals(tag)) {
                                map.put("desc", parser.nextText());
                            } else if("file_date".equals(tag)) {
                                String strDate = parser.nextText();
                                // When parseDate returns null, "" is stored so the row's date slot
                                // is empty rather than missing.
                                Date date = DateTimeUtils.parseDate(strDate);
                                if(date != null) {
                                    // Re-formats the parsed time, in milliseconds, with the
                                    // pattern yyyy-MM-dd for display.
                                    strDate = DateTimeUtils.formatGMTUnixTime(date.getTime(), "yyyy-MM-dd");
                                    map.put("file_date", strDate);
                                }else{
                                    map.put("file_date", "");
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            String endTag = parser.getName();
                            if("item".equals(endTag)){
                                mDataSearchRecomment.add(map);
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            final String requestMode = params[0];
            mRequestMode = requestMode;
            Log.v(TAG, "doInBackground:" + requestMode);
            String xmlResult = "";
            // "local" reads from storage; "server" fetches over the network and then updates the
            // cache.
            if("local".equals(requestMode)) {
                xmlResult = doRequestLocal();
            }else if("server".equals(requestMode)){
                xmlResult = doRequestServer();
                // Only a non-empty reply overwrites the cache, so a failed fetch keeps the
                // previous file for the next local load.
                if(!xmlResult.isEmpty()){
                    try{
                        // MODE_PRIVATE replaces any existing cache file with the new reply.
                        FileOutputStream out = mContext.openFileOutput("latest_books.xml", Context.MODE_PRIVATE);
                        Utils.saveTextToStream(out, xmlResult);
                    }catch(FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            return xmlResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result, such as a failed server fetch, leaves the current list untouched
            // and schedules no refresh.
            if(result == null || result.isEmpty()) {
                return;
            }
            parseResult(result);
            notifySuggestListViewSetChanged();
            // Only a successful local load schedules a server fetch, and server mode never
            // schedules another, so each local load triggers at most one refresh.
            if(mRequestMode.equals("local")) {
                // A Handler built with no looper argument binds to the current thread's looper.
                // That is the main thread here, because onPostExecute runs there.
                Handler handler = new Handler();

                // Refresh the locally cached list from the server shortly after
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestSuggest("server");
                    }
                }, 2000);
            }
            // Cleared once the result is handled, so a later read cannot mistake this run's mode
            // for a new one.
            mRequestMode = "";
        }
    }
}
