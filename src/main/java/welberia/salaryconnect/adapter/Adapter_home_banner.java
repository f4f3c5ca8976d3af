/*
 * Pages a fixed int array of images in a ViewPager. instantiateItem inflates a page, has Glide
 * load its image, adds the page to the container and returns the page view as its key.
 * isViewFromObject matches that key by identity, and destroyItem removes the same view.
 */
package welberia.salaryconnect.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import welberia.salaryconnect.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class Adapter_home_banner extends PagerAdapter {
    private int[] imagesArray;
    private Activity activity;
    public Adapter_home_banner(Activity activity, int[] imagesArray){
        this.activity=activity;
        this.imagesArray = imagesArray;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
    @Override
    public int getCount() {
        return imagesArray.length;
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added to the container explicitly below; the
        // container still supplies the layout params.
        View itemView = activity.getLayoutInflater().inflate(R.layout.list_item_homebanner,container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
        // Each int is passed to Glide's load, which treats an Integer as a resource id.
        Glide.with(activity)
                .load(imagesArray[position])
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.stub)
                .into(imageView);
        ((ViewPager) container).addView(itemView);
        return itemView;
    }

}
