/*
 * Shows a drawing pad for writing a name, then saves the drawing as a PNG and passes it to an
 * upload helper. In onCreate, the launching intent's JSON "ImageSendModel" extra configures an
 * upload model before the buttons are wired. Commit shows a loading dialog, attaches it to that
 * model, and runs the save and upload on a background thread.
 */
package com.prinodex.app.frame.writename;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.upload.UploadImageTool;
import com.prinodex.app.frame.web.upload.model.ImageSendModel;
import com.prinodex.app.frame.web.upload.model.UploadWriteNameModel;

import java.io.File;
import java.util.UUID;

public class WriteNameActivity extends BaseActivity implements View.OnClickListener {
	private PaintView pv;
	private ImageButton ib_back, ib_clear, ib_commit;
	private String savePath;
	private FrameLayout fl;
	private UploadWriteNameModel uploadModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_pad);
		initValue();
		initView();
	}

	private void initValue() {
		// A random UUID gives each activity instance its own file name, so separate signings never
		// share a path.
		String fileName = "WRITE_" + UUID.randomUUID().toString() + ".png";
		savePath = new File(FileUtil.getWriteNameFileDir(), fileName).getPath();
		ImageSendModel sendModel = GsonUtils.jsonToEntity(getIntent().getStringExtra("ImageSendModel"), ImageSendModel.class);
		uploadModel = new UploadWriteNameModel();
		uploadModel.setActivity(this);
		uploadModel.setUploadUrl(sendModel.getUploadUrl());
		uploadModel.setCallBackId(sendModel.getCallbackId());
		uploadModel.setSourceType(0);
		// Only this request code sets uploadNow to true; any other request code leaves it false.
		boolean isUpload = sendModel.getRequestCode() == JSCommand.REQUEST_CODE_WRITE_NAME_AND_UPLOAD;
		uploadModel.setUploadNow(isUpload);
		uploadModel.setType(sendModel.getType());
		uploadModel.setFilePath(savePath);
		uploadModel.setAddQrcode(sendModel.isAddQRCode());
	}

	private void initView() {
		fl = findViewById(R.id.fl);
		pv = findViewById(R.id.paint);
		ib_commit = findViewById(R.id.ib_commit);
		ib_clear = findViewById(R.id.ib_clear);
		ib_back = findViewById(R.id.ib_back);

		ib_commit.setOnClickListener(this);
		ib_clear.setOnClickListener(this);
		ib_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.ib_clear:
			pv.clearScreen();
			break;
		case R.id.ib_commit:
			savePaint();
			break;
		}

	}

	private void savePaint() {
		final Dialog mLoadingDialog = DialogUtil.getLoadingDialog(this, text(R.string.loading_point));
		mLoadingDialog.show();
		DialogUtil.setDialogWidth(mLoadingDialog, 250);
		// The dialog goes into the model so that code reached through the upload tool has access
		// to it.
		uploadModel.setDialog(mLoadingDialog);
		// Save the drawing and upload it off the UI thread
		new Thread() {
			public void run() {
				// Saving must finish before the upload call, because the model's file path points
				// at this same file.
				pv.saveScreen(new File(savePath));
				UploadImageTool.uploadWriteNamePhoto(uploadModel);
			};
		}.start();
	}
}
