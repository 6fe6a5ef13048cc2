/*
 * Lets the user pick a file by browsing folders, starting from external storage, or from "/" when
 * that path is empty. loadDir lists each folder, sorted with folders first and then by name, and
 * FileAdapter shows the list. The path text view holds the current folder, and the Up button reads
 * it from there. Tapping a folder opens it; tapping a file ends the screen with RESULT_OK and the
 * file's Uri as data. Cancel finishes without setting a result.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

@SuppressWarnings("deprecation")
public class ExplorerActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ExplorerActivity";
    
    private FileAdapter _adapter;
    
    private TextView _pathView;
    
    private ListView _list;
    
    /**
     * Folders sort before files. Within each group, names compare with String.compareTo, which is
     * case-sensitive, so "B.txt" comes before "a.txt".
     */
    private Comparator<File> _comparator = new Comparator<File>() {

        @Override
        public int compare(File lhs, File rhs) {
            boolean isDirectoryLhs = lhs.isDirectory();
            boolean isDirectoryRhs = rhs.isDirectory();
            
            if(isDirectoryLhs && !isDirectoryRhs) {
                return -1;
                
            } else if(!isDirectoryLhs && isDirectoryRhs) {
                return 1;
                
            } else {
                String name_lhs = lhs.getName();
                String name_rhs = rhs.getName();
                
                return name_lhs.compareTo(name_rhs);
            }
        }
        
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_explorer);
        
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnUp).setOnClickListener(this);
        
        _pathView = (TextView)findViewById(R.id.path);
        _list = (ListView)findViewById(R.id.list);
        
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if(path == null || path.length() == 0) {
            path = "/";
        }
        
        // loadDir writes the current path into _pathView, so the views must be found before this
        // call.
        _adapter = new FileAdapter(this, loadDir(path));
        _list.setAdapter(_adapter);
        _list.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnCancel:
                finish();
                break;
                
            case R.id.btnUp:
                // Up goes by the path shown, so it works from the last folder loadDir accepted. At
                // the root, getParent returns null and nothing changes.
                String path = _pathView.getText().toString();
                File f = new File(path);
                String pathParent = f.getParent();
                if(pathParent != null) {
                    f = new File(pathParent);
                    File[] files = loadDir(f.getAbsolutePath());
                    _adapter.updateDir(files);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = (File)_adapter.getItem(position);
        // A folder replaces the list with its contents; a file is returned as a file Uri and ends
        // the screen.
        if(f.isDirectory()) {
            File[] files = loadDir(f.getAbsolutePath());
            _adapter.updateDir(files);
        
        } else {
            Intent intent = new Intent();
            Uri uri = Uri.fromFile(f);
            intent.setData(uri);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    
    /**
     * Returns the sorted entries of path, or null when path does not exist, is not a folder, or
     * cannot be listed; the adapter shows null as an empty list. The path view is updated for any
     * existing folder, even one that cannot be listed, so Up still works from there.
     */
    private File[] loadDir(String path) {
        File f = new File(path);
        
        File[] files = null;

        if(f.exists()) {
            if(f.isDirectory()) {
                _pathView.setText(f.getAbsolutePath());
                files = f.listFiles();
                
                if (files != null) {
                    Arrays.sort(files, _comparator);
                }
            }
        }
        
        return files;
    }
    
    private class FileAdapter extends BaseAdapter {
        private File[] _files = null;
        
        private Context _context;
        
        private LayoutInflater _inflater;
        
        private Drawable _folderImage;
        
        public FileAdapter(Context context, File[] files) {
            _context = context;
            _files= files;
            _inflater = LayoutInflater.from(context);
            _folderImage = _context.getResources().getDrawable(R.drawable.folder);
        }
        
        private class ViewHolder {
            ImageView icon;
            TextView name;
        }

        @Override
        public int getCount() {
            // A null array counts as an empty list.
            return (_files == null ? 0 : _files.length);
        }

        @Override
        public Object getItem(int position) {
            // The list only asks for positions below getCount, so the index stays in range.
            return _files[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; taps are resolved by position through getItem.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused. A new row gets a ViewHolder stored as its tag, and a reused row
            // takes its holder back from that tag.
            View v = convertView;
            ViewHolder holder;
            
            if(v == null) {
                v = _inflater.inflate(R.layout.file_list_item, parent, false);
                
                holder = new ViewHolder();
                holder.icon = (ImageView)v.findViewById(R.id.icon);
                holder.name = (TextView)v.findViewById(R.id.name);
                
                v.setTag(holder);
                
            } else {
                holder = (ViewHolder)v.getTag();
            }
            
            if(_files[position].isDirectory()) {
                holder.icon.setImageDrawable(_folderImage);
                
            } else {
                // Clears the icon for files, because a reused row may still show a folder icon.
                holder.icon.setImageDrawable(null);
            }
            
            holder.name.setText(_files[position].getName());
            
            return v;
        }
        
        /**
         * Swaps in a new listing, redraws the list and scrolls back to the first row.
         */
        public void updateDir(File[] files) {
            _files = files;
            notifyDataSetChanged();
            _list.setSelection(0);
        }
    }
}
