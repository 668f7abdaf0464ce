/*
 * Shows the contents of one remote folder as a list, loaded in the background from a base URL
 * given when the fragment is created. newInstance stores the name and base URL in the arguments,
 * and onCreate reads them back. onCreateView binds the views, wires the adapter to the files list
 * and starts a load; each result replaces the list and switches between list, progress overlay and
 * empty text. A click on a file opens the picture viewer or starts a download, while other items
 * go to the listener as folder selections. A long click on anything but a device starts an action
 * mode.
 */
package com.elnebex.android.client.browse;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.jfs.tasks.GetFolderTask;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.mediaviewer.ImageViewerActivity;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserFragment extends Fragment implements FileBrowserAdapter
        .OnItemClickedListener
{

	public static final String TAG = FileBrowserFragment.class.getSimpleName();

	/**
	 * Argument keys shared by newInstance and onCreate.
	 */
	private static final String NAME_KEY = "NAME_KEY";
	private static final String BASE_URL_KEY = "BASE_URL_KEY";

	@BindView(R.id.files)
    RecyclerView recyclerView;
    @BindView(R.id.empty_view)
    TextView emptyView;
    @BindView(R.id.progressOverlay)
    LinearLayout progressOverlay;
    private FileBrowserAdapter mAdapter;
	private FileBrowserListener mListener;
    /**
     * Replaced as a whole by each load result, and read by openMediaViewer to collect the folder's
     * pictures.
     */
    private List<UploadListItem> files = new ArrayList<UploadListItem>();
	private String baseUrl;
	private String name;

	public FileBrowserFragment()
	{
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment FileBrowserFragment.
	 */
	public static FileBrowserFragment newInstance(String name, String baseUrl)
	{
		// Values go into the arguments bundle rather than fields so that they survive when the
		// system recreates the fragment.
		FileBrowserFragment fragment = new FileBrowserFragment();
		Bundle args = new Bundle();
		args.putString(NAME_KEY, name);
		args.putString(BASE_URL_KEY, baseUrl);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments, name and baseUrl stay null, and the folder task is then built with a
		// null URL.
		if(getArguments() != null)
		{
			name = getArguments().getString(NAME_KEY);
			baseUrl = getArguments().getString(BASE_URL_KEY);
			Log.d(TAG, "onCreate: Base url: " + baseUrl);
		}

	}

	@Override public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_filebrowser, container, false);
		// Must run before setupRecyclerView and loadFiles, because the view fields stay null until
		// binding.
		ButterKnife.bind(this, view);

		setupRecyclerView();

		// Runs on every view creation, so returning to this fragment fetches the folder again.
		loadFiles();

		return view;
	}

    private void setupRecyclerView()
    {
        mAdapter = new FileBrowserAdapter(getActivity(), files, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
    }

    @Override public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	@Override public void onDetach()
	{
		super.onDetach();
	}

	public void setFileBrowserListener(FileBrowserListener listener)
	{
		mListener = listener;
	}

	private void loadFiles()
	{
		// The overlay appears only when nothing is listed yet; a reload over existing items keeps
		// the old list visible until the new result arrives.
		if(files.size() == 0)
		{
			showLoading(true);
		}

		new GetFolderTask(baseUrl)
		{
			protected void onPostExecute(List<UploadListItem> result)
			{
				// onPostExecute runs on the main thread, so the list swap and the view changes
				// don't race with the UI.
				files = result;
				mAdapter.updateFiles(files);
				showLoading(false);
				// For an empty result, showLoading(false) first makes the list visible and
				// showEmptyView then hides it again behind the empty text.
				if(result.size() == 0)
				{
					showEmptyView();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Public so other code, such as restoreFromTrash, can refresh the listing after a change.
	 */
	public void reload()
	{
		loadFiles();
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public String getName()
	{
		return name;
	}

	private void showEmptyView()
	{
		recyclerView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		progressOverlay.setVisibility(View.GONE);
	}

	private void showLoading(boolean show)
	{
		// Exactly one of the list and the overlay is visible; the empty text is always hidden
		// here.
		recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		progressOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override public void onItemClicked(UploadListItem item)
	{
		// Only FileItemInfo counts as a file; every other item is treated as a folder and is
		// forwarded only when a listener has been set.
		if(item instanceof FileItemInfo)
		{
			JottaLog.d("Clicked: " + item);
			FileItemInfo fileInfo = (FileItemInfo) item;

            if (fileInfo.type == UploadListItem.ItemType.PICTURE)
            {
                openMediaViewer(fileInfo);
            }
            else
            {
                FileBrowserUtils.downloadFile(getActivity(), fileInfo, true);
            }
		}
		else if(mListener != null)
		{
			mListener.onFolderSelected(item);
		}
	}

    @Override
    public void onItemLongClicked(UploadListItem uploadItem)
    {
        // Device entries get no action mode; every other item starts one for itself.
        if (!(uploadItem instanceof DeviceInfo))
        {
            getActivity().startActionMode(new FileBrowserActionMode(getActivity(), uploadItem, this));
        }
    }

    /**
     * Collects the folder's pictures in list order, along with the clicked picture's position
     * among them. Example: files [folder, picA, doc, picB] and a click on picB give pictures
     * [picA, picB] and myIndex 1. If no entry equals the clicked item, myIndex stays 0.
     */
    private void openMediaViewer(FileItemInfo fileInfo)
    {
        // Count pictures and find index
        ArrayList<FileItemInfo> pictures = new ArrayList<>();
        int index = 0;
        int myIndex = 0;
        for (UploadListItem uploadItem : files)
        {
            if (uploadItem instanceof FileItemInfo && ((FileItemInfo) uploadItem).type == UploadListItem.ItemType.PICTURE)
            {
                FileItemInfo fileItem = (FileItemInfo) uploadItem;
                pictures.add(fileItem);
                if (fileItem.equals(fileInfo))
                {
                    myIndex = index;
                }

                index++;
            }
        }

        // Start activity and pass index
        Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
        // The picture list goes to the viewer through a static field, while only the start index
        // travels in the intent.
        ImageViewerActivity.fileItems = pictures;
        intent.putExtra("index", myIndex);
        getActivity().startActivity(intent);
    }

    /**
     * Package-private; whoever hosts the fragment sets it through setFileBrowserListener to react
     * to folder clicks.
     */
    interface FileBrowserListener
    {
        void onFolderSelected(UploadListItem item);
    }


}
