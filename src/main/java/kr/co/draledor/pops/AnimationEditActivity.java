/*
 * Edits a multi-frame LED animation held in mAnimation. A FrameContainer strip shows one
 * LEDFrameView per frame, in order, and an LEDFrameEditView shows the frame at mActiveFrameIndex.
 * Drawing, menu actions, imports, quick-frame picks and undo/redo change that active frame in
 * place, redraw its strip child and usually call addToUndo, which also sets mIsDirty. A sliding
 * drawer lists stored frames from an asynchronous content query, and SaveTask and LoadTask move
 * animations or single frames to and from the provider off the UI thread. setupLayout must run
 * before createAnimation, because setFrameAnimation uses the strip and loop field that setupLayout
 * looks up.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.util.BitmapUtils;
import kr.co.draledor.pops.util.FrameMoveStage;
import kr.co.draledor.pops.util.LEDDotColor;
import kr.co.draledor.pops.util.TextLengthInputFilter;
import kr.co.draledor.pops.util.UndoManager;
import kr.co.draledor.pops.widget.BasePopupWindow;
import kr.co.draledor.pops.widget.DXMultiDirectionSlidingDrawer;
import kr.co.draledor.pops.widget.FrameContainer;
import kr.co.draledor.pops.widget.LEDAnimationPlayerDialog;
import kr.co.draledor.pops.widget.LEDDirectDrawer;
import kr.co.draledor.pops.widget.LEDFrameEditHorizontalScrollView;
import kr.co.draledor.pops.widget.LEDFrameEditView;
import kr.co.draledor.pops.widget.LEDFrameView;
import kr.co.draledor.pops.widget.LEDPatternPicker;
import kr.co.draledor.pops.widget.LEDPlaybackSpeedPicker;
import kr.co.draledor.pops.widget.PenImageButton;

/**
 * Serves as the click listener for its own toolbar buttons, and receives strip taps, which select
 * a frame, and strip drags, which reorder frames, through the two FrameContainer interfaces.
 */
public class AnimationEditActivity extends Activity implements
		View.OnClickListener, FrameContainer.OnFrameClickListener,
		FrameContainer.OnFrameMoveListener {
	public static final String TAG = "AnimationEditActivity";
	public static final String ACTION_ANIMATION_EDIT = "kr.co.draledor.pops.action.ANIMATION_EDIT";
	/**
	 * Extra key under which the REQUEST_IMPORT_FRAME result carries a parcelable LEDFrame; only
	 * its dot matrix and whole brightness are copied into the active frame.
	 */
	public static final String KEY_FRAME = "frame";
	/**
	 * Long extra naming a stored animation row, read from the launch intent and from the
	 * REQUEST_IMPORT_ANI_ID result; -1, also the default when the extra is absent, means no stored
	 * row.
	 */
	public static final String KEY_EDIT_ID = "edit_id";

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: a frame from the
	 * picker, a frame file, an animation file, and an animation id from the picker.
	 */
	public static final int REQUEST_IMPORT_FRAME = 1000;
	public static final int REQUEST_IMPORT_FRAME_SD = 1001;
	public static final int REQUEST_IMPORT_ANI = 1002;
	public static final int REQUEST_IMPORT_ANI_ID = 1003;

	/**
	 * Created in onCreate on the UI thread, so the delayed focus and scroll runnables posted to it
	 * run on that thread.
	 */
	private Handler mHandler;
	/**
	 * The animation being edited; setFrameAnimation replaces it and rebuilds the strip, and
	 * dialogs opened earlier keep writing to the instance they captured.
	 */
	private LEDFrameAnimation mAnimation;

	private LEDFrameEditView mFrameEditView;

	private PenImageButton mBtnDrawToolPen;
	private ImageButton mBtnDrawToolEraser;
	private ImageButton mBtnDrawToolBrightness;
	private ImageButton mBtnDrawToolMore;
	private ImageButton mBtnDrawMove;

	/**
	 * At most one of the drop-down popups is kept here; each create method dismisses a showing one
	 * before replacing it.
	 */
	private BasePopupWindow mMenuPopupWindow;
	/**
	 * Clipboard for the more menu's cut, copy and paste; it holds a clone taken at cut or copy
	 * time and stays null until the first cut or copy.
	 */
	private LEDFrame mCopyFrame;

	private OnDrawToolButtonClickListener mOnDrawToolButtonClickListener = new OnDrawToolButtonClickListener();

	private DXMultiDirectionSlidingDrawer mMultiDirectionSlidingDrawer;
	private LinearLayout mQuickFrameContent;
	private GridView mQuickFrameGrid;
	/**
	 * Columns for the quick-frame query: _id becomes the grid item id, the brightness and frame
	 * data are applied on a tap, and the thumbnail is drawn in each cell.
	 */
	public static final String[] QUICK_FRAME_PROJECTION = new String[] {
			"_id", "name", "whole_brightness", "frame_data", "thumbnail", };

	private FrameContainer mFrameListView;
	private FrameQueryHandler mFrameQueryHandler;
	private QuickFrameItemAdapter mQuickFrameItemAdapter;

	private HorizontalScrollView mFrameScrollView;
	private LEDFrameEditHorizontalScrollView mFrameEditScrollView;

	private TextView mFrameIndex;
	private SeekBar mFrameSeekBar;

	private UndoManager mUndoManager;

	private CheckBox mDirectDrawingEnabler;

	private LEDDirectDrawer mDirectDrawer;

	/**
	 * -1 means no active frame, otherwise it indexes both mAnimation's frames and mFrameListView's
	 * children, which must stay in the same order.
	 */
	private int mActiveFrameIndex = -1;
	private EditText mEditLoop;

	/**
	 * True while the player dialog is open; onResume then skips the direct-drawer refresh, and the
	 * dialog's dismiss listener clears it.
	 */
	private boolean mIsPlay = false;

	private static final String PREF_NAME = "FrameActivityPreferences";
	private static final String PREF_KEY_DIRECT_DRAWING = "key_direct_drawing";

	/**
	 * Shared token so startFrameQuery can cancel a still-pending quick-frame query before issuing
	 * a new one.
	 */
	public static final int QUERY_TOKEN_FULL = 100;

	/**
	 * Row id of the stored animation being edited, -1 while there is none; SaveTask updates that
	 * row when it is set, otherwise inserts and writes the new id back here.
	 */
	private long mEditAniId;

	/**
	 * Set by addToUndo on every recorded edit, cleared after a load, a save confirmation or an
	 * animation file import; while set, Back asks before leaving.
	 */
	private boolean mIsDirty;

	/**
	 * Builds the views, installs a blank one-frame animation so the editor always has an active
	 * frame, then, when an id was passed, starts a LoadTask that later replaces that animation on
	 * the UI thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();

		setContentView(R.layout.animation_edit_activity);
		mUndoManager = new UndoManager();

		setupLayout();

		// Must follow setupLayout, since setFrameAnimation uses mFrameListView and mEditLoop,
		// which are looked up there.
		createAnimation();

		long id = getIntent().getLongExtra(KEY_EDIT_ID, -1);
		if (id != -1) {
			Uri aniUri = LEDFrameAnimation.getAnimationUri(id);
			new LoadTask(this).execute(aniUri);
		}

		// Stored even when -1, so the first save of a new animation inserts a row and a save after
		// loading updates the loaded row.
		mEditAniId = id;
		mIsDirty = false;
	}

	/**
	 * Re-sends the current frame to the direct drawer on return to the activity, but not while the
	 * player is showing, whose dismiss listener does this itself.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mDirectDrawer != null && !mIsPlay) {
			mDirectDrawer.updateFrame();
		}
	}

	@Override
	protected void onDestroy() {
		if (mDirectDrawer != null) {
			mDirectDrawer.release();
		}
		mDirectDrawer = null;
		// The quick-frame grid's cursor is closed, and a query still on its way finds no activity
		// and closes its own.
		mFrameQueryHandler.mActivity.clear();
		mQuickFrameItemAdapter.changeCursor(null);

		super.onDestroy();
	}

	/**
	 * Back first closes an open quick-frame drawer; otherwise, with unsaved edits it asks for
	 * confirmation, and cancelling leaves the editor open.
	 */
	@Override
	public void onBackPressed() {
		if (isQuickFrameOpened()) {
			quickFrameClose();
		} else {
			if (mIsDirty) {
				AlertDialog.Builder d = new AlertDialog.Builder(this);
				d.setTitle(R.string.confirm);
				d.setMessage(R.string.confirm_stop_edit);
				d.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 더티이면 확인 후 뒤로 나가기
								AnimationEditActivity.super.onBackPressed();
							}

						});
				d.setNegativeButton(android.R.string.cancel, null);

				d.show();
			} else {
				// 더티가 아니면 그냥 백키 처리
				super.onBackPressed();
			}
		}
	}

	/**
	 * Only RESULT_OK results are handled; a cancelled picker leaves the animation untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_IMPORT_FRAME: {
				// Import Frame
				LEDFrame f = data.getParcelableExtra(KEY_FRAME);
				// The imported matrix and brightness are copied into the active frame object
				// instead of swapping the frame, so mAnimation keeps the same object that its
				// strip view was built with.
				LEDFrame frame = getActiveFrame();
				frame.setDotMatrix(f.getDotMatrix());
				frame.setFrameWholeBrightness(f.getFrameWholeBrightness());

				updateCurrent();
				mFrameEditView.setFrame(frame);

				addToUndo(frame);
			}
				break;
			case REQUEST_IMPORT_ANI_ID: {
				// Import Ani from DB
				long id = data.getLongExtra(KEY_EDIT_ID, -1);
				// The animation is loaded asynchronously; the id is stored so a later save updates
				// this row, and LoadTask clears mIsDirty once the animation is installed.
				if (id != -1) {
					Uri aniUri = LEDFrameAnimation.getAnimationUri(id);
					new LoadTask(this).execute(aniUri);
					mEditAniId = id;
				}
			}
				break;
			case REQUEST_IMPORT_FRAME_SD: {
				// Import Frame from SD Card
				if (data != null && data.getData() != null
						&& data.getData().getPath() != null) {
					// The returned URI's path is read directly as a file path and parsed as a
					// single frame in JSON; a null parse result shows the generic error toast.
					Uri uri = data.getData();
					String path = uri.getPath();
					try {
						FileInputStream fis = new FileInputStream(new File(
								path));
						LEDFrame f = LEDFrame.parseJson(fis);
						if (f == null) {
							Util.ShowToast(this, R.string.error);
						} else {
							LEDFrame frame = getActiveFrame();
							frame.setDotMatrix(f.getDotMatrix());
							frame.setFrameWholeBrightness(f
									.getFrameWholeBrightness());

							updateCurrent();
							mFrameEditView.setFrame(frame);

							addToUndo(frame);

							fis.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
				break;
			case REQUEST_IMPORT_ANI: {
				// Import Ani from SD Card
				if (data != null && data.getData() != null
						&& data.getData().getPath() != null) {
					// The file is parsed as a whole animation in JSON; on success it replaces the
					// current one.
					Uri uri = data.getData();
					String path = uri.getPath();
					try {
						FileInputStream fis = new FileInputStream(new File(
								path));
						LEDFrameAnimation ani = LEDFrameAnimation
								.parseJson(fis);
						if (ani == null) {
							Util.ShowToast(this, R.string.error);
						} else {
							setFrameAnimation(ani);

							// A file-imported animation has no database row, so the id is reset to
							// -1 and the next save inserts a new row instead of overwriting the
							// previously edited one.
							mIsDirty = false;
							mEditAniId = -1;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
				break;
			}
		}
	}

	/**
	 * Looks up and wires every view; the edit view is set up first because the direct drawer, the
	 * pen button and the seek bar thumbnail all take it.
	 */
	private void setupLayout() {
		findViewById(R.id.btnAnimationSave).setOnClickListener(this);
		findViewById(R.id.btnAnimationOpen).setOnClickListener(this);

		mFrameEditScrollView = (LEDFrameEditHorizontalScrollView) findViewById(R.id.frameEditScrollView);
		mFrameEditView = (LEDFrameEditView) findViewById(R.id.frameEditView);
		mFrameEditView
				.setOnFrameDrawChangedListener(new LEDFrameEditView.OnFrameDrawChangedListener() {
					// Called with a fresh thumbnail after each drawing change; it becomes the seek
					// bar's track image and the active strip item is redrawn.
					@Override
					public void onFrameDrawChanged(LEDFrame frame, Bitmap thumbnaul) {
						if (mFrameSeekBar != null) {
							final BitmapDrawable progressDrawable = new BitmapDrawable(
									thumbnaul);
							Drawable prevProgressDrawable = mFrameSeekBar
									.getProgressDrawable();
							// A new BitmapDrawable starts with empty bounds, so the previous
							// drawable's bounds are copied to keep the thumbnail drawn where the
							// track was.
							final Rect bounds = prevProgressDrawable.getBounds();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mFrameSeekBar
											.setProgressDrawable(progressDrawable);
									mFrameSeekBar.getProgressDrawable()
											.setBounds(bounds);
									mFrameSeekBar.postInvalidate();
								}
							});
						}

						updateCurrent();
					}
					// Called when an edit is complete; recording it through addToUndo also marks
					// the animation dirty.
					@Override
					public void onFrameChanged(LEDFrame frame) {
						addToUndo(frame);
					}
				});

		// The drawer mirrors the edit view; whether it is active comes from the saved preference,
		// which defaults to enabled.
		if (mDirectDrawer == null) {
			mDirectDrawer = new LEDDirectDrawer(this, mFrameEditView);
		}
		mDirectDrawingEnabler = (CheckBox) findViewById(R.id.checkDirectView);
		if (isEnabledDirectDrawing()) {
			mDirectDrawingEnabler.setChecked(true);
			mDirectDrawer.enable();
		} else {
			mDirectDrawer.disable();
			mDirectDrawingEnabler.setChecked(false);
		}

		// Toggling the checkbox switches the drawer and saves the choice, so the next launch
		// restores it.
		mDirectDrawingEnabler
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (mDirectDrawer != null) {
							if (isChecked) {
								mDirectDrawer.enable();
								setEnableDirectDrawing(true);
							} else {
								mDirectDrawer.disable();
								setEnableDirectDrawing(false);
							}
						}
					}
				});

		mBtnDrawToolPen = (PenImageButton) findViewById(R.id.btnDrawToolPen);
		mBtnDrawToolPen.setFrameEditView(mFrameEditView);
		mBtnDrawToolPen.setOnClickListener(mOnDrawToolButtonClickListener);
		// The pen is the starting brush, so its button starts in the pressed image to match.
		mFrameEditView.setBrushPen();
		mBtnDrawToolPen.setImageResource(R.drawable.pops_draw_tool_pen_btn_pressed);

		mBtnDrawToolEraser = (ImageButton) findViewById(R.id.btnDrawToolEraser);
		mBtnDrawToolEraser.setOnClickListener(mOnDrawToolButtonClickListener);

		mBtnDrawToolBrightness = (ImageButton) findViewById(R.id.btnDrawToolBrightness);
		mBtnDrawToolBrightness.setOnClickListener(mOnDrawToolButtonClickListener);

		mBtnDrawToolMore = (ImageButton) findViewById(R.id.btnDrawToolMore);
		mBtnDrawToolMore.setOnClickListener(mOnDrawToolButtonClickListener);

		mBtnDrawMove = (ImageButton) findViewById(R.id.btnMoveMenu);
		mBtnDrawMove.setOnClickListener(mOnDrawToolButtonClickListener);

		mFrameSeekBar = (SeekBar) findViewById(R.id.frameSeekBar);
		// Sizes of the seek bar's first thumbnail; later thumbnails come from onFrameDrawChanged.
		int frameThumbWidth = (int) AnimationEditActivity.this
				.getResources().getDimension(
						R.dimen.frame_seek_bar_width);
		int frameThumbHeight = (int) AnimationEditActivity.this
				.getResources().getDimension(
						R.dimen.frame_seek_bar_height);
		mFrameSeekBar
				.setProgressDrawable(new BitmapDrawable(mFrameEditView
						.getFrameThumbnailBitmap(frameThumbWidth,
								frameThumbHeight)));
		mFrameSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Maps progress to a horizontal scroll offset; width / 100 is integer
						// division done first, so with a width of 1250 and progress 40 the offset
						// is 12 * 40 = 480.
						mFrameEditScrollView
								.scrollTo(
										mFrameEditView.getWidth() / 100
												* progress, 0);
					}
				});

		findViewById(R.id.btnAnimationPlay).setOnClickListener(this);
		findViewById(R.id.btnPattern).setOnClickListener(this);
		findViewById(R.id.btnSpeed).setOnClickListener(this);

		mFrameScrollView = (HorizontalScrollView) findViewById(R.id.frameScrollview);
		mFrameListView = (FrameContainer) findViewById(R.id.frames);
		mFrameListView.setOnFrameClickListener(this);
		mFrameListView.setOnFrameMoceListener(this);
		findViewById(R.id.btnAdd).setOnClickListener(this);
		findViewById(R.id.btnCopy).setOnClickListener(this);
		findViewById(R.id.btnRemove).setOnClickListener(this);
		mFrameIndex = (TextView) findViewById(R.id.frameIndex);

		setupQuickFrame();

		findViewById(R.id.btnUndo).setOnClickListener(this);
		findViewById(R.id.btnRedo).setOnClickListener(this);

		// The loop field is hidden, but its watcher still maps its text to the playback loop
		// count, and setFrameAnimation writes the loaded count into it.
		mEditLoop = (EditText) findViewById(R.id.looptv);
		mEditLoop.setVisibility(View.INVISIBLE);
		mEditLoop.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int loop = 0;
				try {
					loop = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
					// 숫자가 아니면 0으로 처리
				}
				// Runs on every change, including the setText in setFrameAnimation, so the text
				// and mAnimation's loop count stay equal.
				mAnimation.setPlaybackLoopCount(loop);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Handles the activity-level buttons; the drawing tool buttons use
	 * OnDrawToolButtonClickListener instead.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAnimationSave:
			showInputAnimationNameDialog();
			break;
		case R.id.btnAnimationOpen: {
			// Opens the picker in animation mode; the chosen id returns through
			// REQUEST_IMPORT_ANI_ID.
			Intent intent = new Intent(this, ImportFrameDialogActivity.class);
			intent.putExtra(ImportFrameDialogActivity.KEY_MODE_PICK, ImportFrameDialogActivity.MODE_PICK_ANI);
			startActivityForResult(intent, REQUEST_IMPORT_ANI_ID);
		}
			break;
		case R.id.btnAnimationPlay: {
			LEDFrameAnimation ani = mAnimation;
			// With a nonzero pattern and more than one frame, a clone is played in which every
			// frame takes frame 0's whole brightness, e.g. brightnesses 3, 5, 7 play as 3, 3, 3;
			// if cloning fails, mAnimation plays unchanged.
			if (mAnimation.getPlaybackPattern() != 0 && mAnimation.getFrameCount() > 1) {
				try {
					ani = (LEDFrameAnimation) mAnimation.clone();
					int count = ani.getFrameCount();
					int bright = ani.getFrame(0).getFrameWholeBrightness();
					for (int i = 1; i < count; i++) {
						ani.getFrame(i).setFrameWholeBrightness(bright);
					}
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
			LEDAnimationPlayerDialog dialog = new LEDAnimationPlayerDialog(this, ani);
				// Clears mIsPlay on dismiss and refreshes the direct drawer with the edited frame
				// unless the dialog reports isHoldOn.
				dialog.setOnDismissListener(new LEDAnimationPlayerDialog.OnDismissListener() {
					@Override
					public void onDismiss(LEDAnimationPlayerDialog dialog) {
						mIsPlay = false;
						// direct drawing
						if (mDirectDrawer != null && !dialog.isHoldOn()) {
							mDirectDrawer.updateFrame();
						}
					}
				});
				// Set before show so that an onResume during playback skips the direct-drawer
				// refresh.
				mIsPlay = true;
			dialog.show();
		}
			break;
		case R.id.btnAdd:
			// addFrame returns false when the animation refuses another frame, which is reported
			// as the maximum frame count; the scroll is deferred so the new child is laid out
			// first.
			if (addFrame()) {
				scrollFramelistToEnd();
			} else {
				Util.ShowToast(this, R.string.error_max_frame);
			}
			break;
		case R.id.btnCopy:
			if (copyFrame()) {
				scrollFramelistToEnd();
			} else {
				Util.ShowToast(this, R.string.error_max_frame);
			}
			break;

		case R.id.btnRemove:
			removeFrame();
			break;
		case R.id.btnPattern:
			showSelectPlaybackPatternPickerDialog();
			break;
		case R.id.btnSpeed:
			showSelectPlaybackSpeedPickerDialog();
			break;
		case R.id.btnRedo:
			redo();
			break;
		case R.id.btnUndo:
			undo();
			break;
		}
	}

	/**
	 * Opens the speed picker at the current speed; on a dismiss that was not a cancel, the chosen
	 * speed is stored.
	 */
	private void showSelectPlaybackSpeedPickerDialog() {
		final LEDFrameAnimation ani = mAnimation;
		final LEDPlaybackSpeedPicker playbackSpeedPicker = new LEDPlaybackSpeedPicker(
				this, ani.getType(), ani.getPlaybackSpeed());
		playbackSpeedPicker.setOnDismissListener(new LEDPlaybackSpeedPicker.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!playbackSpeedPicker.isCanceled()) {
					int selectedPlaybackSpeed = playbackSpeedPicker.getPlaybackSpeed();
					// A picked speed of 0 is stored as 50; any other value is stored as picked.
					ani.setPlaybackSpeed(selectedPlaybackSpeed == 0 ? 50
							: selectedPlaybackSpeed);
				}
			}
		});
		playbackSpeedPicker.show();
	}

	/**
	 * Opens the pattern picker at the current pattern and stores the choice unless the picker was
	 * cancelled.
	 */
	private void showSelectPlaybackPatternPickerDialog() {
		final LEDFrameAnimation ani = mAnimation;
		final LEDPatternPicker patternPicker = new LEDPatternPicker(this,
				ani.getType(), ani.getPlaybackPattern());
		patternPicker.setOnDismissListener(new LEDPatternPicker.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!patternPicker.isCanceled()) {
					int pattern = patternPicker.getPlaybackPattern();
					ani.setPlaybackPattern(pattern);
				}
			}
		});
		patternPicker.show();
	}


	/**
	 * Asks for the animation name and then saves; the length filter caps input at
	 * LEDAnimation.MAX_NAME_LENGTH.
	 */
	private void showInputAnimationNameDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.input_name_dialog, null);
		final EditText editText = (EditText) content
				.findViewById(R.id.inputName);
		editText.setFilters(new InputFilter[] { new TextLengthInputFilter(this,
				LEDAnimation.MAX_NAME_LENGTH) });

		final LEDFrameAnimation ani = mAnimation;
		String aniName = ani.getName();
		// An existing name is filled in fully selected, so typing replaces it.
		if (!TextUtils.isEmpty(aniName)) {
			editText.setText(aniName);
			editText.setSelection(0, aniName.length());
		}

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.save_ani))
				.setView(content)
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ani.setName(editText.getText().toString());

								// 저장
								save();

								// Cleared once the save is started, before SaveTask reports its
								// result.
								mIsDirty = false;
							}
						})
				.setNegativeButton(getString(android.R.string.cancel), null)
				.create();
		dialog.show();

		// 일정 시간 후에 포커스 설정
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText,
						InputMethodManager.SHOW_IMPLICIT);

			}
		}, 10);
	}

	/**
	 * SaveTask decides between update and insert from getCurrentEditId, so the current edit id
	 * must be set before this runs.
	 */
	private void save() {
		SaveTask task = new SaveTask(this);
		task.execute(mAnimation);
	}

	/**
	 * Asks for a name and stores the active frame as a new quick-frame row; the field always
	 * starts empty.
	 */
	private void showInputFrameNameDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.input_name_dialog, null);
		final EditText editText = (EditText) content
				.findViewById(R.id.inputName);
		editText.setFilters(new InputFilter[] { new TextLengthInputFilter(this,
				LEDAnimation.MAX_NAME_LENGTH) });
		editText.setText("");

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.save_frame))
				.setView(content)
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 저장
								try {
									// The name is set on a clone, and the clone is what SaveTask
									// inserts.
									LEDFrame frame = (LEDFrame) getActiveFrame()
											.clone();
									frame.setName(editText.getText().toString());
									SaveTask task = new SaveTask(
											AnimationEditActivity.this);
									task.execute(frame);
								} catch (CloneNotSupportedException e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(getString(android.R.string.cancel), null)
				.create();
		dialog.show();

		// 일정 시간 후에 포커스 설정
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText,
						InputMethodManager.SHOW_IMPLICIT);

			}
		}, 10);
	}

	/**
	 * Overload without arguments that opens this activity's private preferences file.
	 */
	protected SharedPreferences getSharedPreferences() {
		return getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
	}

	protected boolean isEnabledDirectDrawing() {
		SharedPreferences pref = getSharedPreferences();
		// Direct drawing defaults to enabled when the key has never been written.
		boolean enable = pref.getBoolean(PREF_KEY_DIRECT_DRAWING, true);
		return enable;
	}

	protected void setEnableDirectDrawing(boolean isEnable) {
		SharedPreferences pref = getSharedPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_KEY_DIRECT_DRAWING, isEnable);
		// commit writes synchronously on the calling thread, here the UI thread in the checkbox
		// listener.
		editor.commit();
	}

	/**
	 * Read by SaveTask on its worker thread to choose between update and insert.
	 */
	public long getCurrentEditId() {
		return mEditAniId;
	}

	/**
	 * Handles the five drawing tool buttons and ignores every click while the edit view has no
	 * frame.
	 */
	private class OnDrawToolButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Pen and eraser switch images so only one looks pressed; brightness, move and more
			// show a pressed image and open a popup whose dismiss restores it.
			if (mFrameEditView != null && mFrameEditView.getFrame() != null) {
				switch (v.getId()) {
				case R.id.btnDrawToolPen: {
					mBtnDrawToolPen
							.setImageResource(R.drawable.pops_draw_tool_pen_btn_pressed);
					// 지우개끄기
					mBtnDrawToolEraser
							.setImageResource(R.drawable.pops_draw_tool_clear_btn_none);
					mFrameEditView.setBrushPen();
				}
					break;
				case R.id.btnDrawToolEraser: {
					mBtnDrawToolPen
							.setImageResource(R.drawable.pops_draw_tool_pen_btn_none);
					// 지우개 on
					mBtnDrawToolEraser
							.setImageResource(R.drawable.pops_draw_tool_clear_btn_pressed);
					mFrameEditView.setBrushEraser();
				}
					break;
				case R.id.btnDrawToolBrightness: {
					// 밝기버튼 on
					mBtnDrawToolBrightness
							.setImageResource(R.drawable.pops_draw_bright_btn_pressed);
					mBtnDrawToolPen.invalidate();
					createDropDownBrightnessMenuPopupWindow(v);
				}
					break;
				case R.id.btnMoveMenu: {
					// 무브버튼 on
					mBtnDrawMove
							.setImageResource(R.drawable.pops_draw_move_btn_pressed);
					createFrameMovementMenuPopupWindow(v);
				}
					break;
				case R.id.btnDrawToolMore: {
					// 더보기 on
					mBtnDrawToolMore
							.setImageResource(R.drawable.pops_draw_tool_more_btn_pressed);
					createDropDownMoreMenuPopupWindow(v);
				}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Dismissing any showing popup first keeps only one popup on screen; the same holds for the
	 * other create methods.
	 */
	private void createDropDownMoreMenuPopupWindow(View anchorView) {
		if (mMenuPopupWindow != null && mMenuPopupWindow.isShowing()) {
			mMenuPopupWindow.dismiss();
		}
		mMenuPopupWindow = null;

		mMenuPopupWindow = new DropDownMoreMenuPopupWindow(this, anchorView);
		mMenuPopupWindow.show();
	}

	private void createDropDownBrightnessMenuPopupWindow(View anchorView) {
		if (mMenuPopupWindow != null && mMenuPopupWindow.isShowing()) {
			mMenuPopupWindow.dismiss();
		}
		mMenuPopupWindow = null;

		mMenuPopupWindow = new DropDownBrightnessMenuPopupWindow(this,
				anchorView);
		mMenuPopupWindow.show();
	}

	private void createFrameMovementMenuPopupWindow(View anchorView) {
		if (mMenuPopupWindow != null && mMenuPopupWindow.isShowing()) {
			mMenuPopupWindow.dismiss();
		}
		mMenuPopupWindow = null;

		mMenuPopupWindow = new FrameMovementMenuPopupWindow(this, anchorView);
		mMenuPopupWindow.show();
	}

	/**
	 * Applies a tapped stored frame to the active frame in place, closes the drawer, and records
	 * an undo step.
	 */
	private class QuickFrameItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,
				long id) {
			// Rejects the AdapterView invalid position before it reaches the cursor.
			if (position == -1) {
				throw new IllegalArgumentException(
						"Position not in list bounds");
			}
			// CursorAdapter.getItem returns the adapter's cursor moved to this position, so the
			// reads below take this row's columns.
			Cursor cursor = (Cursor) mQuickFrameItemAdapter.getItem(position);
			if (cursor != null) {
				int brightness = cursor
						.getInt(cursor
								.getColumnIndex("whole_brightness"));
				byte[] data = cursor.getBlob(cursor
						.getColumnIndex("frame_data"));
				LEDFrame frame = getActiveFrame();
				frame.setFrameWholeBrightness(brightness);
				// Brightness is set before the raw data is applied; both land on the active frame,
				// whose strip view and editor are then refreshed.
				frame.applyRawData(data);
				mFrameEditView.setFrame(frame);
				updateCurrent();

				quickFrameClose();

				addToUndo(frame);
			}
		}
	}

	private class QuickFrameItemLongClickListener implements
			AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The id is the grid item id, which CursorAdapter takes from the _id column, so the
			// popup acts on that stored row.
			createQuickFramePopupWindow(view, id);
			// Consumed, so releasing the long press does not also pick the frame.
			return true;
		}
	}

	/**
	 * A popup menu entry; PopupMenuAdapter returns mId as the item id, so click handlers switch on
	 * it instead of the list position.
	 */
	class MenuItem {
		protected int mId;
		protected int mResourceId;
		protected int mStringId;
		protected View mView;

		public MenuItem(int id, int resId, int stringId) {
			mId = id;
			mResourceId = resId;
			mStringId = stringId;
		}
		public int getId() {
			return mId;
		}
		public int getResourceId() {
			return mResourceId;
		}
		public int getStringId() {
			return mStringId;
		}
		public void setView(View view) {
			mView = view;
		}
		public View getView() {
			return mView;
		}
	}

	/**
	 * Drop-down of ten frame actions: all dots on or off, reverse, cut, copy, paste, save as quick
	 * frame, and three import sources.
	 */
	class DropDownMoreMenuPopupWindow extends BasePopupWindow implements
			AdapterView.OnItemClickListener {
		private ListView mListView;
		private ArrayList<MenuItem> mMenuItemList;

		private static final int EDITOR_MENU_WHOLE_ON = 100;
		private static final int EDITOR_MENU_WHOLE_OFF = 101;
		private static final int EDITOR_MENU_REVERSE = 102;
		private static final int EDITOR_MENU_CUT_FRAME = 103;
		private static final int EDITOR_MENU_COPY_FRAME = 104;
		private static final int EDITOR_MENU_PASTE_FRAME = 105;
		private static final int EDITOR_MENU_SAVE_FRAME = 106;
		private static final int EDITOR_MENU_IMPORT_FRAME = 107;
		private static final int EDITOR_MENU_IMPORT_FRAME_SD = 108;
		private static final int EDITOR_MENU_IMPORT_ANI = 109;

		public DropDownMoreMenuPopupWindow(Context context, View anchorView) {
			super(context, anchorView);
		}

		/**
		 * Builds the list inside mContentView from BasePopupWindow; the entry ids double as the
		 * switch cases in onItemClick.
		 */
		@Override
		public void setupLayout() {
			mContentView.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			mListView = new ListView(getContext());

			mMenuItemList = new ArrayList<MenuItem>();
			mMenuItemList.add(new MenuItem(EDITOR_MENU_WHOLE_ON, R.drawable.menu_frame_more_whole_on_icon, R.string.frame_editor_tool_whole_on));
			mMenuItemList.add(new MenuItem(EDITOR_MENU_WHOLE_OFF,R.drawable.menu_frame_more_whole_off_icon, R.string.frame_editor_tool_whole_off));
			mMenuItemList.add(new MenuItem(EDITOR_MENU_REVERSE, R.drawable.menu_no_image, R.string.frame_editor_tool_reverse));
			mMenuItemList.add(new MenuItem(EDITOR_MENU_CUT_FRAME, R.drawable.menu_no_image, R.string.frame_editor_tool_cut_frame));
			mMenuItemList.add(new MenuItem(EDITOR_MENU_COPY_FRAME, R.drawable.menu_no_image, R.string.frame_editor_tool_copy_frame));
			mMenuItemList.add(new MenuItem(EDITOR_MENU_PASTE_FRAME, R.drawable.menu_no_image, R.string.frame_editor_tool_paste_frame));
			mMenuItemList.add(new MenuItem(EDITOR_MENU_SAVE_FRAME, R.drawable.menu_no_image, R.string.frame_editor_tool_save_frame));
			mMenuItemList.add(new MenuItem(EDITOR_MENU_IMPORT_FRAME, R.drawable.menu_no_image, R.string.frame_editor_tool_import_frame));
			mMenuItemList.add(new MenuItem(EDITOR_MENU_IMPORT_FRAME_SD, R.drawable.menu_no_image, R.string.frame_editor_tool_import_frame_sd));
			mMenuItemList.add(new MenuItem(EDITOR_MENU_IMPORT_ANI, R.drawable.menu_no_image, R.string.frame_editor_tool_import_ani));

			mListView.setAdapter(new PopupMenuAdapter(getContext(),
					mMenuItemList));
			mListView.setOnItemClickListener(this);
			mContentView.addView(mListView, params);

			setContentView(mContentView);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mFrameEditView != null && mFrameEditView.getFrame() != null) {
				// Switches on the entry id, not the position, so reordering the list keeps each
				// action on its entry.
				switch ((int) id) {
				case EDITOR_MENU_WHOLE_ON:
					// Both whole on and whole off reset the frame through the edit view and then
					// record the result as an undo step.
					mFrameEditView.resetFrame(true);
					addToUndo(mFrameEditView.getFrame());
					break;
				case EDITOR_MENU_WHOLE_OFF:
					mFrameEditView.resetFrame(false);
					addToUndo(mFrameEditView.getFrame());
					break;
				case EDITOR_MENU_REVERSE: {
					LEDFrame frame = getActiveFrame();
					frame.reverse();

					updateCurrent();
					mFrameEditView.setFrame(frame);
					addToUndo(frame);
				}
					break;
				// Cut takes a clone into the clipboard before clearing the frame, so pasting later
				// restores what was there.
				case EDITOR_MENU_CUT_FRAME:
					try {
						LEDFrame frame = mFrameEditView.getFrame();
						mCopyFrame = (LEDFrame) frame.clone();
						frame.resetFrame(false);

						updateCurrent();
						mFrameEditView.setFrame(frame);
						addToUndo(frame);
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
					break;
				case EDITOR_MENU_COPY_FRAME:
					try {
						mCopyFrame = (LEDFrame) mFrameEditView.getFrame()
								.clone();
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
					break;
				// Paste does nothing until something was cut or copied; the clipboard is cloned
				// again so it is never itself handed to the active frame.
				case EDITOR_MENU_PASTE_FRAME:
					if (mCopyFrame != null) {
						try {
							LEDFrame copyFrame = (LEDFrame) mCopyFrame.clone();
							LEDFrame frame = getActiveFrame();
							frame.setDotMatrix(copyFrame.getDotMatrix());
							frame.setFrameWholeBrightness(copyFrame
									.getFrameWholeBrightness());

							mFrameEditView.setFrame(frame);
							updateCurrent();

							addToUndo(frame);
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					}
					break;
				case EDITOR_MENU_SAVE_FRAME:
					showInputFrameNameDialog();
					break;
				// The picker in its default mode returns a frame under KEY_FRAME, applied in
				// onActivityResult.
				case EDITOR_MENU_IMPORT_FRAME:
					AnimationEditActivity.this.startActivityForResult(new Intent(
							AnimationEditActivity.this,
							ImportFrameDialogActivity.class),
							REQUEST_IMPORT_FRAME);
					break;
				case EDITOR_MENU_IMPORT_FRAME_SD: {
					Log.d(TAG, "IMPORT FRAME SD");
					Intent intent = new Intent(AnimationEditActivity.this,
							ExplorerActivity.class);
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("file/*");
					AnimationEditActivity.this.startActivityForResult(intent,
							REQUEST_IMPORT_FRAME_SD);
				}
					break;
				case EDITOR_MENU_IMPORT_ANI: {
					Intent intent = new Intent(AnimationEditActivity.this,
							ExplorerActivity.class);
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("file/*");
					AnimationEditActivity.this.startActivityForResult(intent,
							REQUEST_IMPORT_ANI);
				}
					break;
				default:
					break;
				}
			}

			// Every choice, including one ignored because no frame is loaded, closes the popup.
			dismiss();
		}

		/**
		 * Restores the more button's unpressed image however the popup closes.
		 */
		@Override
		public void dismiss() {
			super.dismiss();
			if (mBtnDrawToolMore != null) {
				mBtnDrawToolMore
						.setImageResource(R.drawable.pops_draw_tool_more_btn_none);
			}
		}

	}

	/**
	 * Shared list adapter for the popup menus; rows show the entry's icon and string, and the item
	 * id is the entry's own id.
	 */
	class PopupMenuAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private ArrayList<MenuItem> mMenuItemList;

		public PopupMenuAdapter(Context context, ArrayList<MenuItem> menuItemList) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMenuItemList = menuItemList;
		}
		@Override
		public int getCount() {
			return mMenuItemList.size();
		}
		@Override
		public Object getItem(int position) {
			return mMenuItemList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return mMenuItemList.get(position).getId();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			 // The inflated row is its own tag, so a recycled row with a tag is reused as is and
			 // only its icon and text are rebound.
			 if (convertView != null && convertView.getTag() != null) {
				 view = (View) convertView.getTag();
			} else {
				 view = mLayoutInflater.inflate(
							R.layout.dropdown_menu_item, parent, false);
					view.setTag(view);
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			imageView
					.setImageResource(mMenuItemList.get(position).getResourceId());
			TextView textView = (TextView) view.findViewById(R.id.title);
			textView.setText(mMenuItemList.get(position).getStringId());
			// Applies the theme's textAppearance to each row's title.
			TypedValue typedValue = new TypedValue();
			mContext.getTheme().resolveAttribute(
					android.R.attr.textAppearance, typedValue, true);
			textView.setTextAppearance(mContext, typedValue.resourceId);

			return view;
		}
	}

	/**
	 * Picks the drawing brightness from one swatch per level; each swatch's view id is its level,
	 * and picking one also switches the brush to the pen.
	 */
	class DropDownBrightnessMenuPopupWindow extends BasePopupWindow implements View.OnClickListener {
		private ImageView[] mImageViewArray;

		public DropDownBrightnessMenuPopupWindow(Context context, View anchorView) {
			super(context, anchorView);
		}

		@Override
		public void setupLayout() {
			mContentView.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			int margin = (int) getContext().getResources().getDimension(
					R.dimen.generic_item_margin);
			params.setMargins(margin, margin, margin, margin);

			// Index i holds level i + 1, so levels run from 1 to LEDDotColor.MAX_BRIGHTNESS.
			mImageViewArray = new ImageView[LEDDotColor.MAX_BRIGHTNESS];

			int selectedBrightness;
			if (mFrameEditView != null) {
				selectedBrightness = mFrameEditView.getFrameDrawBrightness();
			} else {
				// Without an edit view the highest level is marked selected.
				selectedBrightness = LEDDotColor.MAX_BRIGHTNESS;
			}
			int padding = (int) getContext().getResources().getDimension(
					R.dimen.generic_item_padding);

			// Title
			TextView iconText = new TextView(getContext());
			iconText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.small_brightness_icon, 0, 0, 0);
			iconText.setCompoundDrawablePadding((int) getContext()
					.getResources().getDimension(R.dimen.generic_item_padding));
			iconText.setText(R.string.frame_editor_tool_select_brightness);
			TypedValue typedValue = new TypedValue();
			getContext().getTheme().resolveAttribute(
					android.R.attr.textAppearance, typedValue, true);
			iconText.setTextAppearance(getContext(), typedValue.resourceId);
			iconText.setGravity(Gravity.CENTER_VERTICAL);
			mContentView.addView(iconText, params);

			LinearLayout brightnessBoxContainer = new LinearLayout(getContext());
			for (int i = 0; i < mImageViewArray.length; i++) {
				mImageViewArray[i] = new ImageView(getContext());
				// The view id stores the level, which onClick reads back; ids start at 1 so that
				// no swatch uses 0.
				mImageViewArray[i].setId(i + 1);
				mImageViewArray[i]
						.setImageBitmap(createBrightnessBitmap(i + 1));
				mImageViewArray[i].setOnClickListener(this);
				mImageViewArray[i].setPadding(padding, padding, padding,
						padding);
				mImageViewArray[i]
						.setBackgroundResource(R.drawable.brightness_color_box_selector);

				// Marks only the swatch of the current level, e.g. level 3 selects the swatch at
				// index 2.
				if (selectedBrightness - 1 == i) {
					mImageViewArray[i].setSelected(true);
				} else {
					mImageViewArray[i].setSelected(false);
				}

				brightnessBoxContainer.addView(mImageViewArray[i],
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT,
								1f));
			}

			mContentView.addView(brightnessBoxContainer, params);

			setContentView(mContentView);
		}

		/**
		 * A solid block filled with LEDDotColor's colour for the level, sized from the menu item
		 * dimensions.
		 */
		private Bitmap createBrightnessBitmap(int brightness) {
			int width = (int) (getContext().getResources().getDimension(
					R.dimen.frame_editor_menu_brightness_item_width));
			int height = (int) (getContext().getResources().getDimension(
					R.dimen.frame_editor_menu_brightness_item_height));

			Bitmap brightnessBitmap = Bitmap.createBitmap(width,
					height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(brightnessBitmap);
			canvas.drawColor(LEDDotColor.getInstance().brightnessToColor32(
					brightness));

			return brightnessBitmap;
		}

		@Override
		public void onClick(View v) {
			if (mFrameEditView != null
					&& mFrameEditView.getFrame() != null) {
				// The clicked swatch's id is its level.
				int brightness = v.getId();
				mFrameEditView.setFrameDrawBrightness(brightness);

				if (brightness > 0) {
					if (mBtnDrawToolEraser != null) {
						mBtnDrawToolEraser
								.setImageResource(R.drawable.pops_draw_tool_clear_btn_none);
					}
					if (mBtnDrawToolPen != null) {
						mBtnDrawToolPen
								.setImageResource(R.drawable.pops_draw_tool_pen_btn_pressed);
						mBtnDrawToolPen.invalidate();
					}
					mFrameEditView.setBrushPen();
				} else {
					if (mBtnDrawToolEraser != null) {
						mBtnDrawToolEraser
								.setImageResource(R.drawable.pops_draw_tool_clear_btn_pressed);
					}
					if (mBtnDrawToolPen != null) {
						mBtnDrawToolPen
								.setImageResource(R.drawable.pops_draw_tool_pen_btn_none);
						mBtnDrawToolPen.invalidate();
					}
					mFrameEditView.setBrushEraser();
				}

				// Recorded as an undo step, which also marks the animation dirty.
				addToUndo(mFrameEditView.getFrame());
			}

			dismiss();
		}

		/**
		 * Restores the brightness button's unpressed image however the popup closes.
		 */
		@Override
		public void dismiss() {
			super.dismiss();
			if (mBtnDrawToolBrightness != null) {
				mBtnDrawToolBrightness
						.setImageResource(R.drawable.pops_draw_bright_btn_none);
			}
		}
	}

	/**
	 * Shift and flip controls for the active frame; they work on a FrameMoveStage built when the
	 * popup opens, and each click copies the stage's matrix back into the frame.
	 */
	class FrameMovementMenuPopupWindow extends BasePopupWindow implements View.OnClickListener {
		private FrameMoveStage mMoveStage;

		public FrameMovementMenuPopupWindow(Context context, View anchorView) {
			// Gives the popup a fully transparent background so only the inflated controls show.
			super(context, anchorView);
			mContentView
					.setBackgroundResource(R.drawable.popup_full_transparent);
		}

		@Override
		public void setupLayout() {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			mContentView.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			View view = inflater.inflate(R.layout.frame_editor_menu_movement,
					null);
			view.findViewById(R.id.reverseVertical)
					.setOnClickListener(this);
			view.findViewById(R.id.reverseHorizontal)
					.setOnClickListener(this);
			view.findViewById(R.id.leftMovement).setOnClickListener(this);
			view.findViewById(R.id.rightMovement).setOnClickListener(this);
			view.findViewById(R.id.upMovement).setOnClickListener(this);
			view.findViewById(R.id.downMovement).setOnClickListener(this);

			mContentView.addView(view, params);

			setContentView(mContentView);
		}

		/**
		 * Builds a fresh stage from the current active frame each time the popup opens, before the
		 * base class shows it.
		 */
		@Override
		public void show() {
			mMoveStage = new FrameMoveStage(getActiveFrame());

			super.show();
		}

		@Override
		public void onClick(View view) {
			if (mMoveStage != null) {
				switch (view.getId()) {
				case R.id.reverseVertical:
					mMoveStage.reverseVertical();
					break;
				case R.id.upMovement:
					mMoveStage.moveUp();
					break;
				case R.id.reverseHorizontal:
					mMoveStage.reverseHorizontal();
					break;
				case R.id.leftMovement:
					mMoveStage.moveLeft();
					break;
				case R.id.rightMovement:
					mMoveStage.moveRight();
					break;
				case R.id.downMovement:
					mMoveStage.moveDown();
					break;
				}

				// After each transform the stage's matrix replaces the frame's, the strip and
				// editor are refreshed, and the step is recorded for undo.
				LEDFrame frame = getActiveFrame();
				frame.setDotMatrix(mMoveStage.getDotMatrix());
				updateCurrent();

				mFrameEditView.setFrame(frame);

				addToUndo(frame);
			}
		}

		@Override
		public void dismiss() {
			super.dismiss();
			if (mBtnDrawMove != null) {
				mBtnDrawMove
						.setImageResource(R.drawable.pops_draw_move_btn_none);
			}
		}
	}

	/**
	 * Caches the grid cell's icon view in the cell's tag.
	 */
	class QuickFrameItemViewHolder {
		public ImageView icon;
	}

	/**
	 * Grid adapter for the quick-frame cursor; it starts without a cursor and receives each query
	 * result through changeCursor.
	 */
	class QuickFrameItemAdapter extends CursorAdapter implements
			AbsListView.OnScrollListener {
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		/**
		 * Set when a query starts and cleared when a non-null cursor arrives.
		 */
		private boolean mLoading;

		public QuickFrameItemAdapter(Context context) {
			super(context, null, false);
			mContext = context;
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		private void setLoading(boolean loading) {
			mLoading = loading;
		}
		/**
		 * Only a non-null cursor ends loading; passing null, as onDestroy does, leaves the flag as
		 * it was.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			if (cursor != null) {
				setLoading(false);
			}
			super.changeCursor(cursor);
		}
		/**
		 * Replaces CursorAdapter's view logic: it moves the cursor itself, reuses a cell only when
		 * it carries a holder tag, and otherwise inflates one and attaches a new holder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A position past the cursor's rows is an illegal state, not an empty cell.
			if (!getCursor().moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}
			QuickFrameItemViewHolder viewHolder;
			if (view != null && view.getTag() != null) {
				viewHolder = (QuickFrameItemViewHolder) view.getTag();
			} else {
				view = newView(mContext, getCursor(), parent);
				viewHolder = new QuickFrameItemViewHolder();
				viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
				view.setTag(viewHolder);
			}
			bindView(view, mContext, getCursor());

			return view;
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mLayoutInflater.inflate(R.layout.quick_frame_item, parent, false);
			return view;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final QuickFrameItemViewHolder viewHolder = (QuickFrameItemViewHolder) view.getTag();
			byte[] thumb = cursor
					.getBlob(cursor
							.getColumnIndex("thumbnail"));
			// A row without thumbnail bytes shows the system alert icon instead of a decoded
			// bitmap.
			if (thumb != null) {
				viewHolder.icon.setImageBitmap(BitmapUtils.byteArrayToBitmap(thumb));
			} else {
				viewHolder.icon.setImageResource(android.R.drawable.ic_dialog_alert);
			}
		}
		/**
		 * Invoked on content changes of the observed cursor; rather than requerying synchronously,
		 * a fresh asynchronous query replaces the cursor.
		 */
		@Override
		protected void onContentChanged() {
			startFrameQuery();
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Nothing to do

		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Nothing to do
		}
	}

	/**
	 * Runs the quick-frame query on AsyncQueryHandler's worker thread and delivers the cursor to
	 * the thread that created the handler, here the UI thread; the weak reference keeps a pending
	 * query from holding the activity.
	 */
	public static class FrameQueryHandler extends AsyncQueryHandler {
		protected final WeakReference<AnimationEditActivity> mActivity;
		public FrameQueryHandler(AnimationEditActivity activity) {
			super(activity.getContentResolver());
			mActivity = new WeakReference<AnimationEditActivity>(activity);
		}
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// If the activity is gone or finishing, the cursor is closed here, since no adapter
			// will own it.
			AnimationEditActivity activity = mActivity.get();
			if (activity != null && !activity.isFinishing()) {
				// changeCursor on CursorAdapter closes the previous cursor, so repeated queries do
				// not leave cursors open.
				activity.mQuickFrameItemAdapter.changeCursor(cursor);
			} else {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Long-press menu for one stored frame row, offering delete with confirmation or export to a
	 * JSON file.
	 */
	class QuickFramePopupWindow extends BasePopupWindow implements
			AdapterView.OnItemClickListener {
		private ListView mListView;
		private ArrayList<MenuItem> mMenuItemList;
		/**
		 * The row id of the long-pressed quick frame; both actions address the provider by this
		 * id.
		 */
		private long mTargetId;

		private static final int FRAME_MENU_DELETE = 100;
		private static final int FRAME_MENU_EXPORT = 101;

		public QuickFramePopupWindow(Context context, View anchorView, long id) {
			super(context, anchorView);
			mTargetId = id;
		}

		@Override
		public void setupLayout() {
			mContentView.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			mListView = new ListView(getContext());

			mMenuItemList = new ArrayList<MenuItem>();
			
			mMenuItemList.add(new MenuItem(FRAME_MENU_DELETE,R.drawable.menu_no_image, R.string.delete));
			mMenuItemList.add(new MenuItem(FRAME_MENU_EXPORT, R.drawable.menu_no_image, R.string.export));

			mListView.setAdapter(new PopupMenuAdapter(getContext(), mMenuItemList));
			mListView.setOnItemClickListener(this);
			mContentView.addView(mListView, params);

			setContentView(mContentView);
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The actions run only while the editor has a frame, though they act on the stored row
			// and not on the active frame.
			if (mFrameEditView != null && mFrameEditView.getFrame() != null) {
				switch ((int) id) {
				case FRAME_MENU_DELETE: {
					Uri contentUri = POPSContract.LEDFrame.CONTENT_URI;
					// Deletes that one row by appending its id to the frame content URI; nothing
					// is deleted until the dialog's OK.
					final Uri uri = ContentUris.withAppendedId(contentUri, mTargetId);
					AlertDialog.Builder d = new AlertDialog.Builder(
							AnimationEditActivity.this);
					d.setTitle(R.string.delete_frame);
					d.setMessage(R.string.delete_confirm);
					d.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AnimationEditActivity.this.getContentResolver()
											.delete(uri, null, null);
								}
					});
					d.setNegativeButton(android.R.string.cancel, null);
					d.show();
				}
					break;
				case FRAME_MENU_EXPORT: {
					// Reads the row back as an LEDFrame, serialises it to JSON and writes it to
					// the path from Util.GetFrameExportFileName.
					LEDFrame frame = LEDFrame.getFrameById(getContext(), mTargetId);

					String str = LEDFrame.makeJson(frame);
					String path = Util.GetFrameExportFileName();

					Log.d(TAG, "path:" + path);
					File f = new File(path);
					try {
						FileWriter fw = new FileWriter(f);
						// The inner finally closes the writer even when write throws; the outer
						// catches then show the error toast.
						try {
							fw.write(str);
						} finally {
							fw.close();
						}
						// On success, a dialog shows where the file was written.
						AlertDialog.Builder d = new AlertDialog.Builder(
								getContext());
						d.setMessage(AnimationEditActivity.this
								.getString(R.string.frame_saved_to)
								+ "\r\n" + path);
						d.setPositiveButton(android.R.string.ok, null);
						d.show();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Util.ShowToast(getContext(), R.string.error);
					} catch (IOException e) {
						e.printStackTrace();
						Util.ShowToast(getContext(), R.string.error);
					}
				}
					break;
				}
			}

			dismiss();
		}

		/**
		 * Restores the more button's image when this popup closes.
		 */
		@Override
		public void dismiss() {
			super.dismiss();
			if (mBtnDrawToolMore != null) {
				mBtnDrawToolMore
						.setImageResource(R.drawable.pops_draw_tool_more_btn_none);
			}
		}
	}

	/**
	 * Creates the query handler and adapter, wires the drawer, then starts the first query, which
	 * needs both to exist.
	 */
	private void setupQuickFrame() {
		mFrameQueryHandler = new FrameQueryHandler(this);

		mMultiDirectionSlidingDrawer = (DXMultiDirectionSlidingDrawer) findViewById(R.id.quickFramePanel);
		mMultiDirectionSlidingDrawer.setOnDrawerOpenListener(
				new DXMultiDirectionSlidingDrawer.OnDrawerOpenListener() {
					@Override
					public void onDrawerOpened() {
						((ImageView) mMultiDirectionSlidingDrawer.getHandle())
								.setImageResource(R.drawable.sliding_drawer_handle_close_icon);
						((ImageView) mMultiDirectionSlidingDrawer.getHandle())
								.setBackgroundResource(R.drawable.sliding_drawer_handle_close);
					}
				});
		mMultiDirectionSlidingDrawer
				.setOnDrawerCloseListener(new DXMultiDirectionSlidingDrawer.OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						((ImageView) mMultiDirectionSlidingDrawer.getHandle())
								.setImageResource(R.drawable.sliding_drawer_handle_open_icon);
						((ImageView) mMultiDirectionSlidingDrawer.getHandle())
								.setBackgroundResource(R.drawable.sliding_drawer_handle_open);
					}
				});

		mQuickFrameContent = (LinearLayout) findViewById(R.id.quickFrameContent);
		// An empty click listener makes the panel clickable, so taps on it are consumed instead of
		// reaching the views under the drawer.
		mQuickFrameContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mQuickFrameGrid = (GridView) findViewById(R.id.quickFrameGrid);
		mQuickFrameGrid.setOnItemClickListener(new QuickFrameItemClickListener());
		mQuickFrameGrid.setOnItemLongClickListener(new QuickFrameItemLongClickListener());

		// The adapter also serves as the grid's scroll listener.
		mQuickFrameItemAdapter = new QuickFrameItemAdapter(this);
		mQuickFrameGrid.setAdapter(mQuickFrameItemAdapter);
		mQuickFrameGrid.setOnScrollListener(mQuickFrameItemAdapter);
		mQuickFrameGrid.setEmptyView(findViewById(R.id.quickFrameEmpty));

		startFrameQuery();
	}

	/**
	 * Reports false before the drawer is looked up.
	 */
	public boolean isQuickFrameOpened() {
		return mMultiDirectionSlidingDrawer != null ? mMultiDirectionSlidingDrawer
				.isOpened() : false;
	}

	public void quickFrameClose() {
		if (mMultiDirectionSlidingDrawer != null
				&& mMultiDirectionSlidingDrawer.isOpened()) {
			mMultiDirectionSlidingDrawer.close();
		}
	}

	/**
	 * Marks the adapter loading, cancels any query still pending under the same token, then
	 * queries every stored frame with the quick-frame columns, unsorted and unfiltered.
	 */
	private void startFrameQuery() {
		mQuickFrameItemAdapter.setLoading(true);
		mFrameQueryHandler.cancelOperation(QUERY_TOKEN_FULL);
		mFrameQueryHandler.startQuery(QUERY_TOKEN_FULL, null,
				POPSContract.LEDFrame.CONTENT_URI, QUICK_FRAME_PROJECTION,
				null, null, null);
	}

	/**
	 * A blank one-frame animation, so the strip and editor always have a frame to show before
	 * anything is loaded.
	 */
	private void createAnimation() {
		LEDFrameAnimation ani = new LEDFrameAnimation(26, 12);
		ani.addFrame(new LEDFrame(12, 26));
		setFrameAnimation(ani);
	}

	/**
	 * Replaces the edited animation and rebuilds the strip with one view per frame, in order. The
	 * rest of the activity relies on child i showing frame i. Setting the loop text fires the
	 * watcher, which writes the same count back to mAnimation. After the rebuild no frame is active,
	 * since the old index names no view of the new strip.
	 */
	public void setFrameAnimation(LEDFrameAnimation ani) {
		mAnimation = ani;

		mFrameListView.removeAllViews();
		mActiveFrameIndex = -1;
		int count = ani.getFrameCount();
		for (int i = 0; i < count; i++) {
			LEDFrameView frameView = new LEDFrameView(this, ani.getFrame(i));
			mFrameListView.addView(frameView);
		}
		// Selecting frame 0 also highlights its child and resets the undo history to that frame.
		setActiveFrame(0);
		//반복횟수
		mEditLoop.setText(String.valueOf(mAnimation.getPlaybackLoopCount()));
	}

	/**
	 * Appends to the model first and adds a strip view only if the model accepted the frame,
	 * keeping child i equal to frame i.
	 */
	private boolean addFrame(LEDFrame frame) {
		if (mAnimation == null) {
			return false;
		}

		boolean ret = mAnimation.addFrame(frame);
		// A false result from the model, reported by callers as the frame limit, leaves the strip
		// unchanged.
		if (ret) {
			mFrameListView.addView(new LEDFrameView(this, frame));
		}

		return ret;
	}

	/**
	 * Appends a blank frame and makes it active, which also restarts undo history for it.
	 */
	private boolean addFrame() {
		LEDFrame frame = new LEDFrame(12, 26);
		boolean ret = addFrame(frame);
		if (ret) {
			// Active Frame Index change
			setActiveFrame(mAnimation.getFrameCount() - 1);
		}
		return ret;
	}

	/**
	 * Appends a clone of the active frame at the end of the strip, not next to the original, and
	 * makes the copy active.
	 */
	private boolean copyFrame() {
		boolean ret = false;
		try {
			LEDFrame frame = (LEDFrame) getActiveFrame().clone();
			ret = addFrame(frame);
			if (ret) {
				// Active Frame Index change
				setActiveFrame(mAnimation.getFrameCount() - 1);
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Does nothing and returns false when no frame is active.
	 */
	private boolean removeFrame() {
		if (mActiveFrameIndex < 0) {
			return false;
		}

		return removeFrame(mActiveFrameIndex);
	}

	/**
	 * Removes the frame and its strip view at the same index, then chooses a new active frame;
	 * with only one frame left it clears that frame instead, so the animation never becomes empty.
	 */
	private boolean removeFrame(int index) {
		if (mAnimation != null) {
			// The last frame is cleared with resetFrame(false) and re-selected, which resets its
			// undo history.
			if (mAnimation.getFrameCount() <= 1) {
				LEDFrame frame = mAnimation.getFrame(index);
				if (frame != null) {
					frame.resetFrame(false);
					setActiveFrame(index);
				}
			} else {
				// Model and view are removed at the same index so child i keeps showing frame i.
				mAnimation.removeFrame(index);
				mFrameListView.removeViewAt(index);

				// Adjusts mActiveFrameIndex for the removal before re-selecting; e.g. with five
				// frames and frame 3 removed, index 3 becomes 2.
				arrangeActiveItem(index);
				setActiveFrame(mActiveFrameIndex);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Recomputes mActiveFrameIndex after removing removedIndex: -1 when no frames remain, 0 after
	 * removing the first frame, otherwise one less when the active index was at or past the
	 * removed one.
	 */
	private void arrangeActiveItem(int removedIndex) {
		if (mAnimation.getFrameCount() == 0) {
			// 프레임카운트가 0이면 아직 지우고 난 후므로..
			mActiveFrameIndex = -1;
		} else {
			if (removedIndex == 0) {
				// remove 된 녀석이 0, 맨앞 아이템이라면.. 0유지
				mActiveFrameIndex = 0;
			} else {
				// ActiveItem이 지워진 위치와 같거나 그 뒤라면 하나 앞당김
				if (mActiveFrameIndex >= removedIndex) {
					mActiveFrameIndex--;
				}
			}
		}
	}

	/**
	 * Moves the red highlight to the child at index, shows that frame in the editor, updates the
	 * position label, and restarts undo history with this frame as its only entry.
	 */
	private void setActiveFrame(int index) {
		// An index at or past the frame count leaves the selection unchanged.
		if (mAnimation == null || index >= mAnimation.getFrameCount()) {
			return;
		}

		int total = mAnimation.getFrameCount();
		// 현재 액티브 프레임 아이템의 색을 검정으로 바꾸고.
		if (mActiveFrameIndex != -1) {
			// Blackens the previously active child; this needs mActiveFrameIndex to name a child
			// that still exists in the strip.
			mFrameListView.getChildAt(mActiveFrameIndex).setBackgroundColor(
					Color.BLACK);
		}

		// Active Frame Index를 새로정함
		mActiveFrameIndex = index;

		// 현재 액티브 프레임 아이템의 색을 레드바꾸고.
		mFrameListView.getChildAt(index).setBackgroundColor(Color.RED);

		LEDFrame frame = mAnimation.getFrame(index);
		mFrameEditView.setFrame(frame);

		if (mFrameIndex != null) {
			mFrameIndex.setText((index + 1) + " / " + total);
		}

		// Undo history is per selection: switching frames discards it, so undo never crosses to
		// another frame.
		mUndoManager.reset();
		mUndoManager.put(frame);
	}

	/**
	 * Waits 100 ms so a just-added child is laid out before scrolling the strip to its right end.
	 */
	private void scrollFramelistToEnd() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mFrameScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}

	/**
	 * postInvalidate can be called from any thread; with no active frame there is no child, and a
	 * warning is logged instead.
	 */
	public void updateCurrent() {
		View v = mFrameListView.getChildAt(mActiveFrameIndex);
		if (v != null) {
			v.postInvalidate();
		} else {
			Log.w(TAG, "current frame null:" + mActiveFrameIndex);
		}
	}

	/**
	 * Returns null when no frame is active; the callers in this class use the result without a
	 * null check.
	 */
	public LEDFrame getActiveFrame() {
		return mActiveFrameIndex < 0 ? null : mAnimation
				.getFrame(mActiveFrameIndex);
	}

	@Override
	public void onFrameClick(int index) {
		setActiveFrame(index);
	}

	/**
	 * Reorders a frame dragged from slot before to slot after, identically in the model and in the
	 * strip, then makes the moved view active; the old active child is blackened first, because
	 * after the move the index may name a different child.
	 */
	@Override
	public void onFrameMove(int before, int after) {
		Log.d(TAG, "onFrameMove:" + before + " " + after);

		if (before == after) {
			// return move nothing
		} else {
			// 백그라운드 색 리셋
			mFrameListView.getChildAt(mActiveFrameIndex).setBackgroundColor(
					Color.BLACK);
			// AnimationFrame 변경
			LEDFrame frame = mAnimation.getFrame(before);
			// After removal, after is a slot in the shortened list: e.g. frames A B C D E with
			// before 1 and after 4 become A C D B E, since the frame goes in at index 3; after
			// equal to the new count plus one appends.
			mAnimation.removeFrame(before);
			if (after == 0) {
				mAnimation.insertFrame(after, frame);
			} else if (after == mAnimation.getFrameCount() + 1) {
				mAnimation.addFrame(frame);
			} else if (before < after) {
				mAnimation.insertFrame(after - 1, frame);
			} else if (before > after) {
				mAnimation.insertFrame(after, frame);
			}
			// Frame Container 변경
			View child = mFrameListView.getChildAt(before);
			// The view moves through the same branches, comparing against the child count after
			// removal, so the strip order matches the model.
			mFrameListView.removeViewAt(before);
			if (after == 0) {
				mFrameListView.addView(child, after);
			} else if (after == mFrameListView.getChildCount() + 1) {
				mFrameListView.addView(child);
			} else if (before < after) {
				mFrameListView.addView(child, after - 1);
			} else if (before > after) {
				mFrameListView.addView(child, after);
			}
			// 리레이아웃
			mFrameListView.requestLayout();
			// 이동된 인덱스를 받아서 액티브프레임 변경
			setActiveFrame(mFrameListView.indexOfChild(child));
		}
	}

	/**
	 * Copies the previous snapshot's matrix and brightness into the active frame in place; a null
	 * from the manager means there is no earlier state.
	 */
	private void undo() {
		LEDFrame f = mUndoManager.undo();
		if (f != null) {
			LEDFrame frame = getActiveFrame();
			// Undo and redo do not go through addToUndo, so they neither record a step nor change
			// mIsDirty.
			frame.setDotMatrix(f.getDotMatrix());
			frame.setFrameWholeBrightness(f.getFrameWholeBrightness());

			updateCurrent();

			mFrameEditView.setFrame(frame);
		} else {
			Log.d(TAG, "no UNDO");
		}
	}

	/**
	 * Same as undo, stepping forward with the manager's redo.
	 */
	private void redo() {
		LEDFrame f = mUndoManager.redo();
		if (f != null) {
			LEDFrame frame = getActiveFrame();
			frame.setDotMatrix(f.getDotMatrix());
			frame.setFrameWholeBrightness(f.getFrameWholeBrightness());

			updateCurrent();

			mFrameEditView.setFrame(frame);
		} else {
			Log.d(TAG, "no REDO");
		}
	}

	/**
	 * Stores either an LEDFrameAnimation or a single LEDFrame, passed as the first argument,
	 * through the content resolver, with a progress dialog shown for at least
	 * PRGRESS_DIALOG_MIN_SHOW_DELAY ms and a result toast; silent mode skips dialog, delay and
	 * toasts.
	 */
	public static class SaveTask extends AsyncTask<Object, Void, Integer> {
		public static final int RESULT_SUCCESS = 1;
		public static final int RESULT_FAIL = 0;
		// 프로그레스 Dialog가 띄어지기 시작하고 최소한 이 시간동안은 보여준다.
		public static final long PRGRESS_DIALOG_MIN_SHOW_DELAY = 500L;

		/**
		 * nanoTime when the progress dialog appeared; the base for the minimum display time.
		 */
		private long mProgressShowingStartTime;
		private final WeakReference<Activity> mActivity;
		private WeakReference<ProgressDialog> mProgressDialog;
		private boolean mSilent = false;
		private Uri mResultUri;

		public SaveTask(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
			mSilent = false;
		}
		public SaveTask(Activity activity, boolean isSilent) {
			mActivity = new WeakReference<Activity>(activity);
			mSilent = isSilent;
		}

		@Override
		protected void onPreExecute() {
			if (!mSilent) {
				Activity activity = mActivity.get();
				if (activity != null && !activity.isFinishing()) {
					mProgressDialog = new WeakReference<ProgressDialog>(
							ProgressDialog.show(activity, activity
									.getResources().getString(R.string.save_frame),
									activity.getResources().getString(
											R.string.saving_frame)));
					mProgressShowingStartTime = System.nanoTime();
				}
			}
		}

		/**
		 * The first argument's type chooses between saving an animation and saving a frame; any
		 * path that does not return a result early ends in the delay and RESULT_FAIL.
		 */
		@Override
		protected Integer doInBackground(Object... objs) {
			// 저장할 Activity층 인스턴스 획득.
			Activity activity = mActivity.get();

			if (objs[0] instanceof LEDFrameAnimation) {
				// save ANI
				LEDFrameAnimation ani = (LEDFrameAnimation) objs[0];

				if (activity != null && !activity.isFinishing() && ani != null) {
					try {
						ContentResolver resolver = activity
								.getContentResolver();

						ContentValues values = new ContentValues();
						values.put("name", ani.getName());
						values.put("width", ani.getWidth());
						values.put("height", ani.getHeight());
						values.put("pattern", ani.getPlaybackPattern());
						values.put("speed", ani.getPlaybackSpeed());
						values.put("frame_data",
								LEDFrameAnimation.framesToRawData(ani));

						int frameThumbWidth = (int) activity
								.getResources().getDimension(R.dimen.frame_thumbnail_width);
						int frameThumbHeight = (int) activity
								.getResources().getDimension(R.dimen.frame_thumbnail_height);

						// The stored thumbnail is built from frame 0 only.
						Bitmap thumbnail = BitmapUtils.getScaledLEDFrameBitmap(
								ani.getFrame(0), frameThumbWidth, frameThumbHeight);
						byte[] thumbData = BitmapUtils.bitmapToByteArray(thumbnail);
						values.put("thumbnail", thumbData);
						values.put("loop", ani.getPlaybackLoopCount());

						// Recycled once its bytes are in the values, since only the bytes are
						// stored.
						if (thumbnail != null && !thumbnail.isRecycled()) {
							thumbnail.recycle();
						}
						
						long id = -1;
						if (activity instanceof AnimationEditActivity) {
							id = ((AnimationEditActivity) activity)
									.getCurrentEditId();
						}

						// Without a stored row the animation is inserted; otherwise its row is
						// updated by id.
						if (id == -1) {
							mResultUri = resolver
									.insert(
											POPSContract.LEDFrameAnimation.CONTENT_URI,
											values);
							if (mResultUri != null) {
								// Written on the worker thread; the next save reads it through
								// getCurrentEditId and updates this row instead of inserting
								// again.
								if (activity instanceof AnimationEditActivity) {
									((AnimationEditActivity) activity).mEditAniId = ContentUris.parseId(mResultUri);
								}
								waitProgressShowingDelay();
								return RESULT_SUCCESS; // 성공
							}
						} else {
							int updatedCount = resolver
									.update(
											POPSContract.LEDFrameAnimation.CONTENT_URI,
											values,
											"_id = " + id, null);
							// Counted as success only when exactly one row changed; zero updated
							// rows fall through to RESULT_FAIL.
							if (updatedCount == 1) {
								waitProgressShowingDelay();
								return RESULT_SUCCESS;
							}
						}
					} catch (SQLiteFullException e) {
						e.printStackTrace();
						return RESULT_FAIL;
					} catch (SQLException e) {
						e.printStackTrace();
						return RESULT_FAIL;
					}
				}
			} else if (objs[0] instanceof LEDFrame) {
				// save FRAME
				LEDFrame frame = (LEDFrame) objs[0];

				if (activity != null && !activity.isFinishing() && frame != null) {
					try {
						ContentResolver resolver = activity
								.getContentResolver();

						ContentValues values = new ContentValues();
						values.put("name", frame.getName());
						values.put("width", frame.getRow());
						values.put("height", frame.getCol());
						values.put("whole_brightness",
								frame.getFrameWholeBrightness());
						values.put("frame_data",
								LEDFrame.frameToRawLEDFrameData(frame));

						int frameThumbWidth = (int) activity
								.getResources().getDimension(
										R.dimen.frame_thumbnail_width);
						int frameThumbHeight = (int) activity
								.getResources().getDimension(
										R.dimen.frame_thumbnail_height);
						Bitmap thumbnail = BitmapUtils.getScaledLEDFrameBitmap(
								frame, frameThumbWidth, frameThumbHeight);
						byte[] thumbData = BitmapUtils
								.bitmapToByteArray(thumbnail);
						values.put("thumbnail", thumbData);
						if (thumbnail != null && !thumbnail.isRecycled()) {
							thumbnail.recycle();
						}
						// Frames are always inserted as new rows, so saving the same frame twice
						// gives two quick frames.
						mResultUri = resolver
								.insert(
										POPSContract.LEDFrame.CONTENT_URI,
										values);

						if (mResultUri != null) {
							waitProgressShowingDelay();
							return RESULT_SUCCESS; // 성공
						}
					} catch (SQLiteFullException e) {
						e.printStackTrace();
						return RESULT_FAIL;
					} catch (SQLException e) {
						e.printStackTrace();
						return RESULT_FAIL;
					}
				}
			} else {
				Log.w(TAG, "save error: unknown object");
			}
			waitProgressShowingDelay();
			return RESULT_FAIL;
		}

		/**
		 * Sleeps on the worker thread until the dialog has shown for the minimum time; e.g. if
		 * saving took 120 ms, it sleeps 500 - 120 = 380 ms.
		 */
		private void waitProgressShowingDelay() {
			if (!mSilent) {
				// 최소한 Dialog는 띄운걸 0.5초동안은 보여주도록 하자..
				// 안그럼 휙하고 지나감..
				long diffTime = (long) ((System.nanoTime() - mProgressShowingStartTime) / 1E6); // nanosecond -> ms
				if (diffTime < PRGRESS_DIALOG_MIN_SHOW_DELAY) {
					try {
						Thread.sleep(PRGRESS_DIALOG_MIN_SHOW_DELAY - diffTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Runs on the UI thread: dismisses a still-showing dialog, then toasts success or failure
		 * while the activity is alive.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (!mSilent) {
				Activity activity = mActivity.get();
				ProgressDialog progressDialog = mProgressDialog.get();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (activity != null && !activity.isFinishing()) {
					if (result == RESULT_SUCCESS) {
						Toast.makeText(activity,
								activity.getString(R.string.frame_saving_success),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity,
								activity.getString(R.string.frame_saving_failed),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Loads one animation by URI on a worker thread and installs it on the UI thread; as an inner
	 * class it calls setFrameAnimation and writes mIsDirty directly.
	 */
	public class LoadTask extends AsyncTask<Uri, Void, Integer> {
		public static final int RESULT_SUCCESS = 1;
		public static final int RESULT_FAIL = 0;
		public static final long PRGRESS_DIALOG_MIN_SHOW_DELAY = 500L;
		protected final WeakReference<AnimationEditActivity> mActivity;
		private WeakReference<ProgressDialog> mProgressDialog;
		private LEDFrame mFrame = null;

		public LoadTask(AnimationEditActivity activity) {
			mActivity = new WeakReference<AnimationEditActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			AnimationEditActivity activity = mActivity.get();
			if (activity != null && !activity.isFinishing()) {
				mProgressDialog = new WeakReference<ProgressDialog>(
						ProgressDialog.show(
								activity,
								activity.getResources().getString(
										R.string.load_frame),
								activity.getResources().getString(
										R.string.frame_loading)));
			}
		}

		@Override
		protected Integer doInBackground(Uri... uri) {
			AnimationEditActivity activity = mActivity.get();
			Uri aniUri = uri[0];
			if (activity != null && !activity.isFinishing() && aniUri != null) {
				// The query runs on the worker thread; only installing the result touches views.
				final LEDFrameAnimation ani = LEDFrameAnimation.getAnimationByUri(
						AnimationEditActivity.this, aniUri);
				// onPostExecute shows its toast only once a frame was loaded.
				mFrame = ani != null ? ani.getFrame(0) : null;
				// runOnUiThread from a worker thread queues the runnable on the UI thread;
				// mIsDirty is cleared after installing, since setFrameAnimation does not touch it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setFrameAnimation(ani);
						mIsDirty = false;
					}
				});
				return RESULT_SUCCESS;
			}

			return RESULT_FAIL;
		}

		@Override
		protected void onPostExecute(Integer result) {
			AnimationEditActivity activity = mActivity.get();
			ProgressDialog progressDialog = mProgressDialog.get();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Toasts only when a first frame was read, so a load of nothing ends silently after
			// the dialog closes.
			if (activity != null && !activity.isFinishing() && mFrame != null) {
				if (result == RESULT_SUCCESS) {
					Toast.makeText(activity,
							activity.getString(R.string.frame_loading_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity,
							activity.getString(R.string.frame_loading_failed),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Replaces any showing popup with the menu for the long-pressed stored frame row.
	 */
	private void createQuickFramePopupWindow(View anchorView, long id) {
		if (mMenuPopupWindow != null && mMenuPopupWindow.isShowing()) {
			mMenuPopupWindow.dismiss();
		}
		mMenuPopupWindow = null;
		mMenuPopupWindow = new QuickFramePopupWindow(this, anchorView, id);
		mMenuPopupWindow.show();
	}

	/**
	 * Every recorded edit passes through here: the frame goes to the undo manager, when there is
	 * one, and the animation is marked as having unsaved changes.
	 */
	private void addToUndo(LEDFrame f) {
		if (mUndoManager != null) {
			mUndoManager.put(f);
		}
		mIsDirty = true;
	}
}
