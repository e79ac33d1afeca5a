/*
 * Plays a course video full screen from an intent URI or path and reports study progress to a
 * server. Playback starts once the player is prepared, which also logs a study record and starts a
 * 30-second heartbeat that saves the furthest position reached. Unless the video is marked
 * finished, forward seeking is capped at maxPosition by replacing the media controller's private
 * seek and fast-forward listeners through reflection. Pause and play callbacks keep a resume
 * position and add up watched time. Back press or completion saves the final position, queues a
 * sync task if that save fails, then closes the activity.
 */
package com.valteza.gansu.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.valteza.comm.lowlevel.videoviewcompat.MediaController;
import com.valteza.comm.lowlevel.videoviewcompat.VideoView;
import com.valteza.comm.lowlevel.videoviewcompat.VideoView.PlayPauseListener;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.gansu.ParamBean.MyTaskType;
import com.valteza.gansu.ParamBean.SaveStudyParamBean;
import com.valteza.gansu.R;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.Result;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import java.lang.reflect.Field;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class VideoPlayActivity extends BaseFragmentActivity implements
		OnPreparedListener, OnCompletionListener, PlayPauseListener,
		OnErrorListener {
	MediaController mediaController;

	public static final String CLASSID = "classId";
	public static final String MID = "Mid";
	public static final String CWAREID = "cwareId";
	public static final String COURSEID = "courseId";
	public static final String TITLE = "title";
	public static final String CURRENT_POSITION = "currentPosition";
	public static final String IS_FINISHED = "isFinished";
	public static final String PATH = "path";
	public static final String COURSEWARE_GUID = "courseware_guid";

	private int classId;
	private int cwareId, mid;
	private int courseId;
	/**
	 * Stays -1 when no current user exists, and then every server save is skipped.
	 */
	private int userId = -1;
	private String courseware_guid;
	/**
	 * Resume position in milliseconds: read from the intent, replaced on each pause and cleared to
	 * -1 once onVideoPlay has sought to it.
	 */
	private int currentPosition = -1;
	/**
	 * When true, seeking is unrestricted and the saved position is the current one rather than the
	 * furthest reached.
	 */
	private boolean isFinished = false;
	/**
	 * Milliseconds of playback summed from the chronometer base at each pause.
	 */
	private int totalTime;
	/**
	 * Position in whole seconds sent to the server.
	 */
	private int convertTime;
	VideoView videoView;

	/**
	 * Closing goes through this handler so that a failed save can keep the progress dialog up for
	 * 3 seconds before finishing.
	 */
	Handler finishHandler = new Handler() {
		public void handleMessage(Message msg) {
			hideProgressDialog();
			finish();
		};
	};
	SyncTaskHelper syncTaskHelper;

	/**
	 * 类似心跳的，定时保存播放进度
	 */
	AutoSaveHandler autoSaveHandler = new AutoSaveHandler();

	/**
	 * Each message saves progress once and schedules the next one 30 seconds later; onError and
	 * finishPlay end the loop with removeMessages(0).
	 */
	class AutoSaveHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (isFinished) {
				convertTime = videoView.getCurrentPosition() / 1000;
			} else {
				// Saving the larger value keeps a backward seek from lowering the record: with
				// maxPosition 120000 and current position 90000, 120 is sent.
				convertTime = (int) (Math.max(maxPosition,
						videoView.getCurrentPosition()) / 1000);
			}
			Log.d("VideoPlayActivity", "AutoSaveHandler" + convertTime);
			// The heartbeat ignores both the result and any error.
			if (userId != -1) {
				ClientApiProvider
						.getInstance()
						.getClientApi()
						.saveStudyLastTime(classId, courseId, courseware_guid,
								convertTime, userId,
								GlobalSession.getSessionId())
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Observer<Result>() {

							@Override
							public void onCompleted() {

							}

							@Override
							public void onError(Throwable e) {

							}

							@Override
							public void onNext(Result t) {

							}
						});
			}
			sendEmptyMessageDelayed(0, 30 * 1000);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.videoplay);

		User user = User.getCurrentUser(MySQLiteManager.getInstance()
				.getBriteDatabase());
		if (user != null)
			userId = (int) user.userId();

		syncTaskHelper = (SyncTaskHelper) getSystemService("synctask_service");
		// The chronometer is never added to a layout; only its start, stop and base time are used
		// as a clock.
		chronometer = new Chronometer(this);
		classId = getIntent().getIntExtra(CLASSID, -1);
		courseId = getIntent().getIntExtra(COURSEID, -1);
		cwareId = getIntent().getIntExtra(CWAREID, -1);
		mid = getIntent().getIntExtra(MID, -1);
		courseware_guid = getIntent().getStringExtra(COURSEWARE_GUID);

		currentPosition = getIntent().getIntExtra(CURRENT_POSITION, -1);
		// The furthest reachable position starts at the resume point, so the learner can seek
		// straight back to it.
		maxPosition = currentPosition;
		isFinished = getIntent().getBooleanExtra(IS_FINISHED, false);

		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setOnPreparedListener(this);
		videoView.setPlayPauseListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
		mediaController = new MediaController(this);
		// If either private field is missing, the exception is printed and the controller keeps
		// its default, unrestricted listeners.
		try {
			Field f = MediaController.class
					.getDeclaredField("mSeekListener");
			f.setAccessible(true);
			final OnSeekBarChangeListener mSeekListener = (OnSeekBarChangeListener) f
					.get(mediaController);

			f.set(mediaController, new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					mSeekListener.onStopTrackingTouch(seekBar);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					mSeekListener.onStartTrackingTouch(seekBar);
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromuser) {
					// Finished videos pass every change to the controller's own listener.
					if (isFinished) {
						mSeekListener.onProgressChanged(seekBar, progress,
								fromuser);
						return;
					}
					if (fromuser) {
						/**
						 * 把拖动进度换算成毫秒，且不超过已播放到的最大位置
						 */
						long duration = videoView.getDuration();
						// Progress is on a 0 to 1000 scale: with duration 600000 and progress 500
						// the target is 300000, then clamped to a maxPosition of, say, 200000.
						long newposition = (duration * progress) / 1000L;
						Log.d("VideoPlayActivity", String.format(
								"newPosition=%s,maxPosition=%s", newposition,
								maxPosition));
						newposition = Math.min(newposition, maxPosition);
						// A seek happens only when the target is more than 10 seconds from the
						// current position, so small drags do not move playback.
						if (Math.abs(newposition - videoView.getCurrentPosition()) > 10000) {
							videoView.seekTo((int) newposition);
							mediaController.setProgress();
						}
					} else {
						// Progress changes not made by the user come from playback itself, and
						// these are the only place maxPosition grows.
						long position = videoView.getCurrentPosition();
						Log.d("VideoPlayActivity", String.format(
								"maxPosition=%s,position=%s", maxPosition,
								position));
						maxPosition = Math.max(maxPosition, position);
					}

				}
			});

			// Fast forward moves 15 seconds only if that stays below maxPosition: at 100000 with
			// maxPosition 110000, 115000 is refused and playback stays put.
			f = MediaController.class.getDeclaredField("mFfwdListener");
			f.setAccessible(true);
			final OnClickListener mOnClickListener = (OnClickListener) f
					.get(mediaController);
			f.set(mediaController, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isFinished) {
						mOnClickListener.onClick(v);
						return;
					}
					int pos = videoView.getCurrentPosition();
					pos += 15000; // milliseconds
					if (pos < maxPosition) {
						videoView.seekTo(pos);
						mediaController.setProgress();
					}

					// The controller is shown for 3 seconds even when the jump is refused.
					mediaController.show(3000);
				}
			});
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		videoView.setMediaController(mediaController);
		Uri uri = getIntent().getData();
		String path = getIntent().getStringExtra(PATH);
		try {
			// An intent data URI takes precedence over the PATH extra.
			if (uri != null) {
				videoView.setVideoURI(uri);
			} else {
				videoView.setVideoPath(path);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		String title = getIntent().getStringExtra(TITLE);
		if (!TextUtils.isEmpty(title)) {
			mediaController.setTitle(title);
		}
		// The dialog stays up until onPrepared dismisses it.
		showProgressDialog("缓存中...");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("VideoPlayActivity", "onPause");
		if (videoView.isPlaying()) {
			videoView.pause();
		}
		super.onPause();
	}

	private Chronometer chronometer;
	private boolean isPlaying = false;

	@Override
	public void onVideoPause() {
		Log.d("VideoPlayActivity", "onVideoPause");
		// Kept so the next onVideoPlay can seek back to the same spot.
		currentPosition = videoView.getCurrentPosition();
		chronometer.stop();
		// The isPlaying check stops a second pause from counting the same interval twice.
		if (isPlaying) {
			totalTime += SystemClock.elapsedRealtime()
					- chronometer.getBase();
		}
		isPlaying = false;
	}

	@Override
	public void onVideoPlay() {
		Log.d("VideoPlayActivity", "onVideoPlay" + currentPosition);
		isPlaying = true;
		// A resume point of 45000 seeks there once; clearing it to -1 stops later play events from
		// seeking again.
		if (currentPosition > 0) {
			videoView.seekTo(currentPosition);
		}
		currentPosition = -1;
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();
	}

	Dialog dialog;

	void showProgressDialog(String msg) {
		// Non-cancelable, so the user cannot dismiss it while buffering or saving.
		dialog = ProgressDialog.show(this, "提示", msg, false, false);

	}

	void hideProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("VideoPlayActivity", "onPrepared");
		hideProgressDialog();
		// A resume point within about one second of the end is dropped, e.g. duration 600 s and
		// position 599 s, so onVideoPlay does not seek to it.
		if (Math.abs(videoView.getDuration() / 1000
				- currentPosition / 1000) <= 1) {
			currentPosition = -1;
		}
		videoView.start();
		// The result and any error are ignored, and no observer thread is set.
		ClientApiProvider
				.getInstance()
				.getClientApi()
				.saveStudyRecord(classId, courseId, courseware_guid, userId,
						GlobalSession.getSessionId())
				.subscribeOn(Schedulers.io()).subscribe(new Observer<Result>() {

					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onNext(Result t) {

					}
				});
		// Starts the 30-second progress heartbeat.
		autoSaveHandler.sendEmptyMessageDelayed(0, 30 * 1000);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Stops the heartbeat; returning true marks the error as handled.
		autoSaveHandler.removeMessages(0);
		Toast.makeText(this, "播放失败", Toast.LENGTH_LONG).show();
		finish();
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("VideoPlayActivity", "onCompletion");
		finishPlay();
	}

	@Override
	public void onBackPressed() {
		finishPlay();
	}

	long maxPosition = 0;

	private void finishPlay() {
		autoSaveHandler.removeMessages(0);
		if (chronometer != null) {
			if (isPlaying) {
				chronometer.stop();
				totalTime += SystemClock.elapsedRealtime()
						- chronometer.getBase();
				isPlaying = false;
			} else {
				videoView.pause();
			}
			convertTime = totalTime / 1000;
			totalTime = 0;

			// The seconds sent come from the position, using the same rule as the heartbeat.
			if (isFinished) {
				convertTime = videoView.getCurrentPosition() / 1000;
			} else {
				convertTime = (int) (Math.max(maxPosition,
						videoView.getCurrentPosition()) / 1000);
			}
			Log.d("VideoPlayActivity", "finishPlay" + convertTime);
			if (userId != -1) {
				// The dialog stays up until finishHandler dismisses it and closes the activity.
				showProgressDialog("保存学习记录中...");
				ClientApiProvider
						.getInstance()
						.getClientApi()
						.saveStudyLastTime(classId, courseId, courseware_guid,
								convertTime, userId,
								GlobalSession.getSessionId())
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Observer<Result>() {
							Result mResult;

							// Queues the same save as a sync task; its id is built from TaskInfo
							// using mid when set, otherwise cwareId, and its name falls back to
							// the courseware GUID.
							public void addTask() {
								SyncTaskInfo syncTaskInfo = new SyncTaskInfo();

								TaskInfo taskInfo = new TaskInfo();
								taskInfo.id = mid != -1 ? mid : cwareId;
								taskInfo.taskType = MyTaskType.TYPE_STUDY_RECORD;
								taskInfo.userId = userId;
								syncTaskInfo.id = taskInfo.toString();
								syncTaskInfo.name = getIntent().getStringExtra(
										TITLE);
								if (syncTaskInfo.name == null
										|| "".equals(syncTaskInfo.name)) {
									syncTaskInfo.name = courseware_guid;
								}
								syncTaskInfo.state = SyncTask.State.INVALID.getValue();
								SaveStudyParamBean saveStudyParamBean = new SaveStudyParamBean(
										classId, courseId, courseware_guid,
										convertTime, userId);
								syncTaskInfo.setParamBean(saveStudyParamBean);
								syncTaskHelper.startTask(syncTaskInfo);
							}

							@Override
							public void onCompleted() {
								// Only a result with code 0 counts as saved; a missing result or
								// any other code queues the task and delays closing by 3 seconds.
								if (mResult != null && mResult.resultCode == 0) {
									finishHandler.sendEmptyMessage(0);
								} else {
									addTask();
									finishHandler
											.sendEmptyMessageDelayed(0, 3000);
								}
							}

							@Override
							public void onError(Throwable e) {
								addTask();
								finishHandler.sendEmptyMessageDelayed(0, 3000);
							}

							@Override
							public void onNext(Result t) {
								mResult = t;
							}
						});

			} else {
				// With no user nothing is saved, and the activity closes at once with RESULT_OK.
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
