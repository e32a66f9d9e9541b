/*
 * Lists the FileInfo records stored with LitePal and lets the user pick files to share, open or
 * delete; records with status 1 are left out. A timer thread loads the records and passes the
 * result to the main thread through handler, which replaces the progress bar with either the list
 * or the empty image. The header button switches between browse mode, where a tap marks a single
 * file, and edit mode, where taps toggle marks and the bottom bar offers check-all and delete. A
 * delete runs on its own timer thread and then schedules a new query, so the list is rebuilt from
 * the database rather than edited in place.
 */
package com.prinodex.app.frame.file;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.download.model.FileInfo;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.swipe.app.SwipeBackActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.LitePal;

public class FileListActivity extends SwipeBackActivity implements Handler.Callback, View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Negative values passed to setCheckItemView in place of a row position, so they fall outside
	 * the range of row indexes.
	 */
	private static final int CANCEL_ALL_INDEX = -1;
	private static final int CHECK_ALL_INDEX = -2;
	private LinearLayout ll_bar;
	private ImageView iv_nofile;
	private ProgressBar pb;
	private ListView lv;
	private Button btn_check;//全选
	private Button btn_delete;//删除
	private Button btn_share;//分享
	private Button btn_open;//打开
	private Button btn_right;//编辑 or 取消
	private List<FileItem> fileItemList;
	private FileListAdapter adapter;
	private boolean isEditing;	//是否需要编辑
	private boolean isCheckAll; //是否需要全选
	private Dialog dialog;
	/**
	 * Path sent by the caller; choosing a file at this same path in openFile just closes this
	 * screen.
	 */
	private String openPath;
	private Handler handler;
	/**
	 * queryTimer lasts as long as the screen and is reused for every reload, while deleteTimer is
	 * created anew for each delete.
	 */
	private Timer queryTimer;
	private TimerTask queryTimerTask;
	private Timer deleteTimer;
	private TimerTask deleteTimerTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        initView();
        initData();
        super.after();
    }
    
    private void initView(){
    	ll_bar=(LinearLayout) findViewById(R.id.ll_bar);
    	iv_nofile=(ImageView) findViewById(R.id.iv_nofile);
    	pb=(ProgressBar) findViewById(R.id.pb);
    	lv=(ListView) findViewById(R.id.lv);
    	btn_check=(Button) findViewById(R.id.btn_check);
    	btn_share=(Button) findViewById(R.id.btn_share);
    	btn_open=(Button) findViewById(R.id.btn_open);
    	btn_delete=(Button) findViewById(R.id.btn_delete);
    	// Check-all and delete show only in edit mode; toggleEditMode swaps them with share and
    	// open.
    	btn_check.setVisibility(View.GONE);
		btn_delete.setVisibility(View.GONE);
    	
		btn_check.setOnClickListener(this);
		btn_share.setOnClickListener(this);
		btn_open.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
    	findViewById(R.id.left).setOnClickListener(this);
    	((TextView)findViewById(R.id.title)).setText(R.string.file_manager);
    	findViewById(R.id.right).setVisibility(View.GONE);
    	btn_right=(Button) findViewById(R.id.btn_right);
    	btn_right.setText(R.string.editor);
    	btn_right.setOnClickListener(this);
    }
    
    private void initData(){
    	// May be null when the caller sends no path, and then openFile never matches it, since
    	// String.equals returns false for null.
    	openPath=this.getIntent().getStringExtra("openPath");
    	handler=new Handler(this);
    	queryTimer=new Timer();
    	queryTimerTask=createQueryTimerTask();
    	// A delay of 0 runs the first load at once on the timer thread, and the progress bar stays
    	// up until handleMessage gets the result.
    	queryTimer.schedule(queryTimerTask,0);
    }
    
    /**
     * Cancels any pending query before building a new one. The task runs on the timer thread and
     * reports back through handler: 1 means no records to show, 2 means show fileItemList.
     */
    private TimerTask createQueryTimerTask(){
    	if(queryTimerTask!=null) {
    		queryTimerTask.cancel();
    		queryTimerTask=null;
    	}
    	return new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread, so the database read does not block the UI.
				List<FileInfo> list=LitePal.findAll(FileInfo.class);
				Message msg=new Message();
				if(list==null||list.isEmpty()) msg.what=1;
				else {
					msg.what=2;
					// Filled here and then swapped in whole, so the main thread never reads a
					// list this thread is still filling.
					List<FileItem> items=new ArrayList<FileItem>();
					for(FileInfo file:list){
						int status=file.getStatus();
						// Because these records are skipped, a table that holds only status-1
						// records still shows the empty image.
						if(status==1) continue;
						FileItem item=new FileItem(file);
						items.add(item);
					}
					fileItemList=items;
					if(fileItemList.isEmpty()) msg.what=1;
				}
				handler.sendMessage(msg);
			}
		};
    }
    
    /**
     * Timers are cancelled so no task posts to handler after the screen is gone; the shared
     * reference in DialogUtil is cleared with the dialog. It holds the screen's lock, which a
     * running delete takes to schedule its reload.
     */
    @Override
	protected synchronized void onDestroy() {
		if(queryTimer!=null){
			queryTimer.cancel();
			queryTimer=null;
		}
		if(queryTimerTask!=null){
			queryTimerTask.cancel();
			queryTimerTask=null;
		}
		if(deleteTimer!=null){
			deleteTimer.cancel();
			deleteTimer=null;
		}
		if(deleteTimerTask!=null){
			deleteTimerTask.cancel();
			deleteTimerTask=null;
		}
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
			DialogUtil.setLoadingDialog(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any loading dialog, whether from a delete or from opening a file, is closed as soon as a
		// query result arrives.
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
			DialogUtil.setLoadingDialog(null);
		}
		switch(msg.what){
		case 1:
			showEmpty();
			break;
		case 2:
			showFileList();
			break;
		}
		// Returning false lets the Handler go on to its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}
	
	private void showFileList(){
		pb.setVisibility(View.GONE);
		btn_right.setVisibility(View.VISIBLE);
		// A new adapter is bound on each reload because each query replaces fileItemList with a
		// new list rather than changing the old one.
		adapter=new FileListAdapter(this, fileItemList, R.layout.file_list_item);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setVisibility(View.VISIBLE);
		ll_bar.setVisibility(View.VISIBLE);
	}
	
	private void showEmpty(){
		pb.setVisibility(View.GONE);
		lv.setVisibility(View.GONE);
		ll_bar.setVisibility(View.GONE);
		iv_nofile.setVisibility(View.VISIBLE);
		btn_right.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_check:
			toggleCheckAll();
			break;
		case R.id.btn_share:
			share();
			break;
		case R.id.btn_open:
			openFile();
			break;
		case R.id.btn_delete:
			deleteCheckFile();
			break;
		case R.id.btn_right:
			toggleEditMode();
			break;
		case R.id.left:
			finish();
			break;
		}
	}
	
	/**
	 * 分享文件
	 */
	private void share(){
		List<FileItem> list=getCheckedFileItems();
		if(list.isEmpty()) {
			ToastUtil.toastMiddle(R.string.please_check_one_file);
			return;
		}
		// In browse mode a tap clears every mark before toggling one, and leaving edit mode clears
		// them all, so normally one item is checked here and the first is taken.
		FileItem item=list.get(0);
		FileUtil.shareFile(this, new File(item.getInfo().getPath()),text(R.string.share));
	}
	
	/**
	 * 删除选中的文件
	 */
	private void deleteCheckFile(){
		// Taken before the confirmation dialog opens, so the confirm button deletes exactly the
		// items that were marked when delete was pressed.
		final List<FileItem> list=getCheckedFileItems();
		if(list.isEmpty()) {
			ToastUtil.toastMiddle(R.string.please_check_one_file);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_check_file);
		builder.setNegativeButton(R.string.cancel,  (dialog,which) ->{
			dialog.dismiss();
		});
		builder.setPositiveButton(R.string.sure,  (dialog,which) ->{
			dialog.dismiss();
			delete(list);
		});
		builder.show();
	}
	
	private void delete(final List<FileItem> checkList){
		// This dialog stays open until handleMessage receives the result of the reload that
		// follows the deletion.
		dialog=DialogUtil.getLoadingDialog(this, text(R.string.loading_point), false);
		DialogUtil.setLoadingDialog(dialog);
		dialog.show();
		DialogUtil.setDialogWidth(dialog, 200);
		deleteTimer=new Timer();
		deleteTimerTask=new TimerTask() {
			@Override
			public void run() {
				for(FileItem item:checkList){
					try {
						// Waits 100 ms before each item, so deleting n files takes at least n ×
						// 100 ms; for 5 files that is half a second.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					FileInfo file=item.getInfo();
					// The database row is removed first and then the file on disk; File.delete
					// returns false, without throwing, if the file is already gone.
					file.delete();
					new File(file.getPath()).delete();
				}
				// Reuses queryTimer from initData to reload the list, which also closes the
				// loading dialog. Once onDestroy has dropped the timer nothing is reloaded.
				synchronized(FileListActivity.this){
					if(queryTimer==null) return;
					queryTimerTask=createQueryTimerTask();
					queryTimer.schedule(queryTimerTask, 0);
				}
			}
		};
		deleteTimer.schedule(deleteTimerTask, 0);
	}
	
	/**
	 * 打开文件
	 */
	private void openFile(){
		List<FileItem> list=getCheckedFileItems();
		if(list.isEmpty()) {
			ToastUtil.toastMiddle(R.string.please_check_one_file);
			return;
		}
		FileInfo fileInfo=list.get(0).getInfo();
		// Choosing the file the caller already has open returns to it instead of opening it a
		// second time.
		if(fileInfo.getPath().equals(openPath)) {
			//如果打开的跟之前的相同，返回当前文件
			this.finish();
			return;
		}
		File file = new File(fileInfo.getPath());
		// A missing file loses its record and the list is reloaded, so the row for it disappears.
		if(!file.exists()) {
			ToastUtil.toastMiddle(R.string.file_not_exist);
			fileInfo.delete();
			queryTimerTask=createQueryTimerTask();
			queryTimer.schedule(queryTimerTask,0);
			return;
		}
		// The loading dialog is shown only while TbsShowFileActivity.openCount is 0; onStop or
		// onResume closes it once the viewer covers this screen or returns to it.
		if(TbsShowFileActivity.openCount==0){
			dialog=DialogUtil.getLoadingDialog(this, text(R.string.loading_point), false);
			DialogUtil.setLoadingDialog(dialog);
			dialog.show();
		}
		TbsShowFileActivity.openFile(this, fileInfo.getPath(), fileInfo.getFileName(), fileInfo.getFileType(),null);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to this screen, for example from the viewer, closes any loading dialog left
		// over from openFile.
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
			DialogUtil.setLoadingDialog(null);
		}
	}

	@Override
	protected void onStop() {
		// Leaving the screen closes the dialog, so it is not left showing over the next one.
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
			DialogUtil.setLoadingDialog(null);
		}
		super.onStop();
	}

	/**
	 * 获取选中的FileItem集合
	 */
	private List<FileItem> getCheckedFileItems(){
		// Returns a new list, so callers keep the same selection even if marks change afterwards.
		List<FileItem> list=new ArrayList<FileItem>();
		for(FileItem item:fileItemList){
			if(item.isChecked()) list.add(item);
		}
		return list;
	}
	
	/**
	 * 全选或取消全选
	 */
	private void toggleCheckAll(){
		// isCheckAll decides the action: after check-all the button clears every mark, and
		// otherwise it marks them all; setCheckItemView updates the flag.
		if(isCheckAll) {
			btn_check.setText(R.string.check_all);
			setCheckItemView(CANCEL_ALL_INDEX);
		}
		else {
			btn_check.setText(R.string.anti);
			setCheckItemView(CHECK_ALL_INDEX);
		}
	}
	
	/**
	 * 编辑或取消编辑
	 */
	private void toggleEditMode(){
		ll_bar.setVisibility(View.VISIBLE);
		if(isEditing){
			btn_right.setText(R.string.editor);
			btn_share.setVisibility(View.VISIBLE);
			btn_open.setVisibility(View.VISIBLE);
			btn_check.setVisibility(View.GONE);
			btn_delete.setVisibility(View.GONE);
		}
		else {
			btn_right.setText(R.string.cancel);
			btn_share.setVisibility(View.GONE);
			btn_open.setVisibility(View.GONE);
			btn_check.setVisibility(View.VISIBLE);
			btn_delete.setVisibility(View.VISIBLE);
		}
		// The flag flips only after the buttons are set, so the branches above read the old mode;
		// leaving edit mode clears every mark.
		isEditing=!isEditing;
		if(!isEditing) setCheckItemView(CANCEL_ALL_INDEX);
	}
	
	/**
	 * 设置选中的item或者全选
	 */
	private void setCheckItemView(int position){
		// Nothing can be marked before the first query fills the list, or when the list is empty.
		if(fileItemList==null||fileItemList.isEmpty()) return;
		// A position past the end is moved to the last row: with 3 rows, position 5 becomes 2. The
		// negative values for check-all and clear-all pass through unchanged.
		if(position>=fileItemList.size()) {
			position=fileItemList.size()-1;
		}
		if(position==CANCEL_ALL_INDEX) {//全部取消
			for(FileItem item:fileItemList){
				item.setChecked(false);
			}
			isCheckAll=false;
		}
		else if(position==CHECK_ALL_INDEX) {//全选
			for(FileItem item:fileItemList){
				item.setChecked(true);
			}
			isCheckAll=true;
		}
		else {
			// Any other position toggles that one row; unchecking it clears isCheckAll and resets
			// the check-all button's text.
			FileItem item=fileItemList.get(position);
			item.setChecked(!item.isChecked());
			if(!item.isChecked()){
				isCheckAll=false;
				btn_check.setText(R.string.anti);
			}
		}
		// adapter is set by showFileList, which runs whenever fileItemList is non-empty, so the
		// early return above covers the case with no adapter.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Outside edit mode every mark is cleared first, so the toggle below always turns the
		// tapped row on and leaves it as the only mark.
		if(!isEditing) {
			for(FileItem item:fileItemList){
				item.setChecked(false);
			}
		}
		// The row id is used as the index into fileItemList.
		setCheckItemView((int)id);
	}

}
