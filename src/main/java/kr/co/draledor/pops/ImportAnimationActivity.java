/*
 * Shows a dialog listing stored text animations from the content provider. Tapping an entry
 * returns that animation's content URI to the caller, and a long press deletes an entry after
 * confirmation. onCreate checks the intent action; showImportAnimationDialog then builds the list
 * and adapter and starts an asynchronous query, and QueryHandler passes the resulting cursor into
 * the adapter. The animation type from the intent picks the projection, URI and sort order; any
 * type other than TEXT_ANIMATION makes startQuery throw IllegalStateException. Cancelling the
 * dialog finishes the activity with the result unset.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.util.BitmapUtils;

public class ImportAnimationActivity extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Intent action this activity accepts; for any other action onCreate finishes at once.
     */
    public static final String ACTION_IMPORT_ANIMATION
            = "kr.co.draledor.pops.action.IMPORT_ANIMATION";

    /**
     * Int extra selecting the animation type; when it is absent onCreate falls back to
     * FRAME_ANIMATION.
     */
    public static final String EXTRA_ANIMATION_TYPE
            = "kr.co.draledor.pops.action.extra.EXTRA_ANIMATION_TYPE";

    public static final String TAG = "ImportAnimationActivity";

    /**
     * Token passed to both cancelOperation and startQuery, so starting a query removes a
     * still-queued earlier one.
     */
    public static final int QUERY_TOKEN_FULL = 100;

    /**
     * Columns requested for text animations; the adapter and getAnimationUri read "_id", "name"
     * and "thumbnail" from them by name.
     */
    public static final String[] TEXT_ANIMATION_PROJECTION = {
        "_id",
        "name",
        "width",
        "height",
        "pattern",
        "speed",
        "loop",
        "thumbnail",
        "text_blink_period",
        "text_brightness"
    };

    private View mEmptyView;
    private ListView mAnimationListView;
    private AnimationListAdapter mAnimationListAdapter;
    private QueryHandler mQueryHandler;

    /**
     * Kept so that onItemClick and onDestroy can dismiss the list dialog; set to null once
     * dismissed.
     */
    private Dialog mImportAnimationDialog;
    private CancelListener mCancelListener = new CancelListener();

    // Only type 2 (text animation) is supported
    private int mAnimationType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the action check, so the field is set before any query can start.
        mQueryHandler = new QueryHandler(this);

        Intent intent = getIntent();

        if (ACTION_IMPORT_ANIMATION.equals(getIntent().getAction())) {
            // mAnimationType must be set before showImportAnimationDialog, because startQuery
            // reads it to choose the projection, URI and sort order.
            mAnimationType = intent.getIntExtra(EXTRA_ANIMATION_TYPE, LEDAnimation.FRAME_ANIMATION);
            showImportAnimationDialog();
        } else {
            // Finishing without setResult leaves the caller the default cancelled result.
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
        // Dismissing here keeps the dialog window from outliving the activity.
        if ((mImportAnimationDialog != null) && (mImportAnimationDialog.isShowing())) {
            mImportAnimationDialog.dismiss();
        }
        mImportAnimationDialog = null;
        if (mAnimationListAdapter != null) {
            // changeCursor(null) makes CursorAdapter close the cursor it currently holds.
            mAnimationListAdapter.changeCursor(null);
        }
    }

    private void showImportAnimationDialog() {
        LayoutInflater inflater
                = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.import_animation_dialog, null);
        mAnimationListView = (ListView) view.findViewById(R.id.list);
        mEmptyView = view.findViewById(R.id.empty);
        mAnimationListView.setEmptyView(mEmptyView);
        mAnimationListView.setOnItemClickListener(this);
        mAnimationListView.setOnItemLongClickListener(this);
        // The adapter starts with no cursor, so the list shows mEmptyView until onQueryComplete
        // hands it one.
        mAnimationListAdapter = new AnimationListAdapter(this);
        mAnimationListView.setAdapter(mAnimationListAdapter);
        // The query runs off the UI thread, so the dialog appears at once and fills in when the
        // cursor arrives.
        startQuery();
        mImportAnimationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.import_text_animation)
                .setView(view)
                .setOnCancelListener(mCancelListener)
                .show();
    }

    /**
     * Does nothing before the adapter exists, since onQueryComplete writes straight into
     * mAnimationListAdapter.
     */
    private void startQuery() {
        if (mAnimationListAdapter != null) {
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
        switch (mAnimationType) {
            case LEDAnimation.TEXT_ANIMATION:
                return TEXT_ANIMATION_PROJECTION;
        }
        throw new IllegalStateException("getProjectionForQuery : Unsupported AnimationType = " + mAnimationType);
    }

    private Uri getUriToQuery() {
        switch (mAnimationType) {
            case LEDAnimation.TEXT_ANIMATION:
                return POPSContract.LEDTextAnimation.CONTENT_URI;
        }
        throw new IllegalStateException("getUriToQuery : Unsupported AnimationType = " + mAnimationType);
    }

    /**
     * where is never appended to, so every type reaches the default branch with selFinal null and
     * the query returns all rows.
     */
    private String getSelection() {
        StringBuffer where = new StringBuffer();

        String selFinal = null;

        switch (mAnimationType) {
            default:
                selFinal = (where.length() > 0 ? where.toString() : null);
                break;
        }
        return selFinal;
    }

    /**
     * Orders text animations by the "name" column; the projection argument is not read.
     */
    private String getSortOrder(String[] projection) {
        String sortOrder;

        switch (mAnimationType) {
            case LEDAnimation.TEXT_ANIMATION:
                sortOrder = "name";
                break;
            default:
                sortOrder = null;
                break;
        }
        return sortOrder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {

        // Dismissed before finish so the window is gone before the activity is torn down.
        if ((mImportAnimationDialog != null) && (mImportAnimationDialog.isShowing())) {
            mImportAnimationDialog.dismiss();
        }
        mImportAnimationDialog = null;

        // The result carries only the chosen row's content URI, e.g. CONTENT_URI with "/7"
        // appended for _id 7; when getAnimationUri returns null the data is null.
        Intent intent = new Intent();
        intent.setData(getAnimationUri(position));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void showDeleteConfirmDialog(final Uri animationUri) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_text_animation)
                .setMessage(R.string.confirm_delete_selected_text_animation)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ContentResolver resolver = getContentResolver();
                        // No refresh happens here; the list updates when the adapter's
                        // onContentChanged reruns the query after its cursor reports the change.
                        resolver.delete(animationUri, null, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Turns a list position into the row's content URI by reading "_id" from the cursor that
     * CursorAdapter moves to that position.
     */
    private Uri getAnimationUri(int position) {
        // INVALID_POSITION is -1, which cannot name a row.
        if (position == AdapterView.INVALID_POSITION) {
            throw new IllegalArgumentException("Position not in list bounds");
        }

        Cursor cursor = (Cursor) mAnimationListAdapter.getItem(position);

        if (cursor != null){
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            switch (mAnimationType) {
                case LEDAnimation.TEXT_ANIMATION:
                    return ContentUris.withAppendedId(POPSContract.LEDTextAnimation.CONTENT_URI, id);
            }
        }
        // Reached when the adapter has no row for the position or the type is not TEXT_ANIMATION.
        return null;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Uri uri = getAnimationUri(position);
        if (uri != null) {
            showDeleteConfirmDialog(uri);
        }
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    /**
     * Finishes the activity when the list dialog is cancelled by back or a touch outside it,
     * leaving the result cancelled.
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
     * Static, and holds the activity through a WeakReference, so a pending query does not keep a
     * destroyed activity reachable.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        protected final WeakReference<ImportAnimationActivity> mActivity;

        public QueryHandler(ImportAnimationActivity activity) {
            super(activity.getContentResolver());
            mActivity = new WeakReference<ImportAnimationActivity>(activity);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final ImportAnimationActivity activity = mActivity.get();
            // A cursor that arrives after the activity is gone or finishing is closed here instead
            // of being handed to an adapter nobody will clear.
            if ((activity != null) && (!activity.isFinishing())) {
                // changeCursor closes the previous cursor, so each requery replaces it without
                // leaking it.
                activity.mAnimationListAdapter.changeCursor(cursor);
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Cached child views of one list row, stored as the row view's tag by getView and read back by
     * bindTextAnimation.
     */
    public class AnimationItemViewHolder {
        public ImageView icon;
        public TextView name;
    }

    private final class AnimationListAdapter extends CursorAdapter {
        private LayoutInflater mLayoutInflater = null;
        private Context mContext;

        public AnimationListAdapter(Context context) {
            // Passing false for autoRequery makes CursorAdapter register a content observer
            // instead, which calls onContentChanged when the cursor reports a change.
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
            // Reruns the asynchronous query instead of requerying the cursor on the UI thread; the
            // new cursor arrives through onQueryComplete.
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

            // Positions the shared cursor on the requested row, which bindView then reads.
            if (!getCursor().moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            View v;
            AnimationItemViewHolder holder;
            // A recycled view without a holder tag would break bindTextAnimation's cast, so a
            // fresh view is inflated and tagged instead.
            if (convertView == null || convertView.getTag() == null) {
                v = newView(mContext, getCursor(), parent);
                holder = new AnimationItemViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.icon);
                holder.name = (TextView) v.findViewById(R.id.name);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (AnimationItemViewHolder) v.getTag();
            }

            bindView(v, mContext, getCursor());

            return v;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mLayoutInflater.inflate(R.layout.text_animation_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Only TEXT_ANIMATION rows are bound; for other types the row view keeps whatever it
            // showed before.
            switch (mAnimationType) {
                case LEDAnimation.TEXT_ANIMATION:
                    bindTextAnimation(view, context, cursor);
                    break;
            }
        }

        private void bindTextAnimation(View view, Context context, Cursor cursor) {
            AnimationItemViewHolder holder = (AnimationItemViewHolder) view.getTag();

            // Rows with no stored thumbnail show the platform alert icon instead.
            byte[] aryThumbnail = cursor.getBlob(
                    cursor.getColumnIndex("thumbnail"));
            if (aryThumbnail != null) {
                holder.icon.setImageBitmap(BitmapUtils.byteArrayToBitmap(aryThumbnail));
            } else {
                holder.icon.setImageResource(android.R.drawable.ic_dialog_alert);
            }

            //-- Animation Name
            String strName = cursor.getString(
                    cursor.getColumnIndex("name"));
            // A null or empty name is shown as the no_name string wrapped in parentheses.
            if (TextUtils.isEmpty(strName)) {
                holder.name.setText("(" + getString(R.string.no_name) + ")");
            } else {
                holder.name.setText(strName);
            }
        }
    }
}
