/*
 * Records a short video with CustomCameraView, uploads the file on a background thread and returns
 * a JSON result to the launching screen. onCreate reads callBackId, type and uploadUrl from the
 * launching Intent. recordSuccess hands the file to uploadFile, which shows a progress dialog and
 * runs upload through RxJavaUtil. upload sends the file synchronously through UploadMediaManager
 * and serializes fields read back from the CameraContext. On non-empty JSON, uploadSuccess sets
 * RESULT_OK and finishes. progressDialog is the state shared by showProgressDialog and
 * closeProgressDialog.
 */
package com.prinodex.app.frame.video

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.prinodex.app.frame.MainApplication
import com.prinodex.app.frame.R
import com.prinodex.app.frame.flowcamera.CustomCameraView
import com.prinodex.app.frame.flowcamera.listener.FlowCameraListener
import com.prinodex.app.frame.flowcamera.util.LogUtil
import com.prinodex.app.frame.upload.manager.UploadMediaManager
import com.prinodex.app.frame.upload.model.CameraContext
import com.prinodex.app.frame.upload.model.UploadMediaFile
import com.prinodex.app.frame.util.GsonUtils
import com.prinodex.app.frame.util.RxJavaUtil

import java.io.File
import java.util.UUID

class RecordActivity : AppCompatActivity() {
    /**
     * Returned unchanged to the caller in uploadSuccess and copied into each CameraContext.
     */
    private var callBackId: String? = null
    private var type: String? = null
    private var uploadUrl: String? = null
    private var hintTextView: TextView? = null
    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        callBackId = intent.getStringExtra("callBackId")
        type = intent.getStringExtra("type")
        uploadUrl = intent.getStringExtra("uploadUrl")
        val flowCameraView: CustomCameraView = findViewById(R.id.flowCamera)
        flowCameraView.setBindToLifecycle(this)
        flowCameraView.setCaptureMode(258)
        // 最长录制时间
        flowCameraView.setRecordVideoMaxTime(15)
        flowCameraView.setFlowCameraListener(object : FlowCameraListener {
            // A photo capture finishes without calling setResult, so the caller receives the
            // default canceled result.
            override fun captureSuccess(file: File) {
                finish()
            }

            override fun recordSuccess(file: File) {
                uploadFile(file)
            }

            // Errors are only logged; the screen stays open so the user can try again.
            override fun onError(videoCaptureError: Int, message: String, cause: Throwable?) {
                LogUtil.e(videoCaptureError.toString() + "----" + message + "---" + cause)
            }
        })
        flowCameraView.setLeftClickListener {
            finish()
        }
    }

    fun uploadFile(file: File) {
        // The dialog cannot be cancelled, so it stays up until onFinish or onError closes it.
        hintTextView = showProgressDialog()
        if (hintTextView != null) {
            hintTextView!!.setText("保存中")
        }
        RxJavaUtil.run(object : RxJavaUtil.OnRxAndroidListener<String> {
            @Throws(Throwable::class)
            override fun doInBackground(): String {
                // upload returns an empty string rather than null when the upload fails, and
                // onFinish treats that as failure.
                return upload(file.absolutePath)!!
            }

            override fun onFinish(result: String?) {
                closeProgressDialog()
                // Empty JSON means uploadFileImmediately returned false, so the user sees the
                // failure toast and the screen stays open.
                if (!TextUtils.isEmpty(result)) {
                    uploadSuccess(result)
                } else {
                    Toast.makeText(applicationContext, "视频保存失败", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(e: Throwable) {
                closeProgressDialog()
                Toast.makeText(applicationContext, "视频保存失败", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Runs on the background thread and blocks until uploadFileImmediately returns. A new random
     * media id is made on each call, so a second attempt never reuses the first id.
     */
    fun upload(videoPath: String?): String? {
        val mediaId = UUID.randomUUID().toString() // 媒体id
        val cameraContext = CameraContext()
        cameraContext.callbackId = callBackId
        cameraContext.mediaId = mediaId
        cameraContext.filePathName = videoPath
        cameraContext.type = type
        cameraContext.sourceType = 4
        cameraContext.uploadUrl = uploadUrl

        val uploadMediaFile = UploadMediaFile(cameraContext.mediaId, cameraContext.type,
            cameraContext.filePathName, cameraContext.uploadUrl)
        // 上传文件
        val uploaded = UploadMediaManager.getInstance(MainApplication.getMainApp()).uploadFileImmediately(uploadMediaFile,
            cameraContext)
        var jsonText = ""
        // attachId and url are read from cameraContext only after the upload call. A success
        // yields JSON with four keys: result "success", mediaid, attachid and location.
        if (uploaded) {
            val map = HashMap<String, String>()
            map["result"] = "success"
            map["mediaid"] = cameraContext.mediaId
            map["attachid"] = cameraContext.attachId
            map["location"] = cameraContext.url
            jsonText = GsonUtils.objToJson(map)
        }
        Log.e("jsonText", jsonText)
        return jsonText
    }

    /**
     * The result Intent carries the callback id and the JSON. setResult must run before finish for
     * the caller to receive them.
     */
    fun uploadSuccess(json: String?) {
        val intent = Intent()
        intent.putExtra("callackId", callBackId)
        intent.putExtra("return_json", json)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * 显示进度框.
     */
    fun showProgressDialog(): TextView? {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        // Back presses cannot dismiss the dialog, so only closeProgressDialog removes it.
        builder.setCancelable(false)
        val customView: View = View.inflate(this, R.layout.dialog_loading, null)
        builder.setView(customView)
        val progressBar: ProgressBar = customView.findViewById(R.id.pb_loading)
        val hintText: TextView = customView.findViewById(R.id.tv_hint)
        // indeterminateTintList exists only from API 21, so older devices keep the default bar
        // colour.
        if (Build.VERSION.SDK_INT >= 21) {
            progressBar.indeterminateTintList = ContextCompat.getColorStateList(this, R.color.blue)
        }
        progressDialog = builder.create()
        progressDialog!!.show()
        return hintText
    }

    /**
     * 关闭进度框.
     */
    fun closeProgressDialog() {
        // Any exception from dismiss is printed and swallowed, so the toast or result steps after
        // it still run.
        try {
            if (progressDialog != null) {
                progressDialog!!.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
