/*
 * Lists the MP3 tracks in external media storage, plays them one at a time through a single static
 * MediaPlayer, and edits the LED sound visualizer settings on the same screen. onCreate registers
 * the call-state listener, builds the settings controls, runs the media query and wires the
 * transport buttons. Every track choice moves the shared cursor to a row and calls play, which
 * rebuilds the player, starts the once-a-second seek bar refresh and, when a track ends, chains to
 * the next row. The buttons, the list and the completion handler all share the cursor position,
 * PlayListPosition and the ispause/iscalling flags.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import kr.co.draledor.pops.service.LEDSoundVisualizer;
import kr.co.draledor.pops.setting.Setting;

public class SoundVisualizerActivity extends Activity {
	public static final String TAG = SoundVisualizerActivity.class.getSimpleName();
	public static final String ACTION_SOUND_VISUALZER = "kr.co.draledor.pops.action.SOUND_VISUALIZER";

	private SoundVisualizerEnabler mSoundVisualizerEnabler;
	/**
	 * Spinner positions index this array directly, so the spinner's entries map to display types
	 * by their order: position 0 is spectrum bar, position 1 is square animation.
	 */
	private final int[] SOUND_VISUALIZER_DISPLAY_TYPE = { LEDSoundVisualizer.DISPLAY_TYPE_SPECTRUM_BAR_WITH_ANIMATION, LEDSoundVisualizer.DISPLAY_TYPE_SQUARE_ANIMATION };
	private Spinner mSoundVisualizerDisplaySpinner;
	private SeekBar mSeekBright;
	private Setting mSetting;
	private ImageButton PlayButton;
	private ImageButton PrevButton;
	private ImageButton NextButton;
	private ImageButton RepeatButton;
	private ImageButton gotoTextButton;
	private Handler mHandler = new Handler();
	/**
	 * Set when playback was paused and can be resumed with start() rather than by loading a new
	 * track.
	 */
	private boolean ispause = false;
	/**
	 * Marks a pause caused by a call, so RefreshState resumes only that pause and never one the
	 * user chose.
	 */
	private boolean iscalling = false;
	TelephonyManager mTelMan;

	PhoneStateListener mListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				// Just Show a Toast 
				Toast.makeText(SoundVisualizerActivity.this, incomingNumber, Toast.LENGTH_LONG).show();

			}
			// The incoming state is not passed on; RefreshState reads the current call state from
			// the TelephonyManager itself.
			RefreshState(); // RefresState Method를 호출 한다.
		}
	};

	SeekBar.OnSeekBarChangeListener seekBarOnSeekChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekbar, int progress,
				boolean fromuser) {
			// The refresh handler also calls setProgress every second, and without this check each
			// of those updates would seek the player back to where it already is.
			if (fromuser) { // 유저 조작 일때만 동작하게 한다.
				audio_play.seekTo(progress); // seekbar로 이동한 위치로 seek
				seekbar.setProgress(progress);
			}
		}

		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		public void onStopTrackingTouch(SeekBar seekbar) {
		}
	};

	/**
	 * Static, so one player is shared by every instance of this activity; play and stop replace or
	 * null it, and other code checks it for null.
	 */
	private static MediaPlayer audio_play;
	ListView videolist;
	int count;
	/**
	 * Row of the cursor for the current track; list positions match cursor rows because Items is
	 * filled in cursor order.
	 */
	int PlayListPosition = 0;
	SeekBar mSeekbar;
	private Cursor videocursor;
	private int video_column_index;
	ArrayAdapter<String> Adapter;
	ArrayList<String> Items;
	Runnable runer;

	private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position,
				long id) {

			System.gc();

			videolist.setSelection(position);

			Adapter.notifyDataSetChanged();

			// Both branches record the tapped position, move the cursor to that row and play its
			// DATA path; column 4 of the projection is TITLE.
			if (!videocursor.isLast()) // 마지막 리스트 제외 기능
			{
				PlayListPosition = position;

				video_column_index = videocursor
						.getColumnIndexOrThrow("_data");

				videocursor.moveToPosition(position);

				TextView tv = (TextView) findViewById(R.id.musictitle);
				tv.setText(videocursor.getString(4));

				String filename = videocursor
						.getString(video_column_index);

				play(filename);

			}

			else // 지금 선택한 position 재생 기능
			{
				videocursor.moveToPosition(0);
				PlayListPosition = position;

				video_column_index = videocursor
						.getColumnIndexOrThrow("_data");

				videocursor.moveToPosition(position);

				TextView tv = (TextView) findViewById(R.id.musictitle);
				tv.setText(videocursor.getString(4));

				String filename = videocursor
						.getString(video_column_index);

				play(filename);
			}

		}
	};


	int current=0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTelMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// 전화 걸려올때만 동작하게 한다.
		mTelMan.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		setContentView(R.layout.sound_visualizer_activity);
		setupLayout();
		init_phone_video_grid();
		gotoTextButton = (ImageButton) findViewById(R.id.gototextbutton);
		// 텍스트 버튼 클릭이벤트
		gotoTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// intent filter
				Intent intent = new Intent("kr.co.draledor.pops.action.TEXT_ANIMATION");
				startActivity(intent);
			}
		});


		PlayButton = (ImageButton) findViewById(R.id.playbutton);
		PrevButton = (ImageButton) findViewById(R.id.prevbutton);
		NextButton = (ImageButton) findViewById(R.id.nextbutton);
		RepeatButton = (ImageButton) findViewById(R.id.repeatbutton);

		mSeekbar = (SeekBar) findViewById(R.id.seekBar);

		mSeekbar.setOnSeekBarChangeListener(seekBarOnSeekChangeListener);

		audio_play = new MediaPlayer();

		// Handles three states: playing pauses, paused resumes the same player, and otherwise a
		// track is loaded from PlayListPosition, or from row 0 when the cursor sits on the last
		// row.
		PlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (audio_play.isPlaying()) {
					PlayButton
							.setImageResource(R.drawable.equlizerplaybtn);
					audio_play.pause();
					ispause = true;
				} else if (ispause) {
					PlayButton
							.setImageResource(R.drawable.equlizerpausebtn);
					audio_play.start();
					ispause = false;
				} else {
					// With no tracks on the phone there is nothing to start.
					if (count == 0)
						return;

					// Starting from the list's default state, for example, PlayListPosition is 0,
					// so the first title-sorted track is loaded.
					if (!videocursor.isLast()) {
						video_column_index = videocursor
								.getColumnIndexOrThrow("_data");
						videocursor.moveToPosition(PlayListPosition);
						String filename = videocursor
								.getString(video_column_index);
						play(filename);
					} else {
						videocursor.moveToPosition(0); // 0검색
						video_column_index = videocursor
								.getColumnIndexOrThrow("_data");
						String filename = videocursor
								.getString(video_column_index);
						Toast.makeText(SoundVisualizerActivity.this, filename,
								Toast.LENGTH_SHORT).show();
						play(filename);
					}

					PlayButton
							.setImageResource(R.drawable.equlizerpausebtn);

				}
			}
		});

		PrevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (count == 0)
					return;
				// Steps back one row but never below 0; when the cursor is already on the first
				// row, row 0 is replayed instead.
				if (!videocursor.isFirst()) {
					if (PlayListPosition == 0)
						PlayListPosition = 0;
					else
						PlayListPosition -= 1;

					video_column_index = videocursor
							.getColumnIndexOrThrow("_data");
					videocursor.moveToPosition(PlayListPosition);
					String filename = videocursor
							.getString(video_column_index);
					play(filename);
				} else {
					videocursor.moveToPosition(0); // 0검색
					video_column_index = videocursor
							.getColumnIndexOrThrow("_data");
					String filename = videocursor
							.getString(video_column_index);
					Toast.makeText(SoundVisualizerActivity.this, filename,
							Toast.LENGTH_SHORT).show();
					play(filename);

				}

				PlayButton.setImageResource(R.drawable.equlizerpausebtn);
			}
		});

		NextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (count == 0)
					return;
				// Advances one row unless the cursor is on the last row, in which case the last
				// track is played again rather than wrapping to the first.
				if (!videocursor.isLast()) // 마지막 리스트 제외 기능
				{
					PlayListPosition += 1;

					video_column_index = videocursor
							.getColumnIndexOrThrow("_data");

					videocursor.moveToPosition(PlayListPosition);

					String filename = videocursor
							.getString(video_column_index);

					play(filename);
				} else // 마지막 곡 재생
				{
					videocursor.moveToLast();
					video_column_index = videocursor
							.getColumnIndexOrThrow("_data");

					String filename = videocursor
							.getString(video_column_index);

					Toast.makeText(SoundVisualizerActivity.this, filename,
							Toast.LENGTH_SHORT).show();

					play(filename);
				}

				PlayButton.setImageResource(R.drawable.equlizerpausebtn);

			}
		});


		RepeatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The looping flag lives on the player, and play() reads it before stopping so the
				// choice survives a track change.
				if (!audio_play.isLooping()) {
					audio_play.setLooping(true);
					RepeatButton
							.setImageResource(R.drawable.equlizerrepeatbtn_over);
				} else {
					audio_play.setLooping(false);
					RepeatButton
							.setImageResource(R.drawable.equlizerrepeatbtn);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mTelMan.listen(mListener, PhoneStateListener.LISTEN_NONE);
		// The player and its once-a-second refresh go with the screen; a recreated screen starts
		// with a player of its own.
		stop();
		mHandler1.removeMessages(0);
	}

	/**
	 * Adapter that shows the DISPLAY_NAME of each row, reading it by moving the shared cursor,
	 * which also changes the row the play buttons and completion handler start from.
	 */
	public class VideoAdapter extends BaseAdapter {
		private Context vContext;

		public VideoAdapter(Context c) {
			vContext = c;
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new TextView is filled only when no view is recycled; a recycled view is returned as
		 * it is, with the text it already shows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			System.gc();
			
			TextView tv = new TextView(vContext.getApplicationContext());

			if (convertView == null) {
				video_column_index = videocursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
				videocursor.moveToPosition(position);
				String id = videocursor.getString(video_column_index);


				tv.setText(id); 
			} else {
				tv = (TextView) convertView;
			}
			return tv;
		}
	}

	// Pauses playback while a call is ringing or active and resumes it once the call ends
	void RefreshState() {
		// Ringing and off-hook both pause a playing track and flag it as call-paused; idle resumes
		// only if both flags are set, so a track the user paused stays paused after the call.
		switch (mTelMan.getCallState()) {
		case TelephonyManager.CALL_STATE_IDLE:
			if (audio_play != null) {
				if (ispause) {
					if (iscalling) {
						audio_play.start();
						ispause = false;
						iscalling = false;
						PlayButton
								.setImageResource(R.drawable.equlizerpausebtn);
					}
				}
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if (audio_play != null) {
				if (audio_play.isPlaying()) {
					audio_play.pause();
					ispause = true;
					iscalling = true;
					PlayButton
							.setImageResource(R.drawable.equlizerplaybtn);
				}
			}

			break;
		case TelephonyManager.CALL_STATE_RINGING:
			if (audio_play != null) {
				if (audio_play.isPlaying()) {
					audio_play.pause();
					ispause = true;
					iscalling = true;
					PlayButton
							.setImageResource(R.drawable.equlizerplaybtn);
				}
			}

			break;
		}
	}

	private void init_phone_video_grid() {
		System.gc();

		// Column order matters: rows are read by index elsewhere, with 2 as DISPLAY_NAME and 4 as
		// TITLE.
		String[] proj = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.TITLE };

		String orderBy = MediaStore.Audio.Media.TITLE + " ASC";

		// Keeps only files whose MIME type matches the one MimeTypeMap gives for the "mp3"
		// extension.
		String mimeType = "mime_type=?";

		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				"mp3");

		String[] mi = { mime };

		// managedQuery leaves the cursor's lifecycle to the activity, so it is not closed here.
		videocursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				proj, mimeType, mi, orderBy);

		if (videocursor != null) {
			count = videocursor.getCount();

			Items = new ArrayList<String>();
			Adapter = new ArrayAdapter<String>(this,
					R.layout.simple_layout_1_pops, Items);
			videolist = (ListView) findViewById(R.id.PhoneVideoList);

			videolist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			videolist.setSelection(0);
			videolist.setAdapter(Adapter);
			videolist.setFocusable(true);
			videolist.setCacheColorHint(Color.parseColor("#00000000"));
			videolist.setOnItemClickListener(videogridlistener);

			String Result = "";
			// The cursor starts before the first row, so moveToNext visits every row once and
			// leaves the cursor after the last one.
			while (videocursor.moveToNext()) {
				String content = videocursor.getString(2);
				Items.add(content);

				Result = Result + content + "\n";
			}
			Adapter.notifyDataSetChanged();

			// Result stays empty only when no rows were found, which shows the "no title" toast.
			if (Result.length() == 0) {
				Toast.makeText(this, "제목 없음", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * The caller must first move videocursor to the row being played, because the title shown here
	 * is read from that row's column 4.
	 */
	public void play(String filename) {

		// stop() releases and nulls the old player, so a fresh MediaPlayer is built below.
		// setDataSource is only accepted on a player that has no source yet. The repeat choice
		// carries over to the new track.
		boolean looping = audio_play != null && audio_play.isLooping();
		stop();
		ispause = false;

		if (audio_play == null) {
			audio_play = new MediaPlayer();
		}

		TextView tv = (TextView) findViewById(R.id.musictitle);
		tv.setText(videocursor.getString(4));

		try {

			audio_play.setDataSource(filename);
			audio_play.prepare();
			audio_play.setLooping(looping);
			audio_play.start();
			PlayButton.setImageResource(R.drawable.equlizerpausebtn);

			mSeekbar.setProgress(0);
			mSeekbar.setMax(audio_play.getDuration());

			// Starts the refresh loop in mHandler1; each call clears the pending message first, so
			// repeated plays do not stack extra loops.
			mHandler1.sendEmptyMessage(0);

			audio_play
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {

							audio_play.stop();
							PlayButton
									.setImageResource(R.drawable.equlizerplaybtn);

							// Chains playback: increments PlayListPosition and calls play for the
							// next row, so a listener is attached to each new player; on the last
							// row playback simply ends.
							if (!videocursor.isLast()) { // 마지막 리스트 제외 기능

								video_column_index = videocursor
										.getColumnIndexOrThrow("_data");

								videocursor
										.moveToPosition(++PlayListPosition);

								String filename = videocursor
										.getString(video_column_index);

								play(filename);
							} else {
								audio_play.stop();
							}
						}
					});

		} catch (IOException e) {

			Toast.makeText(this, "Error!!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Does nothing when no player exists, so calling it twice, as Back followed by onDestroy does,
	 * is harmless.
	 */
	public void stop() {

		if (audio_play != null) {
			audio_play.stop();
			audio_play.release(); // When you will not use media player, you
									// have to destroy.
			audio_play = null;
		}
	}

	 /**
	  * Reschedules itself every 1000 ms for as long as the activity lives, and only onDestroy
	  * removes the pending message; progress is in milliseconds, matching the seek bar's max,
	  * which play sets to the track duration.
	  */
	 Handler mHandler1 = new Handler() {

			public void handleMessage(Message msg) {
				mHandler1.removeMessages(0);
				mHandler1.sendEmptyMessageDelayed(0, 1000);

				if (audio_play != null) {
					current = audio_play.getCurrentPosition();

					// While paused, the position is still read but the seek bar is left where it
					// stopped.
					if (audio_play.isPlaying()) {
						mSeekbar.setProgress(current);
					} 
				}
			}
		};

	/**
	 * Back releases the player and closes the screen; false is returned for every key, so none is
	 * reported as consumed.
	 */
	public boolean onKeyDown(int keycode, KeyEvent msg) {

		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:

			stop();
			finish();

			break;
		}
		return false;
	}

	/**
	 * Restores each visualizer control from Setting and attaches listeners that write changes back
	 * to Setting.
	 */
	private void setupLayout() {
		
		mSoundVisualizerEnabler = new SoundVisualizerEnabler();
		mSoundVisualizerEnabler.mButton = (CompoundButton) findViewById(R.id.compoundButton);

		mSetting = new Setting(this);

		boolean isEnabledSoundVisualizer = mSetting.isEnabledSoundVisualizer();
		mSoundVisualizerEnabler.mButton.setChecked(isEnabledSoundVisualizer);
		// Passes false so that showing the stored state at startup does not broadcast a settings
		// change; user toggles pass true.
		handleSoundVisualizerEnabledStateChanged(isEnabledSoundVisualizer, false);

		mSoundVisualizerEnabler.mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				handleSoundVisualizerEnabledStateChanged(isChecked, true);
			}
		});

		mSoundVisualizerDisplaySpinner = (Spinner) findViewById(R.id.soundVisualizerDisplaySpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.sound_visualizer_display_entry_values, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSoundVisualizerDisplaySpinner.setAdapter(adapter);
		// Converts the stored display type back into a spinner position through the type array.
		mSoundVisualizerDisplaySpinner.setSelection(getVisualizerDisplayTypeSpinnerPosition(mSetting.getSoundVisualizerDisplayType()));
		mSoundVisualizerDisplaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// A spinner recreated with its saved selection reports it before its first child is
				// laid out.
				if (parent.getChildAt(0) != null)
					((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
				handleSoundVisualizerDisplayTypeChanged(SOUND_VISUALIZER_DISPLAY_TYPE[position], true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mSeekBright = (SeekBar) findViewById(R.id.seekBright);
		// The stored brightness runs from 1 to 7 and the bar from 0 to 6, so a stored 4 shows as
		// progress 3, and progress 6 saves 7.
		mSeekBright.setMax(6);
		mSeekBright.setProgress(mSetting.getVisualizerBright() - 1);
		mSeekBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mSetting.setVisualizerBright(seekBar.getProgress() + 1);
			}
		});
	}

	/**
	 * Linear search over the type array; an unknown type falls back to position 1, the square
	 * animation.
	 */
	private int getVisualizerDisplayTypeSpinnerPosition(int visualizerType) {
		int position = 1;
		for (int i = 0; i < SOUND_VISUALIZER_DISPLAY_TYPE.length; i++) {
			if (SOUND_VISUALIZER_DISPLAY_TYPE[i] == visualizerType) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * Saves the flag, then optionally broadcasts SETTING_CHANGED with key "sound_visualizer" and
	 * the boolean value so listeners elsewhere can react.
	 */
	private void handleSoundVisualizerEnabledStateChanged(boolean isEnable, boolean isSendNotify) {
		mSetting.setEnableSoundVisualizer(isEnable);

		if (isSendNotify) {
			Intent notifyIntent = new Intent("kr.co.draledor.pops.setting.action.SETTING_CHANGED");
			notifyIntent.putExtra("kr.co.draledor.pops.setting.extra.SETTING_KEY", "sound_visualizer");
			notifyIntent.putExtra("kr.co.draledor.pops.setting.extra.SETTING_VALUE", isEnable);
			sendBroadcast(notifyIntent);
		}
	}

	/**
	 * Same pattern as the enable handler, with key "sound_visualizer_type" and the int display
	 * type as the value.
	 */
	private void handleSoundVisualizerDisplayTypeChanged(int displayType, boolean isSendNotify) {
		mSetting.setSoundVisualizerDisplayType(displayType);

		if (isSendNotify) {
			Intent notifyIntent = new Intent("kr.co.draledor.pops.setting.action.SETTING_CHANGED");
			notifyIntent.putExtra("kr.co.draledor.pops.setting.extra.SETTING_KEY", "sound_visualizer_type");
			notifyIntent.putExtra("kr.co.draledor.pops.setting.extra.SETTING_VALUE", displayType);
			sendBroadcast(notifyIntent);
		}
	}

	class SoundVisualizerEnabler {
		public CompoundButton mButton;
	}

}
