/*
 * Shows a dialog listing stored LED frames from the content provider, sorted by name. Tapping a
 * frame returns its content URI to the caller, and a long press deletes a frame after
 * confirmation. onCreate accepts only ACTION_IMPORT_FRAME; showImportFrameDialog then builds the
 * list and adapter and starts an asynchronous query, and QueryHandler passes the resulting cursor
 * into the adapter. The adapter reruns that query when its cursor reports a change, which is how a
 * deletion reaches the list. Cancelling the dialog finishes the activity with the result unset.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.util.BitmapUtils;

public class ImportFrameActivity extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Only this action opens the dialog; any other action finishes at once with the default
     * cancelled result.
     */
    public static final String ACTION_IMPORT_FRAME
            = "kr.co.draledor.pops.action.IMPORT_FRAME";

    public static final String TAG = "ImportFrameActivity";

    /**
     * Token passed to both cancelOperation and startQuery, so starting a query removes a
     * still-queued earlier one.
     */
    public static final int QUERY_TOKEN_FULL = 100;

    /**
     * Columns requested for each frame; the adapter and getFrameUri read "_id", "name" and
     * "thumbnail" from them by name.
     */
    public static final String[] FRAME_PROJECTION = {
        "_id",
        "name",
        "width",
        "height",
        "whole_brightness",
        "frame_data",
        "thumbnail"
    };

    private View mEmptyView;
    private ListView mFrameListView;
    private FrameListAdapter mFrameListAdapter;
    private QueryHandler mQueryHandler;

    /**
     * Dismissed and cleared by onItemClick and onDestroy.
     */
    private Dialog mImportFrameDialog;
    private CancelListener mCancelListener = new CancelListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the action check, so startQuery never finds it null.
        mQueryHandler = new QueryHandler(this);

        if (ACTION_IMPORT_FRAME.equals(getIntent().getAction())) {
            showImportFrameDialog();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity. changeCursor(null)
        // closes the adapter's cursor, and a query still on its way finds no activity and closes
        // its own.
        if ((mImportFrameDialog != null) && (mImportFrameDialog.isShowing())) {
            mImportFrameDialog.dismiss();
        }
        mImportFrameDialog = null;
        // Clearing the reference makes onQueryComplete treat any late result as orphaned.
        mQueryHandler.mActivity.clear();
        if (mFrameListAdapter != null) {
            mFrameListAdapter.changeCursor(null);
        }
    }

    private void showImportFrameDialog() {
        LayoutInflater inflater
                = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.import_frame_dialog, null);
        mFrameListView = (ListView) view.findViewById(R.id.list);
        mEmptyView = view.findViewById(R.id.empty);
        mFrameListView.setEmptyView(mEmptyView);
        mFrameListView.setOnItemClickListener(this);
        mFrameListView.setOnItemLongClickListener(this);
        // The adapter starts without a cursor, so the list shows mEmptyView until the first query
        // completes.
        mFrameListAdapter = new FrameListAdapter(this);
        mFrameListView.setAdapter(mFrameListAdapter);
        // The query runs on a worker thread, so the dialog opens immediately and fills in later.
        startQuery();
        mImportFrameDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.import_frame)
                .setView(view)
                .setOnCancelListener(mCancelListener)
                .show();
    }

    private void startQuery() {
        // onQueryComplete writes into mFrameListAdapter, so no query is started before the adapter
        // exists.
        if (mFrameListAdapter == null) {
            Log.e(TAG, "startQuery : mAdapter is null");
        } else {
            mQueryHandler.cancelOperation(QUERY_TOKEN_FULL);
            String[] projection = getProjectionForQuery();
            mQueryHandler.startQuery(QUERY_TOKEN_FULL, null, getUriToQuery(),
                    projection,
                    getSelection(),
                    null, // we're not filtering
                    getSortOrder(projection));
        }
    }

    private String[] getProjectionForQuery() {
        return FRAME_PROJECTION;
    }

    private Uri getUriToQuery() {
        return POPSContract.LEDFrame.CONTENT_URI;
    }

    /**
     * A null selection returns every frame row.
     */
    private String getSelection() {
        return null;
    }

    /**
     * Always sorts by the "name" column; the projection is not read.
     */
    private String getSortOrder(String[] projection) {
        return "name";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {

        // Dismissed before finish so the dialog window does not outlive the activity.
        if ((mImportFrameDialog != null) && (mImportFrameDialog.isShowing())) {
            mImportFrameDialog.dismiss();
        }
        mImportFrameDialog = null;

        // The result intent carries only the chosen row's URI, e.g. LEDFrame CONTENT_URI with
        // "/12" appended for _id 12; its data is null if getFrameUri found no row.
        Intent intent = new Intent();
        intent.setData(getFrameUri(position));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void showDeleteConfirmDialog(final Uri frameUri) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_frame)
                .setMessage(R.string.confirm_delete_selected_frame)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ContentResolver resolver = getContentResolver();
                        // No refresh happens here; the adapter's onContentChanged reruns the query
                        // once the cursor reports the change.
                        resolver.delete(frameUri, null, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Maps a list position to a frame URI using the "_id" of the row that the adapter's cursor is
     * moved to.
     */
    private Uri getFrameUri(int position) {
        // INVALID_POSITION (-1) cannot name a row.
        if (position == AdapterView.INVALID_POSITION) {
            throw new IllegalArgumentException("Position not in list bounds");
        }

        Cursor cursor = (Cursor) mFrameListAdapter.getItem(position);

        if (cursor == null){
            return null;
        } else {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            return ContentUris.withAppendedId(POPSContract.LEDFrame.CONTENT_URI, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Uri uri = getFrameUri(position);
        if (uri != null) {
            showDeleteConfirmDialog(uri);
        }
        // Consuming the long press keeps onItemClick from also firing.
        return true;
    }

    /**
     * Cancelling by back or a touch outside finishes the activity with no result set.
     */
    private class CancelListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    }

    /**
     * Static, and holds the activity through a WeakReference, so an outstanding query does not
     * keep the activity reachable.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        protected final WeakReference<ImportFrameActivity> mActivity;

        public QueryHandler(ImportFrameActivity activity) {
            super(activity.getContentResolver());
            mActivity = new WeakReference<ImportFrameActivity>(activity);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final ImportFrameActivity activity = mActivity.get();
            // Results for an activity that is gone or finishing are closed here rather than
            // stored.
            if ((activity != null) && (!activity.isFinishing())) {
                // changeCursor closes the adapter's previous cursor.
                activity.mFrameListAdapter.changeCursor(cursor);
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Row view cache, set as the tag in getView and read back in bindView.
     */
    public class FrameItemViewHolder {
        public ImageView icon;
        public TextView name;
    }

    private final class FrameListAdapter extends CursorAdapter {
        private LayoutInflater mLayoutInflater = null;
        private Context mContext;

        public FrameListAdapter(Context context) {
            // With autoRequery false, CursorAdapter registers a content observer that calls
            // onContentChanged.
            super(context, null, false);
            mContext = context;
            mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }

        @Override
        protected void onContentChanged() {
            // Requeries asynchronously instead of on the UI thread; the new cursor comes back
            // through onQueryComplete.
            startQuery();
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Moves the shared cursor to this row so that bindView reads it.
            if (!getCursor().moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            View v;
            FrameItemViewHolder holder;
            // Untagged views are re-inflated and tagged, since bindView casts the tag to
            // FrameItemViewHolder.
            if (convertView == null || convertView.getTag() == null) {
                v = newView(mContext, getCursor(), parent);
                holder = new FrameItemViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.icon);
                holder.name = (TextView) v.findViewById(R.id.name);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (FrameItemViewHolder) v.getTag();
            }

            bindView(v, mContext, getCursor());

            return v;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mLayoutInflater.inflate(R.layout.frame_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Relies on getView having set the tag; a view straight from newView has none.
            FrameItemViewHolder holder = (FrameItemViewHolder) view.getTag();

            byte[] aryThumbnail = cursor.getBlob(
                    cursor.getColumnIndex("thumbnail"));
            // Rows with no stored thumbnail fall back to the platform alert icon.
            if (aryThumbnail != null) {
                holder.icon.setImageBitmap(BitmapUtils.byteArrayToBitmap(aryThumbnail));
            } else {
                holder.icon.setImageResource(android.R.drawable.ic_dialog_alert);
            }

            //-- Frame Name
            String strName = cursor.getString(
                    cursor.getColumnIndex("name"));
            // A null or empty name is shown as the no_name string in parentheses.
            if (TextUtils.isEmpty(strName)) {
                holder.name.setText("(" + getString(R.string.no_name) + ")");
            } else {
                holder.name.setText(strName);
            }
        }
    }
}
