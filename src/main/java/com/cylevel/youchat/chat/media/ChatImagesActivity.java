/*
 * Shows a swipeable full-screen pager of one chat's image message parts, opened at a chosen image,
 * with share and delete actions. onCreate reads the chat id, queries matching MessagePart rows
 * from the chat Realm into live RealmResults, and adds a change listener so pages are rebuilt and
 * the counter refreshed whenever those rows change. currentIndex is set by page selection and read
 * by share, delete, the counter and the loading flag. Each deletion records the part's file name,
 * and finishWithResult returns those names to the caller on back or up, or when no images remain.
 */
package com.cylevel.youchat.chat.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.chat.ChatRepository2;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StickerManager;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ZoomableImageView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmChangeListener;

import java.io.File;
import java.util.ArrayList;

public class ChatImagesActivity extends BaseActivity {

    private String chatId;
    private RealmResults<MessagePart> results;
    private ImagePagerAdapter pagerAdapter;
    private ViewPager pager;
    private int currentIndex;
    /**
     * Opened when the activity is created and closed in onDestroy; results and its change listener
     * rely on this Realm staying open until then.
     */
    private Realm realm = RealmUtil.getChatRealm();
    /**
     * Cleared when the conversation is missing or read-only; onCreateOptionsMenu uses it to hide
     * the delete action.
     */
    private boolean canDelete = true;
    private TextView totalImagesText;
    private TextView currentImageText;

    /**
     * True while the image on the current page is loading; onPrepareOptionsMenu hides the share
     * action during that time.
     */
    private boolean loading;

    /**
     * Holds the file names of parts deleted here, sent back to the caller as the activity's
     * result.
     */
    private ArrayList<String> affectedMessageIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setTitle(null);
        ab.setSubtitle(null);

        chatId = getIntent().getStringExtra("EXTRA_CHAD_ID");
        final Conversation c = RealmUtil.getConversation(chatId);

        if (c == null || c.isReadOnly()) {
            canDelete = false;
        }

        queryImages();

        // The views, pager and listener are wired only when the query returned results; otherwise
        // the layout stays unpopulated.
        if (results != null) {
            totalImagesText = (TextView) findViewById(R.id.totalImages);
            currentImageText = (TextView) findViewById(R.id.currentImage);

            pagerAdapter = new ImagePagerAdapter(this);

            pager = (ViewPager) findViewById(R.id.image_slider);
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    currentIndex = position;
                    updateCounter();
                }

            });

            // When the pressed image's file name is found, the pager opens on it; otherwise
            // currentIndex stays 0 and the first image shows.
            String imageId = getIntent().getStringExtra("EXTRA_PRESSED_IMAGE_ID");
            int idx = indexOfImage(imageId);
            if (idx > -1) {
                currentIndex = idx;
                pager.setCurrentItem(idx);
            }
            // updateCounter also finishes the activity when there are no results, so an empty
            // query closes the screen immediately.
            updateCounter();

            // Live results update when the matching rows change. notifyDataSetChanged, together
            // with getItemPosition returning POSITION_NONE, rebuilds every page, and the counter
            // then shows the new total or closes the activity if none are left.
            results.addChangeListener(new RealmChangeListener<RealmResults<MessagePart>>() {
                @Override
                public void onChange(RealmResults<MessagePart> messageParts) {
                    pagerAdapter.notifyDataSetChanged();
                    updateCounter();
                }
            });
        }
    }

    /**
     * The positive button deletes the image at currentIndex; a negative button only cancels the
     * dialog.
     */
    private void showDeleteDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteCurrentImage();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.image_view_activity_dialog_delete).setPositiveButton(R.string.action_delete, listener)
                .setNeutralButton(R.string.action_cancel, listener).show();
    }

    /**
     * Records the part's file name for the result and asks the chat service to clear by the part
     * id. Any resulting change to the queried rows reaches the pager through the listener added in
     * onCreate.
     */
    private void deleteCurrentImage() {
        MessagePart part = results.get(currentIndex);

        final ChatRepository2 repo = ServiceLocator.getChatService();
        if (part != null) {
            affectedMessageIds.add(part.getFileName());
            repo.clearChat(part.getPartId());
        }
    }

    /**
     * RESULT_OK carries the list of deleted file names when at least one deletion happened;
     * otherwise the caller gets RESULT_CANCELED. supportFinishAfterTransition lets any
     * shared-element transition run in reverse.
     */
    private void finishWithResult() {
        if (affectedMessageIds.size() > 0) {
            Intent data = new Intent();
            data.putExtra("EXTRA_AFFECTED_MESSAGES_IDS", affectedMessageIds);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        supportFinishAfterTransition();
    }

    /**
     * Matches parts whose width field equals 1 and whose mediaUrl field equals the chat id.
     * findAll returns live results that change with the database, which the adapter and counter
     * read directly.
     */
    private void queryImages() {
        RealmQuery<MessagePart> query = realm.where(MessagePart.class);
        query.equalTo("width", 1);
        query.equalTo("mediaUrl", chatId);
        results = query.findAll();
    }

    /**
     * Routed through finishWithResult so the caller gets the deletion result, not the default
     * canceled result.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_images, menu);
        menu.findItem(R.id.action_delete).setVisible(canDelete);
        return true;
    }

    /**
     * Setting the field to null makes a repeated call skip the close.
     */
    @Override
    protected void onDestroy() {
        if (this.realm != null) {
            realm.close();
            this.realm = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_share) {
            shareCurrentImage();
            return true;
        } else if (itemId == R.id.action_delete) {
            showDeleteDialog();
            return true;
        } else if (itemId == android.R.id.home) {
            finishWithResult();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs again each time setLoading calls invalidateOptionsMenu, so the share action appears
     * only after the current image has loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_share).setVisible(!loading);
        return true;
    }

    /**
     * Copies the stored image into a "tmp" folder on external storage, named after the part id
     * with a .jpg extension. It then offers that copy through an ACTION_SEND chooser, using the
     * URI that FileUtils builds for the file.
     */
    private void shareCurrentImage() {
        MessagePart part = results.get(currentIndex);
        if (part == null) {
            return;
        }

        String path = StickerManager.getInstance().getImagePath(part);
        File temp = new File(Environment.getExternalStorageDirectory() + "/tmp", part.getPartId() + ".jpg");
        FileUtils.copyFile(path, temp.getAbsolutePath());

        Intent picMessageIntent = new Intent(Intent.ACTION_SEND);
        picMessageIntent.setType("image/jpeg");
        picMessageIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileUtils.getUriForFile(temp));
        startActivity(Intent.createChooser(picMessageIntent, getString(R.string.image_view_activity_share_image)));
    }

    /**
     * Shows the total and the 1-based position; for example, 5 results with currentIndex 2 display
     * "5" and "3". With no results it finishes the activity instead.
     */
    private void updateCounter() {
        if (results.size() < 1) {
            finishWithResult();
        } else {
            totalImagesText.setText(String.format("%d", results.size()));
            currentImageText.setText(String.format("%d", currentIndex + 1));
        }
    }

    /**
     * Linear search comparing each part's file name with the given id; returns -1 when nothing
     * matches.
     */
    private int indexOfImage(String imageId) {
        for (int i = 0; i < results.size(); i++) {
            MessagePart imagePart = results.get(i);
            if (imagePart.getFileName().equals(imageId)) {
                return i;
            }
        }
        return -1;
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
        invalidateOptionsMenu();
    }

    /**
     * Builds one zoomable page per live result. Because getItemPosition returns POSITION_NONE,
     * every change notification rebuilds all pages.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;

        public ImagePagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE, so pages are rebuilt when the data changes
            return -2;
        }

        @Override
        public int getCount() {
            // Read from the live results, so the page count follows database changes once the
            // adapter is notified.
            return results.size();
        }

        /**
         * Inflates a page, limits zoom to 3x and passes the pager to the image view. It loads the
         * part's local path, or its caption when the local path is empty, with the progress bar
         * showing until Glide reports success or failure.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View v = inflater.inflate(R.layout.activity_images_pager_item, container, false);
            final ZoomableImageView imageView = (ZoomableImageView) v.findViewById(R.id.imageView);
            imageView.setPager(pager);
            imageView.setMaxZoom(3f);

            final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

            // The ViewPager also builds neighbouring pages ahead of time. Only the page at
            // currentIndex may change the loading flag, so neighbour loads do not toggle the share
            // action.
            if (position == currentIndex) {
                setLoading(true);
            }

            MessagePart part = results.get(position);
            String url = part.getLocalPath();
            if (StringUtils.isEmpty(part.getLocalPath())) {
                url = part.getCaption();
            }

            BitmapRequestBuilder<String, Bitmap> request = Glide
                    .with(ChatImagesActivity.this)
                    .load(url)
                    .asBitmap();

            request.listener(new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                    if (position == currentIndex) {
                        setLoading(false);
                    }
                    progressBar.setVisibility(View.GONE);
                    // Returning false lets Glide continue its default handling of the target, such
                    // as showing an error drawable.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    if (position == currentIndex) {
                        setLoading(false);
                    }
                    // Returning false lets Glide set the bitmap on the image view itself.
                    return false;
                }
            });

            request.into(imageView);

            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the page view returned by instantiateItem, and it is removed from the
            // container.
            container.removeView((FrameLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == o;
        }


    }
}
