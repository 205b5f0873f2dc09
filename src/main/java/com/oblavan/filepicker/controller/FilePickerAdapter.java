/*
 * Binds FileListItem entries to RecyclerView rows for the file picker and picks the glyph, name,
 * size and date text by whether the entry is a file, a storage root or a folder. Selection state
 * lives in the shared SelectedItemList, keyed by absolute path. The adapter reads it to color rows
 * and changes it when files are tapped in file-select mode. Other taps and long presses go to the
 * OnItemClickListener, which setItemOnClickListener must supply. The activity's pickerMode and
 * current directory are read each time a row is bound or clicked.
 */
package com.oblavan.filepicker.controller;

import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.android_util.Util;
import com.oblavan.filepicker.R;
import com.oblavan.filepicker.model.FileListItem;
import com.oblavan.filepicker.model.StorageManager;
import com.oblavan.filepicker.view.FilePickerActivity;

import java.util.List;
import java.util.Locale;

public class FilePickerAdapter extends RecyclerView.Adapter<FilePickerAdapter.ViewHolder> {
    /**
     * Held by reference, not copied; changes made to it show only after a notify call.
     */
    private List<FileListItem> listItem;
    private FilePickerActivity activity;
    /**
     * Background colors for layContainer on selected and unselected rows, resolved once in the
     * constructor.
     */
    private int selectedItemColor;
    private int normalItemColor;

    /**
     * Null until setItemOnClickListener is called.
     */
    private OnItemClickListener itemClickListener;
    /**
     * Shared with the caller; the adapter reads and changes it but never replaces it.
     */
    private SelectedItemList selectedItems;

    public FilePickerAdapter(List<FileListItem> listItem, FilePickerActivity _activity,
                             SelectedItemList _selectedItems) {
        this.listItem = listItem;
        activity = _activity;
        itemClickListener = null;
        // Darker gray marks selected rows; transparent leaves unselected rows plain.
        selectedItemColor = activity.getResources().getColor(android.R.color.darker_gray);
        normalItemColor = activity.getResources().getColor(android.R.color.transparent);
        selectedItems = _selectedItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.file_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Every field is reset first because RecyclerView reuses holders; without the reset, a
        // reused row would keep the previous item's icon, size or thumbnail.
        final FileListItem item = listItem.get(position);
        holder.fileIcon.setVisibility(View.VISIBLE);
        holder.name.setText(item.getFile().getName());
        holder.fileIcon.setText(activity.getString(R.string.glyph_file_fp));
        holder.size.setText("");
        holder.date.setText(Util.longDateToString(item.getFile().lastModified()));

        // The thumbnail is hidden and cleared on every bind; this adapter never sets it.
        holder.fthumb.setVisibility(View.GONE);
        holder.fthumb.setImageBitmap(null);

        // #### IF FILE ####
        if (item.getFile().isFile()) {
            holder.size.setText(Util.bytesToString(item.getFile().length(), false));

            // Image, video and sound files get their own glyphs; any other file keeps the generic
            // file glyph set above.
            if (item.isImageFile() || item.isVideoFile()) {
                if (item.isImageFile()) {
                    holder.fileIcon.setText(activity.getString(R.string.glyph_image_fp));
                } else {
                    holder.fileIcon.setText(activity.getString(R.string.glyph_video_fp));
                }
            } else if (item.isSoundFile()) {
                holder.fileIcon.setText(activity.getString(R.string.glyph_audio_fp));
            }

        } else {
            // #### IF FOLDER ####

            // IF STORAGE
            if (activity.getCurrentDir().equals(FilePickerActivity.DIR_DEFAULT)) {
                // In the default directory every folder counts as a storage root: the size line
                // shows the storage label, and the date line shows the available-space label with
                // the root's free bytes.
                long diskSpace = item.getFile().getFreeSpace();
                holder.size.setText(activity.getString(R.string.storage));
                holder.date.setText(
                        String.format("%s: %s",
                                activity.getString(R.string.availablespace),
                                Util.bytesToString(diskSpace, true)
                        )
                );
                // The primary external storage directory is labeled as internal memory; other
                // roots are looked up among the SD card paths.
                if (item.getFile().getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    holder.name.setText(activity.getString(R.string.internal_memory));
                    holder.fileIcon.setText(activity.getString(R.string.glyph_storage_fp));
                } else {
                    List<String> sdPaths = StorageManager.getSdCardsPath(activity);
                    if (sdPaths.contains(item.getFile().getAbsolutePath())) {
                        holder.fileIcon.setText(activity.getString(R.string.glyph_sd_storage));
                        // With one SD card the label has no number. With several, each is numbered
                        // by its index in sdPaths starting at 0, so the second path shows the SD
                        // label followed by 1. A root in neither list keeps its file name and the
                        // generic file glyph.
                        if (sdPaths.size() == 1) {
                            holder.name.setText(activity.getString(R.string.sd_card));
                        }
                        else {
                            for (int i = 0; i < sdPaths.size(); i ++) {
                                if (sdPaths.get(i).equals(item.getFile().getAbsolutePath())) {
                                    holder.name.setText(String.format(Locale.getDefault(), "%s %d",
                                            activity.getString(R.string.sd_card), i));
                                }
                            }
                        }
                    }
                }
            } else {
                // IF FOLDER
                holder.fileIcon.setText(activity.getString(R.string.glyph_folder_fp));
                // Ordinary folders outside the storage list get the folder glyph and the directory
                // label in place of a size.
                holder.size.setText(activity.getString(R.string.directory));
            }
        }

        // Backgrounds are set only in MODE_FILE_SELECT.
        if (activity.pickerMode == FilePickerActivity.MODE_FILE_SELECT) {
            // Looks the item up by absolute path, the same key SelectedItemList uses.
            if (selectedItems.hasItem(listItem.get(position).getFile().getAbsolutePath())) {
                selected(holder);
            } else {
                unselected(holder);
            }
        }

        // A new listener is built on each bind, capturing this item and the position it was bound
        // at.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In file-select mode, a tap on a file toggles its selection and a tap on a folder
                // goes to the listener. In directory-select and both view modes, every tap goes to
                // the listener. In any other mode taps are ignored.
                if (activity.pickerMode == FilePickerActivity.MODE_FILE_SELECT) {
                    if (item.getFile().isFile()) {
                        selectChange(holder);
                    } else {
                        itemClickListener.onClick(holder, position);
                    }
                } else if (activity.pickerMode == FilePickerActivity.MODE_DIR_SELECT
                        || activity.pickerMode == FilePickerActivity.MODE_VIEW
                        || activity.pickerMode == FilePickerActivity.MODE_VIEW_NO_BROWSE) {
                    itemClickListener.onClick(holder, position);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Reaches the listener in file-select and view modes, files included. Returning
                // true consumes the long press, so no click follows it.
                if (activity.pickerMode == FilePickerActivity.MODE_FILE_SELECT
                        || activity.pickerMode == FilePickerActivity.MODE_VIEW
                        || activity.pickerMode == FilePickerActivity.MODE_VIEW_NO_BROWSE) {
                    itemClickListener.onClick(holder, position);
                }
                return true;
            }
        });

        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Mirrors press state onto the foreground layout; returning false leaves the event
                // to the click and long-click listeners.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    holder.layForeground.setPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    holder.layForeground.setPressed(false);
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    holder.layForeground.setPressed(false);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        if (listItem != null) return listItem.size();
        return 0;
    }

    public void setItemOnClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView size;
        TextView date;
        TextView fileIcon;
        LinearLayout layForeground;
        LinearLayout layContainer;

        ImageView fthumb;

        ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.fname);
            size = v.findViewById(R.id.fsize);
            date = v.findViewById(R.id.fdate);
            fileIcon = v.findViewById(R.id.fileIcon);
            fthumb = v.findViewById(R.id.fthumb);
            layContainer = v.findViewById(R.id.layContainer);
            layForeground = v.findViewById(R.id.layForeground);
        }
    }

    /**
     * Uses getAdapterPosition instead of the bound position because the row may have moved since
     * it was bound. A position outside the list, such as -1, does nothing. Toggles the item by
     * path, then redraws just that row so its background updates. Returns false on every path.
     */
    private boolean selectChange(ViewHolder holder) {
        if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < listItem.size()) {
            if (selectedItems.hasItem(listItem.get(holder.getAdapterPosition()).getFile().getAbsolutePath())) {
                selectedItems.removeSelectedItem(listItem.get(holder.getAdapterPosition())
                        .getFile().getAbsolutePath());
                notifyItemChanged(holder.getAdapterPosition());
            } else {
                selectedItems.addSelectedItem(listItem.get(holder.getAdapterPosition()));
                notifyItemChanged(holder.getAdapterPosition());
            }
        }
        return false;
    }

    private void unselected(ViewHolder holder) {
        holder.layContainer.setBackgroundColor(normalItemColor);
    }

    private void selected(ViewHolder holder) {
        holder.layContainer.setBackgroundColor(selectedItemColor);
    }

    /**
     * Adds only files, and only in MODE_FILE_SELECT. The listener fires once per added item.
     */
    public void selectAll() {
        for (FileListItem item : listItem) {
            if (activity.pickerMode == FilePickerActivity.MODE_FILE_SELECT && item.getFile().isFile()) {
                selectedItems.addSelectedItem(item);
            }
        }
        // Rebinds every row so each background shows the new selection.
        notifyDataSetChanged();
    }

    /**
     * Removes only the files in the current list; selected paths that are not in it stay selected.
     * Unlike clearSelectionList, it fires the listener once per file, whether or not that file was
     * selected.
     */
    public void selectClear() {
        for (FileListItem item : listItem) {
            if (activity.pickerMode == FilePickerActivity.MODE_FILE_SELECT && item.getFile().isFile()) {
                selectedItems.removeSelectedItem(item.getFile().getAbsolutePath());
            }
        }
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        /**
         * Receives the holder and the position captured when the row was bound.
         */
        void onClick(RecyclerView.ViewHolder holder, int position);
    }
}
