/*
 * Lists the LED frame animations stored in a content provider and lets the user play, edit,
 * rename, export and delete them. onCreate builds the list only when the activity is started with
 * ACTION_ANIMATION_LIST. It then starts an asynchronous full query through QueryHandler, whose
 * cursor is handed to AnimationListAdapter. Typing in the search box either repeats that full
 * query or runs the adapter's filter, which queries a filter URI on a background thread.
 * Single-row actions come from the context menu, whose target id and name are kept in fields
 * between menu creation and selection. A delete mode switches the toolbar and the adapter into
 * multi-select, and DeleteTask removes the checked ids in one provider call.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Locale;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.util.BitmapUtils;
import kr.co.draledor.pops.util.PrefixHighlighter;
import kr.co.draledor.pops.util.TextLengthInputFilter;
import kr.co.draledor.pops.widget.AlignedCheckBox;
import kr.co.draledor.pops.widget.BasePopupWindow;
import kr.co.draledor.pops.widget.LEDAnimationPlayerDialog;

/**
 * The activity itself listens for row clicks, for the toolbar buttons and for each row's edit
 * button (btnEdit), whose tag holds that row's _id.
 */
public class AnimationListActivity extends Activity implements
        AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {
    public static final String TAG = "AnimationListActivity";

    public static final String ACTION_ANIMATION_LIST = "kr.co.draledor.pops.action.ANIMATION_LIST";

    /**
     * Token for the full-list query. startQuery cancels any pending operation with this token
     * before starting another, so an older query still waiting in the handler's queue is dropped.
     */
    public static final int QUERY_TOKEN_FULL = 40;
    /**
     * Rows whose _id is at or below this value are treated as built-in animations. The context
     * menu refuses to delete them, their multi-select checkbox is hidden, and select-all skips
     * them.
     */
    private static final int preload_ani_num = 40;

    /**
     * Columns requested for both the full query and the filter query. bindView and the context
     * menu read them by column name, so their order does not matter.
     */
    public static final String[] FRAME_ANIMATION_PROJECTION = new String[] {
            "_id",
            "name",
            "width",
            "height",
            "frame_data",
            "thumbnail",
    };

    /**
     * Items of the per-row context menu. All of them share one group, and onContextItemSelected
     * dispatches on these ids.
     */
    private static final int MENU_GROUP_ID      = 0;
    private static final int MENU_ID_RENAME     = 0;
    private static final int MENU_ID_PLAY       = 1;
    private static final int MENU_ID_EDIT       = 2;
    private static final int MENU_ID_DELETE     = 3;
    private static final int MENU_ID_EXPORT     = 4;

    private Handler mHandler;
    private QueryHandler mQueryHandler;
    private AnimationListAdapter mAdapter;
    private ListView mListView;
    private LEDAnimationPlayerDialog mAnimationPlayerDialog;

    private View mEmptyView;
    private TextView mSelectCountView;
    private Button mBtnMultiDeleteConfirm;

    /**
     * Id of the row the most recent context menu was opened on, or -1 before any menu. It is set
     * in onCreateContextMenu and read later by the selected action, including the delete
     * confirmation's OK button.
     */
    private long mContextMenuTargetId = -1;
    /**
     * Name of that row. It is kept empty when the row has no name, so the rename dialog starts
     * blank while the menu header shows a placeholder.
     */
    private String mContextMenuTargetName = "";

    private EditText mEditSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used only to post the delayed keyboard request of the rename dialog.
        mHandler = new Handler();
        // Created before the action check because onDestroy clears its activity reference
        // unconditionally, even when the activity finishes at once.
        mQueryHandler = new QueryHandler(this);

        // Any other action ends the activity without building views, so in that case mAdapter and
        // the list fields stay null.
        if (ACTION_ANIMATION_LIST.equals(getIntent().getAction())) {
            setContentView(R.layout.animation_list_activity);

            mListView = (ListView) findViewById(R.id.list);
            mEmptyView = findViewById(R.id.empty);

            // The ListView shows the empty view while the adapter has no rows, which includes the
            // time before the first query completes.
            mListView.setEmptyView(mEmptyView);
            mListView.setFastScrollEnabled(true);
            mListView.setOnItemClickListener(this);
            // The adapter starts without a cursor; the first one arrives in
            // QueryHandler.onQueryComplete.
            mListView.setAdapter(mAdapter = new AnimationListAdapter(this));
            registerForContextMenu(mListView);

            mEditSearch = (EditText) findViewById(R.id.editSearch);
            mEditSearch.addTextChangedListener(mSearchTextWatcher);

            mSelectCountView = (TextView) findViewById(R.id.selectCount);
            mSelectCountView.setOnClickListener(this);

            findViewById(R.id.btnNew).setOnClickListener(this);
            findViewById(R.id.btnDelete).setOnClickListener(this);
            findViewById(R.id.btnDeleteCancel).setOnClickListener(this);

            mBtnMultiDeleteConfirm = (Button) findViewById(R.id.btnDeleteConfirm);
            mBtnMultiDeleteConfirm.setOnClickListener(this);
            // Confirm stays disabled until a row is checked. onCheckedChanged and the select popup
            // switch it on and off.
            mBtnMultiDeleteConfirm.setEnabled(false);

            startQuery();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list's cursor is closed, and a query still on its way finds no activity and closes
        // its own.
        mQueryHandler.mActivity.clear();
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
    }

    @Override
    public void onBackPressed() {
        // In delete mode, Back only leaves that mode and keeps the activity open.
        if(mAdapter.isMultiMode()) {
            endDeleteMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNew:
                // -1 makes editAni start the editor without an id extra.
                editAni(-1);
                break;
            case R.id.btnDelete:
                startDeleteMode();
                break;
            case R.id.selectCount:
                // The popup is anchored to the count label and offers select-all and clear-all for
                // the checked set.
                BasePopupWindow popup = new DropDownSelectHelperPopupWindow(this, v);
                popup.show();
                break;
            case R.id.btnDeleteCancel:
                endDeleteMode();
                break;
            case R.id.btnDeleteConfirm:
                doDeleteMulti();
                break;
            case R.id.btnEdit:
                // bindView stores the row's _id as a boxed Long in the button's tag.
                Long id = (Long)v.getTag();
                editAni(id);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list passes the row's _id here, because CursorAdapter takes item ids from the _id
        // column.
        playAni(id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // No per-row menu is shown while rows are being checked for deletion.
        if(mAdapter.isMultiMode()) return;

        AdapterView.AdapterContextMenuInfo info;
        // Menu info that does not come from an AdapterView makes the cast throw, and the menu is
        // then left empty.
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // For a CursorAdapter, the item is the adapter's cursor moved to that position, so its
        // columns are read right away.
        Cursor c = (Cursor) mListView.getItemAtPosition(info.position);

        int iName = c.getColumnIndex("name");
        String name = c.getString(iName);
        long id = c.getLong(c.getColumnIndex("_id"));
        mContextMenuTargetId = id;
        // Example: a row with an empty name shows "(" plus no_name plus ")" in the header, while
        // the stored name stays "" for the rename dialog.
        if (TextUtils.isEmpty(name)) {
            name = "(" + getString(R.string.no_name) + ")";
            mContextMenuTargetName = "";
        } else {
            mContextMenuTargetName = name;
        }

        menu.setHeaderTitle(name);

        menu.add(MENU_GROUP_ID, MENU_ID_RENAME, 0, R.string.rename);
        menu.add(MENU_GROUP_ID, MENU_ID_PLAY, 0, R.string.play);
        menu.add(MENU_GROUP_ID, MENU_ID_EDIT, 0, R.string.edit);
        menu.add(MENU_GROUP_ID, MENU_ID_DELETE, 0, R.string.delete);
        menu.add(MENU_GROUP_ID, MENU_ID_EXPORT, 0, R.string.export);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Selections are ignored until some row has been targeted.
        if(mContextMenuTargetId >= 0) {
            switch(item.getItemId()) {
            case MENU_ID_RENAME:
                renameAni(mContextMenuTargetId);
                break;
            case MENU_ID_PLAY:
                playAni(mContextMenuTargetId);
                break;
            case MENU_ID_EDIT:
                editAni(mContextMenuTargetId);
                break;
            case MENU_ID_DELETE:
                // Example: with preload_ani_num at 40, id 40 only shows the toast, while id 41
                // asks for confirmation before deleting.
                if (mContextMenuTargetId <= preload_ani_num) {

                    Toast.makeText(this, "기본 애니메이션은 삭제할 수 없습니다.", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    if(!TextUtils.isEmpty(mContextMenuTargetName)) {
                        builder.setTitle(mContextMenuTargetName);
                    } else {
                        builder.setTitle("(" + getString(R.string.no_name) + ")");
                    }
                    builder.setMessage(R.string.delete_confirm);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // mContextMenuTargetId is read when OK is tapped, not when the
                                // dialog was built.
                                new DeleteTask(AnimationListActivity.this).execute(mContextMenuTargetId);
                            }
                            });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }
                break;
            case MENU_ID_EXPORT:
                exportAni(mContextMenuTargetId);
                break;
            }
        }
        // Every item is reported as handled, including ids outside the switch.
        return true;
    }

    /**
     * The toolbar and the adapter change mode together. The adapter clears earlier checks and
     * rebinds rows with checkboxes.
     */
    private void startDeleteMode() {
        showDeleteMenuBar(true);
        mAdapter.startMultiMode();
    }

    private void endDeleteMode() {
        showDeleteMenuBar(false);
        mAdapter.endMultiMode();
    }

    private void doDeleteMulti() {
        // Both guards keep a DeleteTask from starting when there is nothing to delete.
        if(!mAdapter.isMultiMode()) return;
        if(mAdapter.getCheckedCount() == 0) return;

        // The array is taken before endDeleteMode clears the checked set, so the ids survive the
        // mode change; keep this order.
        Long[] ids = mAdapter.getCheckedItems();
        new DeleteTask(this).execute(ids);

        endDeleteMode();
    }

    private void playAni(long id) {
        // -1 is the no-id value used by editAni and the context-menu field, and nothing is played
        // for it.
        if (id == -1)
            return;

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the search box's keyboard so it does not stay open over the player dialog.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
        }

        LEDFrameAnimation ani = LEDFrameAnimation.getAnimationById(this, id);
        showAnimationPlayerDialog(ani);
    }

    private void editAni(long id) {
        Intent intent = new Intent(AnimationEditActivity.ACTION_ANIMATION_EDIT);
        // Without the extra, the edit activity receives no id.
        if (id != -1) {
            intent.putExtra(AnimationEditActivity.KEY_EDIT_ID, id);
        }

        startActivity(intent);
    }

    private void renameAni(long id) {
        // The name and id come from the fields set by onCreateContextMenu.
        showRenameDialog(mContextMenuTargetName, mContextMenuTargetId);
    }

    private void exportAni(long id) {
        // The animation is serialized to JSON and written to the path from Util.GetExportFileName.
        // FileWriter replaces any file already at that path.
        LEDFrameAnimation ani = LEDFrameAnimation.getAnimationById(this, id);
        String json = LEDFrameAnimation.makeJson(ani);
        String path = Util.GetExportFileName();
        File file = new File(path);

        try {
            FileWriter writer = new FileWriter(file);
            // The inner finally closes the writer even when write fails, and the exception still
            // reaches the catch blocks below.
            try {
                writer.write(json);
            } finally {
                writer.close();
            }

            // The success dialog with the path is shown only after the writer has closed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.ani_saved_to) + "\r\n" + path);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Util.ShowToast(getApplicationContext(), R.string.error);
        } catch (IOException e) {
            e.printStackTrace();
            Util.ShowToast(getApplicationContext(), R.string.error);
        }
    }

    private void showDeleteMenuBar(boolean isShow) {
        if(isShow) {
            // Entering delete mode: the single-mode bar is hidden at once and fades out, while the
            // multi-mode bar slides in from the top. The confirm button is reset to disabled for
            // the new selection.
            View single = findViewById(R.id.singleModeContainer);
            View multi = findViewById(R.id.multiModeContainer);

            mBtnMultiDeleteConfirm.setEnabled(false);

            multi.setVisibility(View.VISIBLE);
            single.setVisibility(View.GONE);

            Animation ani = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            single.startAnimation(ani);

            ani = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
            multi.startAnimation(ani);

        } else {
            // Leaving delete mode: only the multi-mode bar animates, sliding out while the
            // single-mode bar reappears without animation.
            final View single = findViewById(R.id.singleModeContainer);
            final View multi = findViewById(R.id.multiModeContainer);

            single.setVisibility(View.VISIBLE);
            multi.setVisibility(View.GONE);

            Animation ani = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
            multi.startAnimation(ani);
        }
    }


    private void updateCheckedCount(int count)
    {
        // Example: three checked rows make the label read "3 SELECTED".
        mSelectCountView.setText(count + " SELECTED");
    }

    private void showAnimationPlayerDialog(LEDFrameAnimation anim)
    {
        // Only one player dialog is kept: a visible one is dismissed before a new one replaces the
        // field.
        if(mAnimationPlayerDialog != null && mAnimationPlayerDialog.isShowing())
        {
            mAnimationPlayerDialog.dismiss();
        }

        mAnimationPlayerDialog = null;
        mAnimationPlayerDialog = new LEDAnimationPlayerDialog(this, anim);
        mAnimationPlayerDialog.setOnShowListener(new LEDAnimationPlayerDialog.OnShowListener() {

            @Override
            public void onShow(LEDAnimationPlayerDialog dialog) {
            }
        });
        mAnimationPlayerDialog.setOnDismissListener(new LEDAnimationPlayerDialog.OnDismissListener() {

            @Override
            public void onDismiss(LEDAnimationPlayerDialog dialog) {
            }
        });

        mAnimationPlayerDialog.show();
    }

    private void showRenameDialog(String preNameText, long id)
    {
        // The dialog edits its own text. The provider is written only when OK is tapped and the
        // text differs from this previous name.
        final String animationName = preNameText;

        View content = LayoutInflater.from(this).inflate(R.layout.rename_dialog, null);
        final EditText editText = (EditText) content.findViewById(R.id.inputName);

        // Limits input to LEDAnimation.MAX_NAME_LENGTH as TextLengthInputFilter measures it.
        InputFilter filter = new TextLengthInputFilter(this, LEDAnimation.MAX_NAME_LENGTH);

        editText.setFilters(new InputFilter[] { filter });

        if (!TextUtils.isEmpty(animationName))
        {
            editText.setText(animationName);
            // Places the cursor after the existing name so typing appends to it.
            editText.setSelection(animationName.length());
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.rename)).setView(content)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String saveName = editText.getText().toString();

                        // Example: previous name "Wave" with entry "Wave" skips the update, while
                        // entry "Wave2" or an empty box writes that text as the new name.
                        if ((null != saveName || null != animationName))
                        {
                            boolean isDiff = true;
                            if (null != saveName && null != animationName
                                    && animationName.equals(saveName)) {
                                isDiff = false;
                            }
                            if (isDiff) {
                                Uri uri = getUriToQuery();
                                ContentValues values = new ContentValues();

                                values.put("name", saveName);

                                // Locale.US keeps the number in ASCII digits. Example: id 42 gives
                                // "_id = 42".
                                String where = String.format(Locale.US, "%s = %d", "_id", id);

                                // No explicit refresh follows. When the cursor reports a content
                                // change, the list reloads through the adapter's onContentChanged.
                                getContentResolver().update(uri, values, where, null);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
        alertDialog.show();

        // show the keyboard shortly after the dialog appears
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Focus is requested inside the posted runnable, after show has been called on the
                // dialog, and the keyboard is then asked for with SHOW_IMPLICIT.
                editText.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText,
                        InputMethodManager.SHOW_IMPLICIT);
            }
        }, 10);
    }

    private TextWatcher mSearchTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // The search key is set before either query path, so rows bound afterwards highlight
            // the typed prefix; an empty key shows plain names.
            mAdapter.setSearchKey(s.toString());
            if (TextUtils.isEmpty(s)) {
                // Clearing the box reloads through the asynchronous full query instead of
                // filtering with an empty constraint.
                startQuery();
            } else {
                // CursorAdapter's filter calls runQueryOnBackgroundThread on a worker thread and
                // then swaps the returned cursor into the adapter; each keystroke issues another
                // filter request.
                Filter f = mAdapter.getFilter();
                if (f != null) {
                    f.filter(s);
                }else {
                    Log.i(TAG, "filter is null");
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };


    private void startQuery() {
        // A call that arrives without an adapter is only logged, and no query starts.
        if(mAdapter ==null){
            Log.e(TAG, "startQuery : mAdapter is null");
        }else{
            mQueryHandler.cancelOperation(QUERY_TOKEN_FULL);
            String[] projection=getProjectionForQuery();

            // No cookie is passed. The null selection returns every row, sorted by name.
            mQueryHandler.startQuery(QUERY_TOKEN_FULL, null, getUriToQuery(), projection,
                    getSelection(), null, getSortOrder(projection));
        }
    }

    /**
     * Runs on the filter's worker thread and blocks until the provider answers. An empty filter
     * falls back to the plain content URI, so every row comes back.
     */
    private Cursor doFilter(String filter) {
        final String[] projection = getProjectionForQuery();
        final ContentResolver resolver = getContentResolver();
        Uri uri = getAnimationFilterUri(filter);

        Cursor c = resolver.query( uri, projection, "", null,
                getSortOrder(projection));
        return c;

    }

    private String[] getProjectionForQuery() {
        return FRAME_ANIMATION_PROJECTION;
    }

    private Uri getUriToQuery() {
        return POPSContract.LEDFrameAnimation.CONTENT_URI;
    }

    private Uri getAnimationFilterUri(String filter) {
        Uri uri;
        if (!TextUtils.isEmpty(filter)) {
            // The filter text is URI-encoded before being appended as the last path segment, so
            // characters such as spaces or slashes stay inside that segment. Example: "a b"
            // becomes "a%20b".
            uri = Uri.withAppendedPath(POPSContract.LEDFrameAnimation.CONTENT_FILTER_URI,
                    Uri.encode(filter));
        } else {
            uri = getUriToQuery();
        }

        return uri;
    }

    private String getSelection() {

        return null;

    }

    private String getSortOrder(String[] projection) {
        // Both queries sort by the name column, whatever projection is given.
        return "name";
    }


    /**
     * Binds cursor rows to item views and holds the multi-select state. mMultiMode chooses between
     * an edit button and a checkbox in each row, and mChecked keeps the checked _id values across
     * scrolling and rebinding.
     */
    private final class AnimationListAdapter extends CursorAdapter
        implements CompoundButton.OnCheckedChangeListener
    {
        private LayoutInflater mLayoutInflater = null;
        private Context mContext;
        private boolean mMultiMode;
        /**
         * Created by the first startMultiMode; getCheckedItems and getCheckedCount treat null as
         * no selection.
         */
        private HashSet<Long> mChecked;
        private String mSearchKey;
        private PrefixHighlighter mPrefixHighlighter;

        public AnimationListAdapter(Context context) {
            // Starts with no cursor and without auto-requery. The base class then observes each
            // cursor it receives and calls onContentChanged when that cursor's data changes.
            super(context, null, false);
            this.mContext = context;
            this.mLayoutInflater = LayoutInflater.from(context);
            mMultiMode = false;

            int highlightTextColor =
                    context.getResources().getColor(R.color.list_item_prefix_highlight_color);
            mPrefixHighlighter = new PrefixHighlighter(highlightTextColor);
        }

        @Override
        protected void onContentChanged() {
            // A change in the current cursor's data reruns the full query through startQuery
            // instead of requerying the cursor in place.
            startQuery();
        }

        /**
         * Overridden so that each newly inflated view gets its holder before bindView runs. A
         * recycled view without a tag is treated as unusable and replaced.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A position the cursor cannot reach means the cursor and the list disagree, so this
            // fails loudly instead of binding a wrong row.
            if (!getCursor().moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            if (view == null || (view != null && view.getTag() == null)) {
                view = newView(mContext, getCursor(), parent);
                AnimationItemViewHolder holder = new AnimationItemViewHolder();

                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.name = (TextView) view.findViewById(R.id.name);

                holder.button = (ImageView) view.findViewById(R.id.btnEdit);
                holder.button.setOnClickListener(AnimationListActivity.this);

                holder.check = (AlignedCheckBox) view.findViewById(R.id.check);
                holder.check.setOnCheckedChangeListener(this);

                view.setTag(holder);
            } else {
                AnimationItemViewHolder holder = (AnimationItemViewHolder) view.getTag();
            }

            // New and recycled views are both bound here, so bindView has to set every per-row
            // field for each row.
            bindView(view, mContext, getCursor());
            return view;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mLayoutInflater.inflate(R.layout.animation_list_item,
                    parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Columns are looked up by name. The thumbnail blob is decoded on every bind, and a
            // null blob shows the system alert icon instead.
            AnimationItemViewHolder holder = (AnimationItemViewHolder) view.getTag();

            int idxThumb = cursor.getColumnIndex("thumbnail");
            byte[] data = cursor.getBlob(idxThumb);
            if(data != null) {
                holder.icon.setImageBitmap(BitmapUtils.byteArrayToBitmap(data));
            } else {
                holder.icon.setImageResource(android.R.drawable.ic_dialog_alert);
            }

            int nameInd = cursor.getColumnIndex("name");
            String str = cursor.getString(nameInd);
            if(TextUtils.isEmpty(str)){
                holder.name.setText("(" + getString(R.string.no_name) + ")");
            } else {
                if(TextUtils.isEmpty(mSearchKey)) {
                    holder.name.setText(str);
                }
                else {
                    // Example: with search key "wa", the name "Wave" is shown with its leading
                    // characters in the highlight color set up in the constructor.
                    CharSequence highlight_text =
                        mPrefixHighlighter.apply(str, mSearchKey.toCharArray());
                    holder.name.setText(highlight_text);
                }
            }

            int idxId = cursor.getColumnIndex("_id");
            long id = cursor.getLong(idxId);

            if (!mMultiMode) {

                holder.check.setVisibility(View.GONE);
                holder.button.setVisibility(View.VISIBLE);

                // onClick reads this tag as the id to edit.
                holder.button.setTag(id);

            } else {

                // Example: id 40 gets an invisible checkbox and id 41 a visible one. INVISIBLE
                // rather than GONE keeps the checkbox's space in the row.
                if (id <= preload_ani_num) {
                    holder.check.setVisibility(View.INVISIBLE);
                } else {
                    holder.check.setVisibility(View.VISIBLE);

                }

                holder.button.setVisibility(View.GONE);

                // The tag is set before setChecked because setChecked can fire onCheckedChanged,
                // which must read this row's id and not the id of the row the view showed before.
                holder.check.setTag(id);

                // The checked state comes from mChecked, because recycled views still carry the
                // state of their previous row.
                if (mChecked.contains(id)) {
                    holder.check.setChecked(true);
                } else {
                    holder.check.setChecked(false);
                }

            }
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // The constraint is the text passed to f.filter in the search watcher.
            return doFilter(constraint.toString());
        }


        /**
         * Clears any earlier selection and rebinds the visible rows so they show checkboxes.
         */
        public void startMultiMode() {
            mMultiMode = true;

            if(mChecked == null) {
                mChecked = new HashSet<Long>();
            }
            mChecked.clear();
            notifyDataSetChanged();
        }

        /**
         * Drops the selection and rebinds the rows with edit buttons again.
         */
        public void endMultiMode() {
            mChecked.clear();
            mMultiMode = false;
            notifyDataSetChanged();
        }

        public boolean isMultiMode() {
            return mMultiMode;
        }

        /**
         * Returns a new array in the set's iteration order, which has no defined order. It is null
         * when multi mode has never started.
         */
        public Long[] getCheckedItems() {
            Long[] arr = null;

            if(mChecked != null) {
                arr = new Long[mChecked.size()];
                arr = mChecked.toArray(arr);
            }

            return arr;
        }

        public int getCheckedCount() {
            return mChecked != null ? mChecked.size() : 0;
        }

        public void setSearchKey(String searchKey) {
            mSearchKey = searchKey;
        }

        /**
         * Runs on user taps and on setChecked calls from bindView. It updates the set, the count
         * label and the confirm button together. Example: checking two rows and then unchecking
         * one leaves a count of 1 with confirm enabled.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           Long id = (Long)buttonView.getTag();
           if (isChecked) {
               mChecked.add(id);
           } else {
               mChecked.remove(id);
           }

           int cnt = mChecked.size();
           updateCheckedCount(cnt);

           if (cnt > 0) {
               mBtnMultiDeleteConfirm.setEnabled(true);
            } else {
                mBtnMultiDeleteConfirm.setEnabled(false);
            }
        }

        /**
         * Walks only the rows of the current cursor, so with a search active only the matching
         * rows are checked. Example: rows with ids 1 to 45 leave ids 41 to 45 checked and the
         * label at "5 SELECTED".
         */
        public void setCheckedAll() {
            int cnt = getCount();

            mChecked.clear();

            for(int i = 0; i < cnt; i++) {
                Long id = getItemId(i);
                // built-in animations cannot be deleted
                if(id > preload_ani_num) {
                    mChecked.add(id);
                }
            }

            updateCheckedCount(mChecked.size());

            if (cnt > 0) {
                mBtnMultiDeleteConfirm.setEnabled(true);
             } else {
                 mBtnMultiDeleteConfirm.setEnabled(false);
             }

            notifyDataSetChanged();
        }

        /**
         * Empties the selection, resets the label, disables confirm and rebinds so the visible
         * boxes uncheck.
         */
        public void clearCheckedAll() {
            mChecked.clear();
            updateCheckedCount(0);
            mBtnMultiDeleteConfirm.setEnabled(false);

            notifyDataSetChanged();
        }

    }

    /**
     * Stored as each row view's tag. getView takes the tag's presence as the sign that a view can
     * be reused.
     */
    public class AnimationItemViewHolder {
        public TextView name;
        public ImageView button;
        public ImageView icon;
        public AlignedCheckBox check;
    }

    /**
     * Static and holding only a weak reference, so a pending query does not keep a destroyed
     * activity reachable.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        protected final WeakReference<AnimationListActivity> mActivity;

        public QueryHandler(AnimationListActivity activity) {
            super(activity.getContentResolver());
            mActivity = new WeakReference<AnimationListActivity>(activity);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // When the activity is gone or finishing, the cursor is closed here because no adapter
            // will take it.
            final AnimationListActivity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                final AnimationListAdapter adapter = activity.mAdapter;
                // changeCursor closes the adapter's previous cursor and keeps this one.
                adapter.changeCursor(cursor);
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Deletes the given ids in one provider call and shows a progress dialog while it runs. The
     * dialog is created in onPreExecute and dismissed in onPostExecute.
     */
    private class DeleteTask extends AsyncTask<Long, Void, Integer> {
        /**
         * The progress dialog is held weakly, so the task does not keep it reachable on its own.
         */
        private WeakReference<ProgressDialog> mProgressDialog;
        WeakReference<AnimationListActivity> mActivity;

        public DeleteTask(AnimationListActivity activity) {
            mActivity = new WeakReference<AnimationListActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            AnimationListActivity activity = mActivity.get();
            mProgressDialog = new WeakReference<ProgressDialog>(ProgressDialog
                    .show(activity,
                            activity.getResources().getString(R.string.delete),
                            activity.getResources().getString(R.string.deleting)));
        }

        @Override
        protected Integer doInBackground(Long... params) {
            // Example: ids 41 and 57 build "_id = 41 OR _id = 57". An empty id list returns 0
            // without calling the provider.
            StringBuilder query = new StringBuilder();
            int ret = 0;

            if(params.length == 0) {
                return ret;
            }

            query.append(String.format("%s = %d", "_id", params[0]));
            for(int i = 1; i < params.length; i++) {
                query.append(" OR ");
                query.append(String.format("%s = %d", "_id", params[i]));
            }

            Log.d(TAG, "DeleteTask:" + query.toString());
            // The number of deleted rows becomes the task's result and is passed to onPostExecute.
            ret = getContentResolver().delete(getUriToQuery(),
                    query.toString(), null);

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only dismisses the dialog, and only if it still exists and is showing. The list
            // itself is reloaded through the adapter's content-change path.
            ProgressDialog progressDialog = mProgressDialog.get();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Popup for the count label with two rows: select all and clear all. Each row changes the
     * adapter's checked set and then closes the popup.
     */
    private class DropDownSelectHelperPopupWindow extends BasePopupWindow
    {
        public DropDownSelectHelperPopupWindow(Context context, View anchorView) {
            super(context, anchorView);
        }

        @Override
        public void setupLayout() {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            mContentView.setOrientation(LinearLayout.VERTICAL);

            int margin = (int) getContext().getResources().getDimension(R.dimen.generic_item_margin);
            // One params object with the same margin on all four sides is shared by both rows.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);

            View v = inflater.inflate(R.layout.dropdown_menu_item, null);
            ((TextView) v.findViewById(R.id.title)).setText(R.string.select_all);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.setCheckedAll();
                    dismiss();
                }
            });
            mContentView.addView(v, params);

            v = inflater.inflate(R.layout.dropdown_menu_item, null);
            ((TextView) v.findViewById(R.id.title)).setText(R.string.clear_all);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.clearCheckedAll();
                    dismiss();
                }
            });
            mContentView.addView(v, params);

            // The vertical layout holding both rows becomes the popup's content.
            setContentView(mContentView);
        }
    }

}
