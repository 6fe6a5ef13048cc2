/*
 * Shows the saved LED frame animations, queried in the background from the content provider and
 * sorted by name, and returns either a chosen animation's id or one frame picked from inside an
 * animation. QueryHandler runs the query off the UI thread and passes the cursor to
 * AnimationListAdapter, whose onContentChanged calls startQuery again when the data changes. In
 * frame mode, tapping a row opens a dialog grid of that animation's frames, and tapping a frame
 * returns it under the "frame" extra. In animation mode, the row id is returned at once under
 * AnimationEditActivity.KEY_EDIT_ID.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.util.BitmapUtils;
import kr.co.draledor.pops.widget.FrameGridLayout;
import kr.co.draledor.pops.widget.LEDFrameView;

// animation list
public class ImportFrameDialogActivity extends Activity implements
		OnItemClickListener {

	public static final String TAG = "ImportFrameDialogActivity";

	/**
	 * onItemClick only tests for MODE_PICK_ANI, so this value and any other unknown value both
	 * give frame picking.
	 */
	public static final int MODE_PICK_FRAME = 0;
	public static final int MODE_PICK_ANI = 1;

	/**
	 * Int extra read in onCreate; when the caller leaves it out, the mode falls back to
	 * MODE_PICK_FRAME.
	 */
	public static final String KEY_MODE_PICK = "mode_pick";

	private AnimationListAdapter mAdapter;
	private ListView mListView;
	private View mEmptyView;
	private QueryHandler mQueryHandler;

	private int mMode = MODE_PICK_FRAME;

	/**
	 * Holds the last frames dialog shown so onDestroy can dismiss it; each frame-mode click
	 * replaces it.
	 */
	private AlertDialog mFramesDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.import_frame_from_ani_dialog);

		mListView = (ListView) findViewById(R.id.list);
		mEmptyView = findViewById(R.id.empty);
		mListView.setEmptyView(mEmptyView);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);
		mAdapter = new AnimationListAdapter(this);
		mListView.setAdapter(mAdapter);

		// Must exist before startQuery, which posts the query through it.
		mQueryHandler = new QueryHandler(this);

		startQuery();

		// Reading the mode after the query starts is fine, because the mode is only checked when a
		// row is clicked.
		mMode = getIntent().getIntExtra(KEY_MODE_PICK,
				ImportFrameDialogActivity.MODE_PICK_FRAME);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The frames dialog goes with the activity. changeCursor(null) closes the adapter's cursor,
		// and a query still on its way finds no activity and closes its own.
		if (mFramesDialog != null && mFramesDialog.isShowing()) {
			mFramesDialog.dismiss();
		}
		mQueryHandler.mActivity.clear();
		mAdapter.changeCursor(null);
	}

	/**
	 * Static, and it holds the activity only through a weak reference, so a query still pending
	 * does not keep a destroyed activity in memory.
	 */
	private static class QueryHandler extends AsyncQueryHandler {
		protected final WeakReference<ImportFrameDialogActivity> mActivity;

		public QueryHandler(ImportFrameDialogActivity activity) {
			super(activity.getContentResolver());
			mActivity = new WeakReference<ImportFrameDialogActivity>(activity);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			ImportFrameDialogActivity activity = mActivity.get();
			// A cursor that arrives for a missing or finishing activity has no adapter to own it,
			// so it is closed here.
			if (activity != null && !activity.isFinishing()) {
				// CursorAdapter.changeCursor closes the previous cursor, so each re-query swaps in
				// a new cursor without leaking the old one.
				activity.mAdapter.changeCursor(cursor);
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void startQuery() {

		if (mAdapter != null) {
			// Drops a query with the same token that is still waiting to run, so rapid content
			// changes do not queue up several full queries.
			mQueryHandler.cancelOperation(AnimationListActivity.QUERY_TOKEN_FULL);
			String[] projection = getProjectionForQuery();
			mQueryHandler.startQuery(AnimationListActivity.QUERY_TOKEN_FULL, null,
					getUriToQuery(), projection, getSelection(), null,
					getSortOrder(projection));
		}
	}

	private String[] getProjectionForQuery() {
		return AnimationListActivity.FRAME_ANIMATION_PROJECTION;
	}

	private Uri getUriToQuery() {
		return POPSContract.LEDFrameAnimation.CONTENT_URI;
	}

	private String getSelection() {
		return null;
	}

	/**
	 * Ignores the projection and always sorts on the "name" column.
	 */
	private String getSortOrder(String[] projection) {
		return "name";
	}

	private final class AnimationListAdapter extends CursorAdapter {

		private Context mContext;
		private LayoutInflater mLayoutInflater = null;

		public AnimationListAdapter(Context context) {
			// With autoRequery false, CursorAdapter watches the cursor for changes and calls
			// onContentChanged instead of requerying on the UI thread.
			super(context, null, false /* autoRequery */);
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
		}

		@Override
		protected void onContentChanged() {
			// Re-runs the query asynchronously; the fresh cursor comes back through
			// QueryHandler.onQueryComplete.
			startQuery();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// bindView reads columns from the cursor's current row, so the cursor must sit on this
			// row first.
			if (!getCursor().moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}

			View v;

			// A recycled view without a ViewHolder tag is not reused, because bindView casts the
			// tag to ViewHolder.
			if (convertView == null || convertView.getTag() == null) {
				v = newView(mContext, getCursor(), parent);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) v.findViewById(R.id.icon);
				viewHolder.name = (TextView) v.findViewById(R.id.name);
				v.setTag(viewHolder);
			} else {
				v = convertView;
			}

			bindView(v, mContext, getCursor());

			return v;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = mLayoutInflater.inflate(R.layout.animation_list_group_item, parent, false);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ViewHolder viewHolder = (ViewHolder) view.getTag();

			// Null thumbnail blobs fall back to the platform alert icon.
			byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex("thumbnail"));

			if (thumbnail != null) {
				viewHolder.icon.setImageBitmap(BitmapUtils.byteArrayToBitmap(thumbnail));
			} else {
				viewHolder.icon
						.setImageResource(android.R.drawable.ic_dialog_alert);
			}

			String name = cursor.getString(cursor.getColumnIndex("name"));

			// A null or empty name is shown as the no_name string in parentheses, so the row never
			// shows blank.
			if (TextUtils.isEmpty(name)) {
				viewHolder.name.setText("(" + getString(R.string.no_name) + ")");
			} else {
				viewHolder.name.setText(name);
			}
		}
	}

	public class ViewHolder {
		public ImageView icon;
		public TextView name;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {


		if (mMode != MODE_PICK_ANI) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final LayoutInflater inflater = LayoutInflater.from(this);
	
			View v = inflater.inflate(R.layout.animation_list_child_item, null);
	
			final FrameGridLayout grid = (FrameGridLayout) v
					.findViewById(R.id.grid);
	
			// The click id is the row id from the cursor, used to load the full animation with its
			// frames.
			LEDFrameAnimation ani = LEDFrameAnimation.getAnimationById(this, id);
	
			LEDFrameView f = new LEDFrameView(this, ani.getFrame(0));
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
					f.getWidth(), f.getHeight());
			lp.setMargins(10, 10, 10, 10);
	
			// Converts a 4 dp border to pixels for the current screen density.
			int borderSize = Util.DpToPx(this, 4.0F);
	
			for (int i = 0; i < ani.getFrameCount(); i++) {
	
				LEDFrameView fv = new LEDFrameView(this, ani.getFrame(i));
				// Every frame view shares one click listener, which reads the frame back from the
				// view it receives.
				fv.setOnClickListener(mFrameClickListener);
				fv.setBorderSize(borderSize);
				fv.setBackgroundResource(android.R.drawable.list_selector_background);
				grid.addView(fv);
			}
	
			builder.setView(v);
			builder.setTitle(ani.getName());
			// Both buttons only close the dialog; a result comes back only when a frame is tapped.
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setNegativeButton(android.R.string.cancel, null);
			mFramesDialog = builder.show();
		} else {
			
			Intent intent = new Intent();
			// Returns the animation's row id and closes the picker without opening the frames
			// dialog.
			intent.putExtra(AnimationEditActivity.KEY_EDIT_ID, id);
			setResult(RESULT_OK, intent);
			finish();
		}

	}

	private View.OnClickListener mFrameClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "frame click: " + v.toString());
			// Checks the type before the cast, since the listener could be attached to another
			// view.
			if (v instanceof LEDFrameView) {
				LEDFrameView fv = (LEDFrameView) v;
				LEDFrame frame = fv.getFrame();
				Intent intent = new Intent();
				// putExtra only accepts objects through its Parcelable or Serializable overloads,
				// so LEDFrame travels to the caller as one of those.
				intent.putExtra("frame", frame);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};
}
