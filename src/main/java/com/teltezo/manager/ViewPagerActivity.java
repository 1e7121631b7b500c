/*
 * Shows a list of image files as a swipeable full-size pager with a horizontal thumbnail strip
 * below it, plus delete and two share buttons for the page in view. The ChoiceItem list from the
 * intent is the shared state: ImagePagerAdapter holds the same list object, the thumbnail adapter
 * reads the outer field, and each item's selected flag drives the thumbnail highlight. Page
 * scrolls move that flag from currentIndex to the new page and refresh the strip, and tapping a
 * thumbnail scrolls the pager. A successful delete removes the item from the list, rebuilds the
 * pages, and closes the screen once the list is empty.
 */
package com.teltezo.manager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewPagerActivity extends AppCompatActivity
{
    private RecyclerView thumbnailRecycler;
    private ViewPager viewPager;
    /**
     * getValue() on each item gives a file path. The same list object is handed to
     * ImagePagerAdapter, so a removal here also changes the pager's count.
     */
    private ArrayList<ChoiceItem> images;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * Index of the item whose selected flag is set; the page listener clears that flag when the
     * page changes.
     */
    private int currentIndex = 0;
    private ImagePagerAdapter pagerAdapter;

    /**
     * Loads each thumbnail with Glide from the item's file path. The selected item gets padding
     * and an app_green background that shows as a border.
     */
    class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder>
    {

        class ThumbnailHolder extends RecyclerView.ViewHolder
        {
            ImageView imageView;

            ThumbnailHolder(View itemView) {
                super(itemView);
                imageView  = (ImageView)itemView.findViewById(R.id.image_thumb);
            }
        }

        public ThumbnailAdapter()
        {
        }

        @Override
        public int getItemCount()  {
            return images.size();
        }


        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.thumb_image_item, parent, false);
            return new ThumbnailHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ThumbnailHolder holder, final int position)
        {
            File imgFile = new File(images.get(position).getValue());

            Glide.with(ViewPagerActivity.this)
                    .load(imgFile)
                    .into(holder.imageView);

            // A tap animates the pager to this position, and the resulting scroll callbacks move
            // the highlight.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    viewPager.setCurrentItem(position, true);
                }
            });

            // Reset the selection highlight
            holder.imageView.setPadding(0, 0, 0,0);
            holder.imageView.setBackgroundColor(0);

            holder.imageView.setPadding(0, 0, 0,0);
            holder.imageView.setBackgroundColor(0);
            // For selected image
            if (images.get(position).isSelected()) {
                holder.imageView.setPadding(4, 4, 4, 4);  // attach padding
                holder.imageView.setBackgroundColor((getResources().getColor(R.color.app_green)));
            }
        }

        /**
         * Returning the position makes each row its own view type, so RecyclerView never recycles
         * a holder into a different position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

    }

    /**
     * Shares the file of the page in view with one app: iType 1 picks one package and any other
     * value picks the other. FileProvider turns the path into a content Uri under an authority
     * that must match the declared provider, and the read grant lets the target open it. A missing
     * target app is caught and ignored.
     */
    private void shareImage(int iType, String sType)
    {
        Intent intShareImage = new Intent(Intent.ACTION_SEND);
        String pac = "com.instagram.android";
        if ( iType == 1 )
            pac = "com.facebook.katana";
        intShareImage.setPackage(pac);
        intShareImage.setType(sType);
        Uri uri = FileProvider.getUriForFile(ViewPagerActivity.this, "com.teltezo.manager.provider", new File(images.get(viewPager.getCurrentItem()).getValue()));
        intShareImage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intShareImage.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            startActivity(Intent.createChooser(intShareImage, "Share image"));
        } catch (ActivityNotFoundException ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_view_pager);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // Same extra key as the video screen, here carrying a parcelable ChoiceItem list.
            ArrayList<ChoiceItem> bitmaps = intent.getParcelableArrayListExtra("bitmapArray");
            images = bitmaps;

            Log.i("Bitmap length","onCreate: "+images.size());

            pagerAdapter = new ImagePagerAdapter(ViewPagerActivity.this, images);
            viewPager.setAdapter(null);
            viewPager.setAdapter(pagerAdapter);

            // The start position defaults to 0, and its item is flagged before any scroll so the
            // first highlight matches the opening page.
            currentIndex = intent.getIntExtra("position",0);
            images.get(currentIndex).setSelected(true);

            viewPager.setCurrentItem(intent.getIntExtra("position",0));
        }

        ImageButton dltButton = (ImageButton) findViewById(R.id.Delete);

        dltButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){

                AlertDialog.Builder builder = new AlertDialog.Builder(viewPager.getContext());
                builder.setTitle("Are you sure you want to delete?");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Log.i("Bitmap name", "Viewpager Image file name :" + images.get(viewPager.getCurrentItem()));
                        File file = new File(images.get(viewPager.getCurrentItem()).getValue());

                        // Only a removed file leaves the list; a missing one or a failed delete()
                        // gives the error toast.
                        if (file.delete()) {

                            //check if the current position is the last image of the list of images
                            if (viewPager.getCurrentItem() == images.size() - 1) {
                                //then set the viewpager item to the previous item
                                currentIndex= viewPager.getCurrentItem()-1;
                            }

                            // Removing from images also shrinks the adapter's list, because both
                            // hold one object. For example, with three images and page 2 in view,
                            // currentIndex becomes 1 and index 2 is removed, leaving two items and
                            // a valid currentIndex.
                            images.remove(viewPager.getCurrentItem());
                            LoadSessionActivity.reloadOnRestart = true;
                            Toast.makeText(getApplicationContext(), "Image Deleted", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "There was error on deleting image", Toast.LENGTH_LONG).show();
                        }
                        // Runs after success or failure; because getItemPosition returns
                        // POSITION_NONE, every page is rebuilt.
                        pagerAdapter.notifyDataSetChanged();

                        // Deleting the only image at index 0 sets currentIndex to -1 and empties
                        // the list, so the screen closes here.
                        if (images.size() ==0){
                            finish();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                builder.show();
                // Logged as the dialog opens, before the user chooses.
                Log.i("TAG", "Delete was clicked: " + viewPager.getCurrentItem());
            }
        });

        ImageButton btnFaceBook = (ImageButton) findViewById(R.id.FBShare);

        btnFaceBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){

                shareImage(1,"image/*");
            }
        });

        ImageButton btnInstagram = (ImageButton) findViewById(R.id.InsShare);

        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
               shareImage(2,"image/*");
            }
        });

        thumbnailRecycler = (RecyclerView) findViewById(R.id.horizontal_recyclerview);
        thumbnailRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Scrolls the strip to the opening page before its adapter is attached.
        thumbnailRecycler.scrollToPosition(viewPager.getCurrentItem());
        thumbnailAdapter = new ThumbnailAdapter();
        thumbnailRecycler.setAdapter(thumbnailAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // When the pager's page differs from currentIndex, the selected flag moves to the
                // new page; otherwise the flag is set again. For example, going from page 1 to
                // page 2 sets item 2, clears item 1, and makes currentIndex 2.
                if (viewPager.getCurrentItem() != currentIndex) {
                    images.get(viewPager.getCurrentItem()).setSelected(true);
                    images.get(currentIndex).setSelected(false);
                } else {
                    images.get(viewPager.getCurrentItem()).setSelected(true);
                }

                currentIndex = viewPager.getCurrentItem();
                // Rebinds every thumbnail on each scroll callback so the highlight follows the
                // pager.
                thumbnailAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the newly selected thumbnail in view.
                thumbnailRecycler.scrollToPosition(viewPager.getCurrentItem());
            }
        });

    }
    /**
     * Builds one page per item from pager_item and returns that view itself as the page key, which
     * is why isViewFromObject compares by identity.
     */
    protected class ImagePagerAdapter extends PagerAdapter {

        private List<ChoiceItem> items;
        private Context context;
        private LayoutInflater inflater;

        public ImagePagerAdapter(ViewPagerActivity viewPagerActivity, List<ChoiceItem> images) {
            items = images;
            context = viewPagerActivity;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes the pager treat every page as gone on notifyDataSetChanged and rebuild them,
            // so pages line up with the list after a delete.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.pager_item, container, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);

            File imgFile = new File(items.get(position).getValue());

            // A missing file leaves the ImageView empty; an existing file is decoded at full size
            // with default options.
            if (imgFile.exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                Bitmap mutableBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);

                imageView.setImageBitmap(mutableBitmap);
            }

            container.addView(itemView);
            return itemView;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added for this position.
            container.removeView((View) object);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
