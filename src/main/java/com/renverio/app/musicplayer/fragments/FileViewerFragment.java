/*
 * Browses the app's private storage as a list, starting at the data directory, or the cache
 * directory on older platforms. loadDirectory fills the ItemManager tree with FileItem rows,
 * directories first, and FileItem calls back into this fragment for names, sizes, dates and
 * clicks. Clicking a directory pushes the current one onto history and opens it, while any other
 * file is loaded as an image into an overlay; handleBackPress walks history back. A score listener
 * toggles an ad view, and a button opens a database export screen.
 */
package com.renverio.app.musicplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renverio.app.musicplayer.BackPressHandler;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.TimeFormat;
import com.renverio.app.musicplayer.fastscroll.FSRVEmptySupport;
import com.renverio.app.musicplayer.ads.AdScoreTracker;
import com.renverio.app.musicplayer.library.Mp3ControllerItem;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.core.library.files.FileItem;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemAdapter;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.list.RecyclerViewUtils;
import com.renverio.app.musicplayer.playlist.ui.RecyclerSelector;
import com.renverio.app.musicplayer.ui.recycler.PlayingItemScroller;
import com.renverio.app.musicplayer.ui.state.DefaultListState;
import com.renverio.app.musicplayer.v3.test.DatabaseExportFragment;
import com.renverio.app.musicplayer.v3.test.TestActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileViewerFragment extends Fragment implements BackPressHandler, FileItem.FileItemListener {

    private ItemAdapter fileAdapter;
    /**
     * Owns the item tree that loadDirectory fills; created with the fragment, so loadDirectory can
     * run in onCreateView before the adapter exists.
     */
    private ItemManager<Item> listManager = new ItemManager<>();
    private DefaultListState selectionState = new DefaultListState();

    /**
     * Directories to return to, with the newest last; onFileClicked pushes and handleBackPress
     * pops.
     */
    private List<File> history = new ArrayList<>();

    private RecyclerSelector selectionHelper;
    private FSRVEmptySupport fileList;
    /**
     * Set only when loadDirectory opens a directory that exists; pushed onto history before
     * navigating.
     */
    private File currentDir = null;
	/**
	 * Chosen in onCreate; loadDirectory also uses it as the target of the up entry.
	 */
	private File rootDir = null;
	
	private ImageView pictureView;
	private TextView textViewer;
	private View closePictureButton;
    private BroadcastReceiver mediaReceiver;

    private void initMainMenu(View controlBar) {
        // The button requires the host activity to be a TestActivity, because getActivity() is
        // cast without a check.
        controlBar.findViewById(R.id.btnDatabase).setOnClickListener(b -> ((TestActivity) getActivity()).showFragment(new DatabaseExportFragment()));
    }

	
	private void hidePicture(View view) {
		// Closing hides the picture, its close button and the text viewer together.
		closePictureButton.setVisibility(View.GONE);
		textViewer.setVisibility(View.GONE);
        pictureView.setVisibility(View.GONE);
	}

    @Override
    public boolean handleBackPress() {
        // Returning false lets the caller handle back when there is nowhere to return. Example:
        // starting at root, opening A and then B gives history [root, A]; back reopens A, back
        // again reopens root, and a third back returns false.
        if (history.isEmpty()) {
            return false;
        }

        File prevFile = history.remove(history.size() - 1);
        Log.d("sample_media", prevFile.getName());
        loadDirectory(prevFile, true);
        return true;
    }

    @Override
    public boolean isDirectoryItem(FileItem item) {
        // These callbacks rely on getEntry() returning the FileEntry that loadDirectory()
        // attached.
        FileEntry entry = item.getEntry();
        // The answer is read from the file system on each call.
        return entry.file.isDirectory();
    }

    @Override
    public String getFileSizeText(FileItem item) {
        FileEntry entry = item.getEntry();
        return AppUtils.formatFileSize(getContext(), entry.file.length());
    }

    @Override
    public String getModifiedText(FileItem item) {
        FileEntry entry = item.getEntry();
        return TimeFormat.formatDateTime(entry.file.lastModified());
    }

    @Override
    public String getFileName(FileItem item) {
        FileEntry entry = item.getEntry();
        return entry.file.getName();
    }

    @Override
    public void onFileClicked(FileItem item) {
        FileEntry entry = item.getEntry();
        File file = entry.file;

        // The up entry wraps rootDir, so clicking it also takes this branch: the current directory
        // is pushed and the root is opened.
        if (file.isDirectory()) {
            history.add(currentDir);
            loadDirectory(file, true);
        } else {
            // Every non-directory goes to showPicture, whatever its type.
            showPicture(file);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Above API level N the app data directory is the root; otherwise the cache directory is
        // used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            rootDir = new File(getContext().getDataDir(), ".");
        } else {
            rootDir = new File(getContext().getCacheDir(), ".");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_viewer, container, false);
        // The ad view is hidden while unlocked is true and shown otherwise. The returned receiver
        // is unregistered in onDestroy().
        if (mediaReceiver != null) {
            // A receiver left from an earlier onCreateView is unregistered before a new one
            // replaces it.
            AdScoreTracker.unregisterScoreListener(getContext(), mediaReceiver);
        }
        mediaReceiver = AdScoreTracker.registerScoreListener(getContext(), 0, unlocked -> {
            view.findViewById(R.id.adView).setVisibility(unlocked ? View.GONE : View.VISIBLE);
        });
        
        initMainMenu(view.findViewById(R.id.mainMenuButtons));

        // 빈 리스트
        ImageView emptyImage = view.findViewById(R.id.list_empty_image);
        TextView emptyText = view.findViewById(R.id.list_empty_text);

        // This empty-state view shows when the list has no items.
        emptyImage.setImageResource(R.drawable.ic_empty_song);
        emptyImage.setColorFilter(AppUtils.resolveThemeAttr(getContext(), R.attr.myIconColor_sub, false));
        emptyText.setText(R.string.list_empty_song);

        fileList = view.findViewById(R.id.list);
        fileList.setEmptyView(view.findViewById(R.id.list_empty));

        // Runs before the adapter is built; no up entry is added at the root.
        loadDirectory(rootDir,false);


        fileAdapter = new ItemAdapter(listManager.getItems()) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
                // View type 5 gets SongItem's plain holder; other types use the default.
                if (viewType == 5) {
                    return SongItem.createPlainViewHolder(container);
                }

                return super.onCreateViewHolder(container, viewType);
            }
        };

        listManager.attach(fileList, fileAdapter);

        fileList.setAdapter(fileAdapter);
        fileList.setLayoutManager(new LinearLayoutManager(getContext()));

        selectionHelper = new RecyclerSelector(getContext(), fileList, fileAdapter);
        // Child clicks go to listManager.dispatchClickAt and row clicks to
        // listManager.clickItemAt.
        selectionHelper.setChildClickListener(this::onItemClicked);
        // Song and MP3 controller item clicks are routed to selectionHelper.select.
        SongItem.registerClicks(selectionHelper::select);
        Mp3ControllerItem.bindClicks(selectionHelper::select);

        RecyclerViewUtils.disableAnimations(fileList);
        selectionHelper.setClickListener(this::onItemSelected);

        textViewer = view.findViewById(R.id.textViewer);
        // Lets long text scroll inside the TextView.
        textViewer.setMovementMethod(new ScrollingMovementMethod());

        pictureView = view.findViewById(R.id.pictureView);

        closePictureButton = view.findViewById(R.id.btnClosePicture);
        closePictureButton.setOnClickListener(b -> hidePicture(b));
        return view;
    }

    @Override
    public void onDestroy() {
        // Each resource is released once and nulled, so a second call skips it; fileList is
        // dropped last.
        super.onDestroy();

        if (selectionHelper != null) {
            selectionHelper.release();
            selectionHelper = null;
        }

        if (selectionState != null) {
            selectionState.dispose();
            selectionState = null;
        }

        if (mediaReceiver != null) {
            AdScoreTracker.unregisterScoreListener(getContext(), mediaReceiver);
            mediaReceiver = null;
        }

        if (fileAdapter != null) {
            fileAdapter.releaseItems();
            fileAdapter = null;
        }

        if (listManager != null) {
            listManager.release();
            listManager = null;
        }

        fileList = null;
    }


    private void loadDirectory(File dir, boolean up) {
        ParentItem root = listManager.getRootItem();
        listManager.disableNotify();
        root.removeAllChildren();
        // With up set, a single entry pointing at rootDir is placed first.
        if (up) {
            root.addItem(new FileItem(getContext(), listManager, new FileEntry(true, rootDir ), this));
        }

        // A missing directory leaves only that entry and does not change currentDir.
        if (!dir.exists()) {
            listManager.enableNotify();
            listManager.notifyDataChanged();
            return;
        }

        currentDir = dir;
        File[] files = dir.listFiles();
        List<File> fileList = new ArrayList<>();
        fileList.addAll(Arrays.asList(files));
        // Directories before files
        Collections.sort(fileList, (a, b) -> {
            int fA = a.isDirectory() ? 0 : 1;
            int fB = b.isDirectory() ? 0 : 1;
            if (fA > fB) {
                return 1;
            }

            if (fA < fB) {
                return -1;
            }

            return 0;
        });

        if (fileList.size() != 0) {
            for (File file : fileList) {
                FileItem item = new FileItem(getContext(), listManager, new FileEntry(false, file), this);
                root.addItem(item);
            }
        }

        // Notifications were off during the rebuild; one data-changed event is sent at the end,
        // matching the early return above.
        listManager.enableNotify();
        listManager.notifyDataChanged();
    }
	

	private void showPicture(File file) {
		pictureView.setVisibility(View.VISIBLE);
		closePictureButton.setVisibility(View.VISIBLE);
		// Glide loads the file asynchronously into the picture view; the text viewer is not
		// touched.
		Glide.with(getContext()).load(file).into(pictureView);
	}


    private void onItemClicked(int groupId, int childId, View view) {
        listManager.dispatchClickAt(groupId, childId, view);
    }

    private void onItemSelected(int position) {
        listManager.clickItemAt(position);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scrolls the list to the playing item when the fragment resumes.
        PlayingItemScroller.scrollToPlaying(fileList, fileAdapter, listManager);
    }
    /**
     * Built by loadDirectory from an up flag and a File; the file is final and is what the
     * FileItem callbacks read.
     */
    public static class FileEntry {
        private final File file;

        public FileEntry(boolean up, File file) {
            this.file = file;
        }
    }
}
