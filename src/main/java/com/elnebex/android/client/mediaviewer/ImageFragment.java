/*
 * Shows one zoomable image page for a file item. newInstance stores the item in the fragment
 * arguments, and onCreate reads it back. onCreateView inflates the layout, binds the views and
 * starts a Picasso load into the PhotoView, switching between the loading, image and error states.
 * onDestroyView cancels that load and unbinds, so the view fields are null between onDestroyView
 * and the next onCreateView.
 */
package com.elnebex.android.client.mediaviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.utility.PicassoHelper;
import com.elnebex.android.client.utility.Utility;
import com.squareup.picasso.Callback;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends Fragment {

    @BindView(R.id.backgroundImage)
    PhotoView photoView;
    @BindView(R.id.loading)
    LinearLayout loadingView;
    @BindView(R.id.error_message)
    TextView errorMessage;

    /**
     * The item comes from the arguments; when it is null, onCreateView shows the error text
     * instead of loading.
     */
    private FileItemInfo fileItem;
    private Unbinder unbinder;

    public static ImageFragment newInstance(FileItemInfo fileItem) {
        Bundle args = new Bundle();
        // The key "fileItem" must match the one read in onCreate. Arguments are kept when the
        // system recreates the fragment, unlike fields set directly.
        args.putParcelable("fileItem", fileItem);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileItem = getArguments().getParcelable("fileItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_image, container, false);

        // Binding must come before showError or setLoading, because both use the bound fields.
        unbinder = ButterKnife.bind(this, view);

        if (fileItem == null) {
            showError();
        } else {
            // The attacher is made before the load so that update() can recompute zoom and scaling
            // once the image has arrived.
            final PhotoViewAttacher attacher = new PhotoViewAttacher(photoView);
            setLoading(true);
            // The URL is built from the item's localPath with fixed query parameters appended. The
            // callback runs only if the request was not cancelled in onDestroyView.
            PicassoHelper.getPicasso().load(Utility.imageUrl(fileItem.localPath) + "?mode=thumb&ts=WXL").into(photoView, new Callback() {
                @Override
                public void onSuccess() {
                    setLoading(false);
                    attacher.update();
                }

                @Override
                public void onError() {
                    showError();
                }
            });

        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pager keeps this fragment, so its old views and their image go; the load that would
        // still fill them stops. onCreateView binds and loads again.
        PicassoHelper.getPicasso().cancelRequest(photoView);
        unbinder.unbind();
    }

    /**
     * Shows exactly one of the image or the loading view. The error text is left as it is.
     */
    private void setLoading(boolean loading) {
        photoView.setVisibility(loading ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides both the image and the spinner, and puts the fixed error text in their place.
     */
    private void showError() {
        photoView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText("Error loading image :(");
    }
}
