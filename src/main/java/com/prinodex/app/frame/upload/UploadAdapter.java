/*
 * Binds upload tasks to list rows, showing each row's file name, a thumbnail from the upload
 * directory and an animated progress bar. When a completed task's progress animation first ends,
 * the row swaps its bar for a message and slides left while fading. It then collapses to 1 pixel
 * high and becomes GONE. A GONE row is restored to full size and visibility at the end of a later
 * progress animation, so recycled views can show other tasks. The task's anima flag limits the
 * hide to once per task.
 */
package com.prinodex.app.frame.upload;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.adapter.CommonAdapter;
import com.prinodex.app.frame.adapter.CommonViewHolder;
import com.prinodex.app.frame.upload.model.UploadTask;
import com.prinodex.app.frame.util.FileUtil;

import java.io.File;
import java.util.List;

public class UploadAdapter extends CommonAdapter<UploadTask> {
	
	/**
	 * The first entries restore a row and the last entries are its final hidden state, so both
	 * ends of these arrays are read by index.
	 */
	private float[] translationX = {0f,-300f,-900f};	// 动画平移
	private float[] alpha = {1f,0f};					// Item 透明度
	
	class UploadViewHolder extends CommonViewHolder{
		TextView title;
		ImageView img;
		ProgressBar progressBar;
		TextView msg;
	}
	
	public UploadAdapter(Context mContext, List<UploadTask> mlist, int vid) {
		super(mContext, mlist, vid);
	}
	
	@Override
	protected View setViewData(CommonViewHolder holder, final View item, final UploadTask task) {
		final UploadViewHolder viewHolder = (UploadViewHolder) holder;
		String fileName = new File(task.getMediaFile().getFilePathname()).getName();
		viewHolder.title.setText(fileName);
		// The thumbnail is looked up by file name in the upload directory, not at the original
		// path. decodeFile returns null if it cannot decode the file, which leaves the ImageView
		// empty.
		Bitmap bitmap = BitmapFactory.decodeFile(FileUtil.getUploadFileDir() + File.separator + fileName);
		viewHolder.img.setImageBitmap(bitmap);
		
		// A progress of 0 is set directly without animating, so the bar resets at once.
		if(task.getProgress() == 0) {
			viewHolder.progressBar.setProgress(task.getProgress());
		}else {
			// Uses three keyframes: the current value, the midpoint and the target. For example,
			// going from 20 to 80 the bar passes through 50.
			final ObjectAnimator anima = ObjectAnimator.ofInt(viewHolder.progressBar, "progress", new int[] {
					viewHolder.progressBar.getProgress(),
					(viewHolder.progressBar.getProgress() + task.getProgress()) / 2,
					task.getProgress()
			});
			anima.setDuration(500);
			anima.setInterpolator(new DecelerateInterpolator());
			anima.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) { }
				@Override
				public void onAnimationRepeat(Animator animation) { }
				@Override
				public void onAnimationEnd(Animator animation) {
					// The anima flag keeps the hide to a single run per task, even though the row
					// is rebound on every refresh.
					if(task.isCompleted() && !task.isAnima()) {
						task.setAnima(true);
						viewHolder.msg.setVisibility(View.VISIBLE);
						viewHolder.progressBar.setVisibility(View.GONE);
						hideItem(item,viewHolder);
					}
					// hideItem sets GONE only when its own 720 ms animation ends, so this check
					// does not undo a hide started just above. It resets only rows that were
					// hidden earlier.
					if(item.getVisibility() == View.GONE) {
						viewHolder.msg.setVisibility(View.GONE);
						viewHolder.progressBar.setVisibility(View.VISIBLE);
						item.setTranslationX(translationX[0]);
						item.setAlpha(alpha[0]);
						item.setVisibility(View.VISIBLE);
						item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
					}
				}
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			anima.start();
		}
		return item;
	}

	private void hideItem(final View item, UploadViewHolder holder) {
		ObjectAnimator translationAnima = ObjectAnimator.ofFloat(item, "translationX", translationX);
		ObjectAnimator alphaAnima = ObjectAnimator.ofFloat(item, "alpha", alpha);
		AnimatorSet set = new AnimatorSet();
		set.play(translationAnima).with(alphaAnima);
		set.setDuration(720);
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {}
			@Override
			public void onAnimationRepeat(Animator arg0) {}
			@Override
			public void onAnimationEnd(Animator arg0) {
				item.setTranslationX(translationX[translationX.length-1]);
				item.setAlpha(alpha[alpha.length-1]);
				// Collapses the row to 1 pixel high and hides it. setViewData restores
				// WRAP_CONTENT height when the row next finishes a progress animation.
				item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,1));
				item.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		set.start();
		
	}

	@Override
	protected CommonViewHolder getViewHolder(View v) {
		// Finds the four row views once, so setViewData can reuse them on every bind.
		UploadViewHolder holder = new UploadViewHolder();
		holder.title = v.findViewById(R.id.file_title);
		holder.img = v.findViewById(R.id.iv);
		holder.msg = v.findViewById(R.id.tv_show_upload);
		holder.progressBar = v.findViewById(R.id.probar);
		return holder;
	}
}
