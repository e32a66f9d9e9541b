/*
 * Shows the downloader's file list on a swipe-back screen and lets the user check rows and delete
 * them. onCreate attaches the adapter to the list and registers it with FileDownloader for status
 * events, and onDestroy unregisters it. A title-bar button checks or unchecks every row. The
 * adapter reports selection changes through onSelected and onNoneSelect, which show or hide the
 * operation bar. Its delete button passes each selected entry's URL to FileDownloader.delete, and
 * each success reloads the adapter and hides the list once it is empty.
 */
package com.prinodex.app.frame.download;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.ToastUtil;
import com.swipe.app.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;

public class AffixViewActivity extends SwipeBackActivity implements DownloadFileListAdapter.OnItemSelectListener {

    /**
     * Shared by the select-all handler, the delete callbacks and the lifecycle methods; it also
     * owns the row views that select-all reaches into.
     */
    private DownloadFileListAdapter mDownloadFileListAdapter;

    private MainApplication mainApp;
    private LinearLayout mLnlyOperation;
    private Button mBtnDelete;
    private Button mBtnCancelDelete;
    private ListView lvDownloadFileList;
    private ImageButton  left;
    private Button       right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(text(R.string.affix_manage));

        mainApp = (MainApplication) getApplication();

        mLnlyOperation = (LinearLayout) findViewById(R.id.lnlyOperation);
        mBtnDelete = (Button) findViewById(R.id.btnDelete);
        mBtnCancelDelete = (Button) findViewById(R.id.cancelDelete);

        /**
         * 绑定控件
         */
        left = (ImageButton) findViewById(R.id.left);

        right = (Button)         findViewById(R.id.btn_right);

        /**
         * 设置监听器
         */
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The layout's default right view is hidden, and the text button in its place serves as
        // the select-all toggle.
        findViewById(R.id.right).setVisibility(View.GONE);
        right.setVisibility(View.VISIBLE);
        right.setText(text(R.string.check_all));

        lvDownloadFileList = (ListView) findViewById(R.id.lvDownloadFileList);

        mDownloadFileListAdapter = new DownloadFileListAdapter(AffixViewActivity.this);
        lvDownloadFileList.setAdapter(mDownloadFileListAdapter);

        mDownloadFileListAdapter.setOnItemSelectListener(AffixViewActivity.this);
        // Paired with the unregister in onDestroy, so the adapter stops receiving download events
        // once the screen is gone.
        FileDownloader.registerDownloadStatusListener(mDownloadFileListAdapter);

        /**
         * 全选
         */
        right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mode is chosen by the button's current label: only the exact literal "全选"
                // switches to checking all rows, and any other label unchecks them.
                String text = (String) right.getText();
                boolean checked = false;
                if ("全选".equals(text)) {

                    right.setText(text(R.string.anti));
                    checked = true;
                } else {
                    right.setText(text(R.string.check_all));
                    checked = false;
                }
                int count = mDownloadFileListAdapter.getCount();
                // The flag is set before the loop so that rows getView builds later are checked
                // too, not only the cached rows handled below.
                mDownloadFileListAdapter.setAllChecked(checked);
                for (int i = 0; i < count; i++) {
                    try {
                        DownloadFileInfo downloadFileInfo = mDownloadFileListAdapter.getItem(i);
                        String url = downloadFileInfo.getUrl();
                        // Rows are found in the adapter's URL-keyed view cache. A row that has
                        // never been built has no entry, so the lookup throws, the catch logs it,
                        // and the loop stops at that row.
                        View rowView = mDownloadFileListAdapter.getConvertViews().get(url);
                        CheckBox cbSelect = (CheckBox) rowView.findViewById(R.id.cbSelect);
                        // setChecked fires the row's listener in the adapter, which updates the
                        // selection list and calls onSelected or onNoneSelect.
                        cbSelect.setChecked(checked);

                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

            }
        });

        /**
         * 配置各种东西
         */
        super.after();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mDownloadFileListAdapter != null) {

            // Reloads entries from FileDownloader on return. This also rebuilds rows, clears the
            // selection and hides the operation bar through onNoneSelect.
            mDownloadFileListAdapter.updateShow();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        FileDownloader.unregisterDownloadStatusListener(mDownloadFileListAdapter);
    }

    @Override
    public void onSelected(final List<DownloadFileInfo> selectDownloadFileInfos) {

        // The delete listener is replaced on every selection change. The adapter always passes its
        // one live selection list, so a click deletes whatever is selected at that moment.
        mLnlyOperation.setVisibility(View.VISIBLE);

        mBtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passing true deletes the downloaded file along with its download record.
                deleteDownloadFiles(true, selectDownloadFileInfos);
            }

            /**
             * 删除下载文件
             * 
             * @param deleteFile
             *            是否删除文件
             */
            private void deleteDownloadFiles(boolean deleteFile, List<DownloadFileInfo> downloadFileInfos) {

                List<String> urls = new ArrayList<String>();

                for (DownloadFileInfo downloadFileInfo : downloadFileInfos) {
                    // Null entries are skipped, since the adapter stores whatever
                    // FileDownloader.getDownloadFile returned for the URL.
                    if (downloadFileInfo == null) {
                        continue;
                    }

                    urls.add(downloadFileInfo.getUrl());
                }

                // The single and batch paths differ only by the log line, because each URL gets
                // its own delete call and callback.
                if (urls.size() == 1) {
                    fileDeleteOne(deleteFile, urls.get(0));
                } else {
                    Log.e("wlf_deletes", "点击开始批量删除");
                    for (String url : urls) {
                        fileDeleteOne(deleteFile, url);

                    }
                }
            }
        });

        mBtnCancelDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLnlyOperation.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Starts one asynchronous delete. The listener is built per URL, so each file reports its own
     * success or failure toast.
     */
    private void fileDeleteOne(boolean deleteFile, String url) {

        OnDeleteDownloadFileListener listener = new OnDeleteDownloadFileListener() {

            @Override
            public void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileInfo) {
                // 准备删除下载文件
            }

            @Override
            public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileInfo) {
                // 删除下载文件成功
                ToastUtil.toastShort(R.string.already_delete);
                // Reloading clears the adapter's selection and calls onNoneSelect. In a batch, the
                // operation bar therefore hides after the first success.
                updateAdapter();
            }

            @Override
            public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo,
                    OnDeleteDownloadFileListener.DeleteDownloadFileFailReason failReason) {
                // 删除下载文件失败
                ToastUtil.toastShort(text(R.string.delete_error) + downloadFileInfo.getFileName());

                Log.e("wlf", "出错回调，删除" + downloadFileInfo.getFileName() + "失败");

            }
        };

        /**
         * 组件中删除下载的对应文件
         */
        FileDownloader.delete(url, deleteFile, listener);

    }

    private void updateAdapter() {
        if (mDownloadFileListAdapter == null) {
            return;
        }
        /**
         * 更新列表展示
         */
        mDownloadFileListAdapter.updateShow();

        setFileListVisibility();

    }

    @Override
    public void onNoneSelect() {
        // Called when the last checked row is unchecked or when the adapter reloads.
        mLnlyOperation.setVisibility(View.GONE);
    }

    /**
     * 设置文件列表的可见性。自动根据状况显/隐
     */
    private void setFileListVisibility() {

        // An empty adapter makes the list INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        if (mDownloadFileListAdapter == null || mDownloadFileListAdapter.getCount() == 0) {

            lvDownloadFileList.setVisibility(View.INVISIBLE);

        } else {

            lvDownloadFileList.setVisibility(View.VISIBLE);
        }
    }

}
