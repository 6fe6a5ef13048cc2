/*
 * Hosts the LED frame editor screen: an LEDFrameEditView holds the frame being drawn, a seek bar
 * shows its thumbnail and scrolls the editor, and tool buttons switch between pen, eraser,
 * brightness and whole-frame fill. When saving, the editor's frame is copied into mFrame, named
 * through a dialog and inserted into the POPSContract content provider by SaveTask. LoadTask reads
 * a frame chosen in ImportFrameActivity back into the editor. Both tasks work off the main thread,
 * keep a progress dialog up for at least one second and call back only while the activity is not
 * finishing. At most one drop-down popup is tracked in mMenuPopupWindow, and the direct-drawing
 * checkbox is persisted in private shared preferences and mirrored to an LEDDirectDrawer.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.util.BitmapUtils;
import kr.co.draledor.pops.util.LEDDotColor;
import kr.co.draledor.pops.util.TextLengthInputFilter;
import kr.co.draledor.pops.widget.LEDAnimationPlayerDialog;
import kr.co.draledor.pops.widget.LEDDirectDrawer;
import kr.co.draledor.pops.widget.LEDFrameEditHorizontalScrollView;
import kr.co.draledor.pops.widget.LEDFrameEditView;
import kr.co.draledor.pops.widget.PenImageButton;

public class FrameActivity extends Activity {
    public static final String TAG = "FrameActivity";

    /**
     * Public intent action string for this screen; nothing in this class reads it.
     */
    public static final String ACTION_FRAME = "kr.co.draledor.pops.action.FRAME";

    /**
     * Bundle key under which onSaveInstanceState stores the edited frame and
     * onRestoreInstanceState reads it back.
     */
    private static final String RESTORE_KEY_FRAME = "KEY_FRAME";

    private static final String PREF_NAME = "FrameActivityPreferences";
    private static final String PREF_KEY_DIRECT_DRAWING = "key_direct_drawing";

    /**
     * Request code matched in onActivityResult to route the import screen's result to LoadTask.
     */
    private static final int REQUEST_IMPORT_FRAME = 200;

    /**
     * Frame used by the name dialog and the save and load flow; it is refreshed from
     * mFrameEditView before saving and replaced after a load, so between those points it can lag
     * behind the editor's own frame.
     */
    private LEDFrame mFrame;

    private ImageButton mBtnExit;
    private ImageButton mBtnAnimationSave;
    private View mBtnActionImport;
    private ImageButton mBtnAnimationPlay;

    private CheckBox mDirectDrawingEnabler;

    private PenImageButton mBtnDrawToolPen;
    private ImageButton mBtnDrawToolBrightness;
    private ImageButton mBtnDrawToolEraser;
    private ImageButton mBtnDrawToolMore;

    /**
     * Player dialog most recently shown; each play request dismisses it and builds a new one.
     */
    private LEDAnimationPlayerDialog mAnimationPlayerDialog;

    private LEDFrameEditHorizontalScrollView mFrameEditScrollView;
    private LEDFrameEditView mFrameEditView;
    private SeekBar mFrameSeekBar;

    /**
     * Main-thread handler used to defer the soft keyboard request until after the name dialog
     * appears.
     */
    private Handler mHandler = new Handler();

    private OnDrawToolButtonClickListener mOnDrawToolButtonClickListener = new OnDrawToolButtonClickListener();

    /**
     * The single drop-down popup currently open, or null; each create method dismisses the old one
     * first, and BasePopupWindow.dismiss clears this field.
     */
    private BasePopupWindow mMenuPopupWindow;

    /**
     * Built once in setupLayout, then released and set to null in onDestroy.
     */
    private LEDDirectDrawer mDirectDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_activity);

        // Starts with a blank 12 by 26 frame; onRestoreInstanceState may replace it afterwards.
        mFrame = new LEDFrame(12, 26);
        setupLayout();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // onRestoreInstanceState runs after onCreate, so the editor already holds the blank frame;
        // a restored non-null frame replaces it, and a null one leaves the blank frame in place.
        if (savedInstanceState.containsKey(RESTORE_KEY_FRAME)) {
            mFrame = savedInstanceState.getParcelable(RESTORE_KEY_FRAME);
            if (mFrame != null) {
                mFrameEditView.setFrame(mFrame);
            }
        }
    }

    private void setupLayout() {
        mBtnExit = (ImageButton) findViewById(R.id.btnExit);
        mBtnExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        mBtnAnimationSave = (ImageButton) findViewById(R.id.btnAnimationSave);
        mBtnAnimationSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the editor's current frame into mFrame first so the name dialog pre-fills
                // with that frame's name.
                mFrame = mFrameEditView.getFrame();
                showInputFrameNameDialog(true);
            }

        });

        mBtnAnimationPlay = (ImageButton) findViewById(R.id.btnAnimationPlay);
        mBtnAnimationPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAnimationPlayerDialog();
            }

        });

        mFrameEditScrollView = (LEDFrameEditHorizontalScrollView) findViewById(R.id.frameEditScrollView);
        mFrameEditView = (LEDFrameEditView) findViewById(R.id.frameEditView);
        // The editor receives the frame built in onCreate; a restored frame is set later by
        // onRestoreInstanceState.
        mFrameEditView.setFrame(mFrame);

        mFrameEditView.setOnFrameDrawChangedListener(new LEDFrameEditView.OnFrameDrawChangedListener() {

            @Override
            public void onFrameDrawChanged(LEDFrame frame, Bitmap frameThumbnail) {
                // Swaps the seek bar's progress drawable for the new thumbnail and copies the old
                // drawable's bounds onto it, so the thumbnail fills the same area without waiting
                // for a new layout pass.
                if (mFrameSeekBar != null) {
                    BitmapDrawable bd = new BitmapDrawable(frameThumbnail);
                    Drawable preDrawable = mFrameSeekBar.getProgressDrawable();
                    Rect bounds = preDrawable.getBounds();
                    mFrameSeekBar.setProgressDrawable(bd);
                    mFrameSeekBar.getProgressDrawable().setBounds(bounds);
                    mFrameSeekBar.postInvalidate();
                }
            }

            @Override
            public void onFrameChanged(LEDFrame frame) {
            }

        });

        // Guarded so a direct drawer is only built when none exists yet.
        if (mDirectDrawer == null) {
            mDirectDrawer = new LEDDirectDrawer(this, mFrameEditView);
        }

        mDirectDrawingEnabler = (CheckBox) findViewById(R.id.checkDirectView);
        // Applies the saved preference (default on) to the checkbox and the drawer before the
        // listener is attached, so this initial setChecked does not write the preference back.
        if (isEnabledDirectDrawing()) {
            mDirectDrawingEnabler.setChecked(true);
            mDirectDrawer.enable();
        } else {
            mDirectDrawer.disable();
            mDirectDrawingEnabler.setChecked(false);
        }
        mDirectDrawingEnabler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle enables or disables the drawer and persists the new state through
                // setEnableDirectDrawing.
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
        // Pen is the starting brush, so its button starts in the pressed image.
        mFrameEditView.setBrushPen();

        mBtnDrawToolPen.setImageResource(R.drawable.pops_draw_tool_pen_btn_pressed);

        mBtnDrawToolEraser = (ImageButton) findViewById(R.id.btnDrawToolEraser);
        mBtnDrawToolEraser.setOnClickListener(mOnDrawToolButtonClickListener);

        mBtnDrawToolBrightness = (ImageButton) findViewById(R.id.btnDrawToolBrightness);
        mBtnDrawToolBrightness.setOnClickListener(mOnDrawToolButtonClickListener);

        mBtnDrawToolMore = (ImageButton) findViewById(R.id.btnDrawToolMore);
        mBtnDrawToolMore.setOnClickListener(mOnDrawToolButtonClickListener);

        mFrameSeekBar = (SeekBar) findViewById(R.id.frameSeekBar);
        // The thumbnail is sized to the seek bar dimensions and becomes the bar's progress
        // drawable, so the bar shows a miniature of the whole frame.
        final int frameThumbWidth = (int) getResources().getDimension(R.dimen.frame_seek_bar_width);
        final int frameThumbHeight = (int) getResources().getDimension(R.dimen.frame_seek_bar_height);
        BitmapDrawable drawables = new BitmapDrawable(mFrameEditView.getFrameThumbnailBitmap(frameThumbWidth, frameThumbHeight));
        mFrameSeekBar.setProgressDrawable(drawables);
        mFrameSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress onto a horizontal scroll offset; the width is divided by 100
                // before multiplying, so with a max of 100 and a 1050-pixel editor, 1050 / 100 =
                // 10 and progress 50 scrolls to x = 500, dropping the division remainder.
                mFrameEditScrollView.scrollTo(mFrameEditView.getWidth() / 100 * progress, 0);
            }
        });

        mBtnActionImport = findViewById(R.id.btnAnimationImport);
        mBtnActionImport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the import screen by action; its result arrives in onActivityResult under
                // REQUEST_IMPORT_FRAME.
                Intent intent = new Intent(ImportFrameActivity.ACTION_IMPORT_FRAME);
                startActivityForResult(intent, REQUEST_IMPORT_FRAME);
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the direct drawer refresh from the editor each time the screen returns to the
        // foreground.
        if (mDirectDrawer != null) {
            mDirectDrawer.updateFrame();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK import result whose URI string starts with the LEDFrame content URI starts a
        // load; other URIs are ignored, and this request code returns without reaching super. Any
        // other request or result code falls through to super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMPORT_FRAME:
                    Uri uri = data.getData();
                    if (uri != null && uri.toString().startsWith(POPSContract.LEDFrame.CONTENT_URI.toString())) {
                        new LoadTask(this).execute(uri);
                    }
                    return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the editor's frame rather than mFrame, because mFrame is only synced on save and
        // load.
        outState.putParcelable(RESTORE_KEY_FRAME, mFrameEditView.getFrame());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Popups are dismissed when the activity stops so they do not outlive its visible window;
        // the field is cleared even when nothing was showing.
        if (mMenuPopupWindow != null) {
            if (mMenuPopupWindow.isShowing()) {
                mMenuPopupWindow.dismiss();
            }
        }
        mMenuPopupWindow = null;
    }

    @Override
    protected void onDestroy() {
        // Same popup cleanup as onStop, then the direct drawer is released before super.onDestroy
        // runs.
        if (mMenuPopupWindow != null) {
            if (mMenuPopupWindow.isShowing()) {
                mMenuPopupWindow.dismiss();
            }
        }
        mMenuPopupWindow = null;

        if (mDirectDrawer != null) {
            mDirectDrawer.release();
        }
        mDirectDrawer = null;
        super.onDestroy();
    }

    private void showAnimationPlayerDialog() {
        // Closes any player still open so only one exists at a time.
        if (mAnimationPlayerDialog != null) {
            if (mAnimationPlayerDialog.isShowing()) {
                mAnimationPlayerDialog.dismiss();
            }
        }
        mAnimationPlayerDialog = null;

        // The player gets the frame from getFrameClone rather than the editor's getFrame.
        LEDFrame frame = mFrameEditView.getFrameClone();
        mAnimationPlayerDialog = new LEDAnimationPlayerDialog(this, frame);
        mAnimationPlayerDialog.setOnShowListener(new LEDAnimationPlayerDialog.OnShowListener() {

            @Override
            public void onShow(LEDAnimationPlayerDialog dialog) {
            }
        });
        mAnimationPlayerDialog.setOnDismissListener(new LEDAnimationPlayerDialog.OnDismissListener() {

            @Override
            public void onDismiss(LEDAnimationPlayerDialog dialog) {
                // When the dialog reports block state the direct drawer is left alone; otherwise
                // it is asked to reserve a frame update.
                final boolean shouldNotUpdateFrame = dialog.isBlockState();
                if (!shouldNotUpdateFrame) {
                    if (mDirectDrawer != null) {
                        mDirectDrawer.reserveUpdateFrame();
                    }
                }
            }
        });
        mAnimationPlayerDialog.show();
    }

    /**
     * Shows a name prompt seeded from mFrame; OK writes the typed text into mFrame and, when
     * isSave is true, calls save(). Cancel leaves mFrame untouched.
     */
    private void showInputFrameNameDialog(final boolean isSave) {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = factory.inflate(R.layout.input_name_dialog, null);

        final EditText editText = (EditText) content.findViewById(R.id.inputName);
        // Input length is limited by TextLengthInputFilter with a limit of 64.
        editText.setFilters(new InputFilter[] {
            new TextLengthInputFilter(this, 64)
        });
        String name = mFrame.getName();
        // An existing name is shown fully selected so typing replaces it; an empty or null name
        // leaves the field blank.
        if (!TextUtils.isEmpty(name)) {
            editText.setText(name);
            editText.setSelection(0, name.length());
        }

        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.input_name)).setView(content)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed name is stored even when empty.
                        String name = editText.getText().toString();
                        mFrame.setName(name);

                        if (isSave) {
                            save();
                        }
                    }

                }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                }).create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard request is posted so it runs after the show callback returns, once
                // the dialog window is up and the field can take input.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    }

                });
            }

        });
        dlg.show();
    }

    private void save() {
        // Hands the editor's current frame to SaveTask, which does the provider insert off the
        // main thread.
        mFrame = mFrameEditView.getFrame();
        new SaveTask(this).execute(mFrame);
    }

    /**
     * Success callback from SaveTask.onPostExecute carrying the inserted row's URI; it takes no
     * action.
     */
    private void onSaveCompleted(boolean result, Uri uri) {
    }

    private void onLoadCompleted(boolean result, LEDFrame frame) {
        // Called by LoadTask only on success with a non-null frame, which becomes both mFrame and
        // the editor's frame.
        mFrame = frame;
        mFrameEditView.setFrame(mFrame);
    }

    protected SharedPreferences getSharedPreferences() {
        // Private preference file shared by the direct-drawing getter and setter.
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    protected boolean isEnabledDirectDrawing() {
        // Defaults to true, so direct drawing is on until the user turns it off.
        return getSharedPreferences().getBoolean(PREF_KEY_DIRECT_DRAWING, true);
    }

    protected void setEnableDirectDrawing(boolean isEnable) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_KEY_DIRECT_DRAWING, isEnable);
        // commit writes synchronously on the calling thread, here the main thread.
        editor.commit();
    }

    /**
     * Shared click handler for the four draw tool buttons; it does nothing until the editor has a
     * frame.
     */
    private class OnDrawToolButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mFrameEditView != null) {
                if (mFrameEditView.getFrame() != null) {
                    switch (v.getId()) {
                        case R.id.btnDrawToolPen:
                            // Pen and eraser are exclusive: selecting one shows it pressed and the
                            // other released.
                            mBtnDrawToolPen.setImageResource(R.drawable.pops_draw_tool_pen_btn_pressed);
                            mBtnDrawToolEraser.setImageResource(R.drawable.pops_draw_tool_clear_btn_none);
                            mFrameEditView.setBrushPen();
                            break;

                        case R.id.btnDrawToolEraser:
                            mBtnDrawToolPen.setImageResource(R.drawable.pops_draw_tool_pen_btn_none);
                            mBtnDrawToolEraser.setImageResource(R.drawable.pops_draw_tool_clear_btn_pressed);
                            mFrameEditView.setBrushEraser();
                            break;

                        case R.id.btnDrawToolBrightness:
                            // Brightness and More only open a popup; each popup's dismiss resets
                            // the button to its released image.
                            mBtnDrawToolBrightness.setImageResource(R.drawable.pops_draw_tool_brightness_btn_pressed);
                            mBtnDrawToolPen.invalidate();
                            createDropDownBrightnessMenuPopupWindow(v);
                            break;

                        case R.id.btnDrawToolMore:
                            mBtnDrawToolMore.setImageResource(R.drawable.pops_draw_tool_more_btn_pressed);
                            createDropDownMoreMenuPopupWindow(v);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Inserts one frame into the provider in the background. The weak activity reference lets the
     * activity be collected while the task runs, and each phase re-checks it and isFinishing
     * before touching it.
     */
    public static class SaveTask extends AsyncTask<LEDFrame, Void, Integer> {
        public static final int RESULT_SUCCESS = 1;
        public static final int RESULT_FAIL = 0;

        /**
         * Minimum time, in milliseconds, that the progress dialog stays up.
         */
        public static final long PRGRESS_DIALOG_MIN_SHOW_DELAY = 1000L;

        private final WeakReference<FrameActivity> mActivity;
        private WeakReference<ProgressDialog> mProgressDialog;

        /**
         * URI returned by the provider insert, passed to onSaveCompleted on success.
         */
        private Uri mResultUri;

        private long mProgressShowingStartTime;

        public SaveTask(FrameActivity activity) {
            mActivity = new WeakReference<FrameActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            FrameActivity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                // The dialog is held weakly like the activity and is only created while the
                // activity is usable; the start mark feeds waitProgressShowingDelay.
                mProgressDialog = new WeakReference<ProgressDialog>(ProgressDialog.show(activity, activity.getResources()
                        .getString(R.string.save_picture), activity.getResources().getString(R.string.saving_frame)));
                mProgressShowingStartTime = System.nanoTime();
            }
        }

        @Override
        protected Integer doInBackground(LEDFrame... params) {
            FrameActivity activity = mActivity.get();
            LEDFrame frame = params[0];
            // Nothing is written when the activity is gone or finishing or the frame is null; that
            // path waits for the minimum delay and returns RESULT_FAIL.
            if (activity != null && !activity.isFinishing() && frame != null) {
                try {
                    ContentResolver cr = activity.getContentResolver();

                    ContentValues values = new ContentValues();
                    values.put("name", frame.getName());
                    // Column width is filled from getRow and height from getCol; LoadTask reads
                    // them back under the same names.
                    values.put("width", frame.getRow());
                    values.put("height", frame.getCol());
                    values.put("whole_brightness", frame.getFrameWholeBrightness());
                    values.put("frame_data", LEDFrame.frameToRawLEDFrameData(frame));

                    int thumbnailWidth = (int) (activity.getResources().getDimension(R.dimen.frame_thumbnail_width));
                    int thumbnailHeight = (int) (activity.getResources().getDimension(R.dimen.frame_thumbnail_height));
                    // The thumbnail is scaled to the thumbnail dimensions and serialized to bytes
                    // before being recycled, since its pixels must be read before the bitmap is
                    // freed.
                    Bitmap thumbnail = BitmapUtils.getScaledLEDFrameBitmap(frame, thumbnailWidth, thumbnailHeight);

                    values.put("thumbnail", BitmapUtils.bitmapToByteArray(thumbnail));

                    if (thumbnail != null) {
                        if (!thumbnail.isRecycled()) {
                            thumbnail.recycle();
                        }
                    }

                    // A null URI from insert falls through to the shared wait-and-fail path; SQL
                    // exceptions return RESULT_FAIL at once without waiting.
                    mResultUri = cr.insert(POPSContract.LEDFrame.CONTENT_URI, values);
                    if (mResultUri != null) {
                        waitProgressShowingDelay();
                        return RESULT_SUCCESS;
                    }
                } catch (SQLiteFullException e) {
                    e.printStackTrace();
                    return RESULT_FAIL;
                } catch (SQLException e) {
                    e.printStackTrace();
                    return RESULT_FAIL;
                }
            }
            waitProgressShowingDelay();
            return RESULT_FAIL;
        }

        // Keeps the progress dialog on screen for at least PRGRESS_DIALOG_MIN_SHOW_DELAY ms.
        private void waitProgressShowingDelay() {
            // Converts elapsed nanoseconds to milliseconds and sleeps for the rest of the minimum:
            // a save that took 300 ms sleeps another 700 ms, while one that took 1200 ms does not
            // sleep.
            final long diffTime = (long) ((System.nanoTime() - mProgressShowingStartTime) / 1E06);
            if (diffTime < PRGRESS_DIALOG_MIN_SHOW_DELAY) {
                try {
                    Thread.sleep(PRGRESS_DIALOG_MIN_SHOW_DELAY - diffTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            FrameActivity activity = mActivity.get();
            ProgressDialog progressDialog = mProgressDialog.get();
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // The dialog is dismissed regardless, but the toast and the callback only run while
            // the activity is still alive and not finishing.
            if (activity != null && !activity.isFinishing()) {
                if (result == RESULT_SUCCESS) {
                    Toast.makeText(activity, activity.getString(R.string.frame_saving_success), Toast.LENGTH_SHORT).show();
                    activity.onSaveCompleted(result == RESULT_SUCCESS, mResultUri);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.frame_saving_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads one frame row from the provider in the background and hands it to onLoadCompleted;
     * dialog handling and the minimum delay mirror SaveTask.
     */
    public static class LoadTask extends AsyncTask<Uri, Void, Integer> {
        public static final int RESULT_SUCCESS = 1;
        public static final int RESULT_FAIL = 0;

        public static final long PRGRESS_DIALOG_MIN_SHOW_DELAY = 1000L;

        protected final WeakReference<FrameActivity> mActivity;
        private WeakReference<ProgressDialog> mProgressDialog;

        /**
         * Frame built by doInBackground; stays null when the query gives no cursor or no row.
         */
        private LEDFrame mFrame = null;

        private long mProgressShowingStartTime;

        public LoadTask(FrameActivity activity) {
            mActivity = new WeakReference<FrameActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            FrameActivity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                mProgressDialog = new WeakReference<ProgressDialog>(ProgressDialog.show(activity, activity.getResources()
                        .getString(R.string.load_frame), activity.getResources().getString(R.string.frame_loading)));
                mProgressShowingStartTime = System.nanoTime();
            }
        }

        @Override
        protected Integer doInBackground(Uri... uri) {
            FrameActivity activity = mActivity.get();
            Uri frameUri = uri[0];
            if (activity != null && !activity.isFinishing() && frameUri != null) {
                ContentResolver cr = activity.getContentResolver();
                Cursor cursor = null;
                try {
                    // Queries the single-item URI with a full projection; only the first row is
                    // read, and the cursor is closed in the finally block.
                    cursor = cr.query(frameUri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String name = cursor.getString(cursor.getColumnIndex("name"));
                            int width = cursor.getInt(cursor.getColumnIndex("width"));
                            int height = cursor.getInt(cursor.getColumnIndex("height"));
                            int brightness = cursor.getInt(cursor.getColumnIndex("whole_brightness"));

                            byte[] rawFrameData = cursor.getBlob(cursor.getColumnIndex("frame_data"));

                            // A stored frame blob is decoded first; when it is missing or decoding
                            // gives null, an empty frame is built from the stored height and
                            // width. The stored name and brightness are applied either way.
                            if (rawFrameData != null) {
                                mFrame = LEDFrame.rawLEDFrameDataToLEDFrame(rawFrameData);
                            }
                            if (mFrame == null) {
                                mFrame = new LEDFrame(height, width);
                            }
                            mFrame.setName(name);
                            mFrame.setFrameWholeBrightness(brightness);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // RESULT_SUCCESS is returned even when no row was found; onPostExecute then sees
                // mFrame null and shows neither toast.
                waitProgressShowingDelay();
                return RESULT_SUCCESS;
            }
            waitProgressShowingDelay();
            return RESULT_FAIL;
        }

        // Keeps the progress dialog on screen for at least PRGRESS_DIALOG_MIN_SHOW_DELAY ms.
        private void waitProgressShowingDelay() {
            // Same millisecond conversion as SaveTask: a load that took 250 ms sleeps another 750
            // ms.
            final long diffTime = (long) ((System.nanoTime() - mProgressShowingStartTime) / 1E06);
            if (diffTime < PRGRESS_DIALOG_MIN_SHOW_DELAY) {
                try {
                    Thread.sleep(PRGRESS_DIALOG_MIN_SHOW_DELAY - diffTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            FrameActivity activity = mActivity.get();
            ProgressDialog progressDialog = mProgressDialog.get();
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Both toasts and onLoadCompleted need a live activity and a decoded frame, so a
            // failed load with a null frame, as when the activity was gone in doInBackground,
            // shows no failure toast.
            if (activity != null && !activity.isFinishing() && mFrame != null) {
                if (result == RESULT_SUCCESS) {
                    Toast.makeText(activity, activity.getString(R.string.frame_loading_success), Toast.LENGTH_SHORT).show();
                    activity.onLoadCompleted(result == RESULT_SUCCESS, mFrame);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.frame_loading_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Replaces any open popup with the More menu dropped below the given view.
     */
    private void createDropDownMoreMenuPopupWindow(View linkedView) {
        if (mMenuPopupWindow != null) {
            if (mMenuPopupWindow.isShowing()) {
                mMenuPopupWindow.dismiss();
            }
        }
        mMenuPopupWindow = null;
        mMenuPopupWindow = new DropDownMoreMenuPopupWindow(this, linkedView);
        mMenuPopupWindow.show();
    }

    /**
     * Replaces any open popup with the brightness picker dropped below the given view.
     */
    private void createDropDownBrightnessMenuPopupWindow(View linkedView) {
        if (mMenuPopupWindow != null) {
            if (mMenuPopupWindow.isShowing()) {
                mMenuPopupWindow.dismiss();
            }
        }
        mMenuPopupWindow = null;
        mMenuPopupWindow = new DropDownBrightnessMenuPopupWindow(this, linkedView);
        mMenuPopupWindow.show();
    }

    /**
     * Base for the drop-down menus: builds a LinearLayout content view with a dark popup
     * background and calls the subclass setupLayout from inside its own constructor.
     */
    abstract class BasePopupWindow extends PopupWindow {
        private Context mContext;
        protected View mLinkedView;
        protected LinearLayout mContentView;

        public BasePopupWindow(Context context, View linkView) {
            super(context);
            mContext = context;
            mLinkedView = linkView;
            mContentView = new LinearLayout(mContext);
            mContentView.setBackgroundResource(R.drawable.popup_full_dark);
            // setupLayout runs here, before subclass constructors finish, so subclass fields it
            // sets must not carry field initializers, which would overwrite them afterwards.
            init();
        }

        private void init() {
            // Focusable and outside-touchable with a non-null background, so a touch outside or
            // the back key closes the popup.
            setFocusable(true);
            setTouchable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new BitmapDrawable());
            setupLayout();
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Clears the activity's popup field so a closed popup is not dismissed again on stop
            // or destroy.
            mMenuPopupWindow = null;
        }

        protected Context getContext() {
            return mContext;
        }

        protected View getAnchorView() {
            return mLinkedView;
        }

        public abstract void setupLayout();

        public abstract void show();
    }

    /**
     * Holder for one drop-down entry: an id that the adapter reports through getItemId, plus icon
     * and string resources.
     */
    class MenuItem {
        protected int mId;
        protected int mResourceId;
        protected int mStringId;

        protected View mView;

        public MenuItem(int id, int resourceId, int stringId) {
            mId = id;
            mResourceId = resourceId;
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
     * More menu offering whole-frame on and off; MenuMoreAdapter reports each item's own id, so
     * onItemClick switches on the id argument rather than the position.
     */
    class DropDownMoreMenuPopupWindow extends BasePopupWindow implements AdapterView.OnItemClickListener {
        /**
         * Menu ids returned by MenuMoreAdapter.getItemId and matched in onItemClick.
         */
        private static final int FRAME_EDITOR_MENU_WHOLE_ON = 100;
        private static final int FRAME_EDITOR_MENU_WHOLE_OFF = 101;

        private ArrayList<MenuItem> mMenuItemList;
        private ListView mListView;

        public DropDownMoreMenuPopupWindow(Context context, View linkView) {
            super(context, linkView);
        }

        @Override
        public void setupLayout() {
            mContentView.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mListView = new ListView(getContext());

            mMenuItemList = new ArrayList<FrameActivity.MenuItem>();
            mMenuItemList.add(new MenuItem(FRAME_EDITOR_MENU_WHOLE_ON, R.drawable.menu_frame_more_whole_on_icon,
                                    R.string.frame_editor_tool_whole_on));
            mMenuItemList.add(new MenuItem(FRAME_EDITOR_MENU_WHOLE_OFF, R.drawable.menu_frame_more_whole_off_icon,
                                    R.string.frame_editor_tool_whole_off));

            MenuMoreAdapter adapter = new MenuMoreAdapter(getContext(), mMenuItemList);
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(this);
            mContentView.addView(mListView, lp);
            // measure(0, 0) uses an UNSPECIFIED spec, so the content takes its natural size, whose
            // width then fixes the popup width; the height wraps content.
            mContentView.measure(0, 0);
            setContentView(mContentView);

            setWidth(mContentView.getMeasuredWidth());
            setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mFrameEditView != null) {
                if (mFrameEditView.getFrame() != null) {
                    // resetFrame(true) and resetFrame(false) back the whole-on and whole-off
                    // items; the popup closes after any click, even when the editor has no frame.
                    switch ((int) id) {
                        case FRAME_EDITOR_MENU_WHOLE_ON:
                            mFrameEditView.resetFrame(true);
                            break;

                        case FRAME_EDITOR_MENU_WHOLE_OFF:
                            mFrameEditView.resetFrame(false);
                            break;
                    }
                }
            }
            dismiss();
        }

        @Override
        public void show() {
            // Uses the platform input-method animation and drops down below the anchor button.
            setAnimationStyle(android.R.style.Animation_InputMethod);
            showAsDropDown(mLinkedView);
        }

        @Override
        public void dismiss() {
            // After the base dismiss clears the activity field, restores the More button's
            // released image.
            super.dismiss();
            if (mBtnDrawToolMore != null) {
                mBtnDrawToolMore.setImageResource(R.drawable.pops_draw_tool_more_btn_none);
            }
        }

        /**
         * Adapter over the menu item list; getItemId exposes each MenuItem id to the ListView and
         * so to onItemClick.
         */
        class MenuMoreAdapter extends BaseAdapter {
            private Context mContext;
            private LayoutInflater mLayoutInflater;

            private ArrayList<MenuItem> mMenuItemList;

            public MenuMoreAdapter(Context context, ArrayList<MenuItem> menuItemList) {
                mContext = context;
                mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
                // Each inflated row is tagged with itself, so a recycled row that carries a tag is
                // reused as is and only its icon and title are rebound.
                if (convertView == null || convertView.getTag() == null) {
                    view = mLayoutInflater.inflate(R.layout.dropdown_menu_item, null);
                    view.setTag(view);
                } else {
                    view = (View) convertView.getTag();
                }

                ImageView iconView = (ImageView) view.findViewById(R.id.icon);
                iconView.setImageResource(mMenuItemList.get(position).getResourceId());

                TextView textView = (TextView) view.findViewById(R.id.title);
                textView.setText(mMenuItemList.get(position).getStringId());

                // Title text appearance is taken from the theme's textAppearance attribute on
                // every bind.
                TypedValue typedValue = new TypedValue();
                getContext().getTheme().resolveAttribute(android.R.attr.textAppearance, typedValue, true);
                textView.setTextAppearance(getContext(), typedValue.resourceId);

                return view;
            }
        }
    }

    /**
     * Brightness picker: a title row plus one colored box per level from 1 to MAX_BRIGHTNESS, with
     * the editor's current draw brightness pre-selected.
     */
    class DropDownBrightnessMenuPopupWindow extends BasePopupWindow implements View.OnClickListener {
        private ImageView[] mImageViewArray;

        public DropDownBrightnessMenuPopupWindow(Context context, View linkView) {
            super(context, linkView);
        }

        @Override
        public void setupLayout() {
            mContentView.setOrientation(LinearLayout.VERTICAL);

            final int itemMargin = (int) getContext().getResources().getDimension(R.dimen.generic_item_margin);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);

            // One box per brightness level; box i shows level i + 1.
            mImageViewArray = new ImageView[LEDDotColor.MAX_BRIGHTNESS];

            int prevBrightness = LEDDotColor.MAX_BRIGHTNESS;
            // Falls back to MAX_BRIGHTNESS, which selects the last box, when the editor is absent.
            if (mFrameEditView != null) prevBrightness = mFrameEditView.getFrameDrawBrightness();

            final int itemPadding = (int) getContext().getResources().getDimension(R.dimen.generic_item_padding);
            TextView textView = new TextView(getContext());
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.small_brightness_icon, 0, 0, 0);
            textView.setCompoundDrawablePadding((int) getContext().getResources().getDimension(R.dimen.generic_item_padding));
            textView.setText(R.string.frame_editor_tool_select_brightness);

            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.textAppearance, typedValue, true);
            textView.setTextAppearance(getContext(), typedValue.resourceId);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            mContentView.addView(textView, lp);

            LinearLayout linearLayout = new LinearLayout(getContext());
            for (int i = 0; i < mImageViewArray.length; i++) {
                mImageViewArray[i] = new ImageView(getContext());
                // The view id carries the brightness level, which onClick passes straight to
                // setFrameDrawBrightness.
                mImageViewArray[i].setId(i + 1);
                mImageViewArray[i].setImageBitmap(createBrightnessBitmap(i + 1));
                mImageViewArray[i].setOnClickListener(this);
                mImageViewArray[i].setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                mImageViewArray[i].setBackgroundResource(R.drawable.brightness_color_box_selector);
                // Marks the box matching the current level: brightness 3 selects index 2, whose id
                // is 3.
                if (prevBrightness - 1 == i) {
                    mImageViewArray[i].setSelected(true);
                } else {
                    mImageViewArray[i].setSelected(false);
                }
                // Equal weights of 1.0 share the row evenly among the boxes.
                linearLayout.addView(mImageViewArray[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            }
            mContentView.addView(linearLayout, lp);
            // Measured unspecified so the popup takes the content's natural width and height.
            mContentView.measure(0, 0);
            setContentView(mContentView);

            setWidth(mContentView.getMeasuredWidth());
            setHeight(mContentView.getMeasuredHeight());
        }

        private Bitmap createBrightnessBitmap(int brightness) {
            int width = (int) getContext().getResources().getDimension(R.dimen.frame_editor_menu_brightness_item_width);
            int height = (int) getContext().getResources().getDimension(R.dimen.frame_editor_menu_brightness_item_height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Each swatch is a solid fill of the color LEDDotColor maps the level to.
            int color = LEDDotColor.getInstance().brightnessToColor32(brightness);
            canvas.drawColor(color);

            return bitmap;
        }

        @Override
        public void onClick(View v) {
            if (mFrameEditView != null) {
                if (mFrameEditView.getFrame() != null) {
                    final int id = v.getId();
                    // Sets the draw brightness from the view id; a positive id also switches to
                    // the pen and a zero or negative one to the eraser, with the button images
                    // following. The boxes here have ids from 1 up, so their clicks take the pen
                    // branch.
                    mFrameEditView.setFrameDrawBrightness(id);
                    if (id > 0) {
                        if (mBtnDrawToolEraser != null) {
                            mBtnDrawToolEraser.setImageResource(R.drawable.pops_draw_tool_clear_btn_none);
                        }

                        if (mBtnDrawToolPen != null) {
                            mBtnDrawToolPen.setImageResource(R.drawable.pops_draw_tool_pen_btn_pressed);
                            mBtnDrawToolPen.invalidate();
                        }

                        mFrameEditView.setBrushPen();
                    } else {
                        if (mBtnDrawToolEraser != null) {
                            mBtnDrawToolEraser.setImageResource(R.drawable.pops_draw_tool_clear_btn_pressed);
                        }

                        if (mBtnDrawToolPen != null) {
                            mBtnDrawToolPen.setImageResource(R.drawable.pops_draw_tool_pen_btn_none);
                            mBtnDrawToolPen.invalidate();
                        }

                        mFrameEditView.setBrushEraser();
                    }
                }
            }
            dismiss();
        }

        @Override
        public void show() {
            setAnimationStyle(android.R.style.Animation_InputMethod);
            showAsDropDown(mLinkedView);
        }

        @Override
        public void dismiss() {
            // After the base dismiss clears the activity field, restores the brightness button's
            // released image.
            super.dismiss();
            if (mBtnDrawToolBrightness != null) {
                mBtnDrawToolBrightness.setImageResource(R.drawable.pops_draw_tool_brightness_btn_none);
            }
        }
    }
}
