/*
 * Renders a message thread from parallel arrays of sender number, text, date, attached image URL,
 * sender name and sender photo URL. For each row, getView compares the sender number with the
 * stored "mobile" value and fills either the right-hand "my" bubble or the left-hand bubble with
 * name and avatar. It collapses the unused side by giving it zero-size layout params. Images load
 * through Glide with full disk caching. Because rows are recycled, each branch resets the layout
 * params of both bubbles before the row is shown.
 */
package welberia.salaryconnect.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welberia.salaryconnect.R;
import welberia.salaryconnect.activities.common.BaseActivity;
import welberia.salaryconnect.utils.CircleTransform;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Chat-style adapter that lays each row out on either the "my" side or the other side.
 * array_senderMobile sets the row count, and every other array is read at the same position.
 */
public class Adapter_discussion extends BaseAdapter implements
		OnClickListener {

	private Activity activity;
	String mode;
	private String[] array_senderMobile,array_message, array_date, array_imagePath, array_userimage, array_senderName;
	private static LayoutInflater inflater = null;
	BaseActivity baseActivity = new BaseActivity();

	public Adapter_discussion(Activity act,  String[] array_senderMobile, String[] array_message,
							  String[] array_date, String[] array_imagePath, String[] array_senderName, String mode, String[] array_userimage) {
		activity = act;
		this.array_senderMobile = array_senderMobile;
		this.array_message = array_message;
		this.array_date = array_date;
		this.array_imagePath = array_imagePath;
		this.array_senderName = array_senderName;
		this.mode = mode;
		this.array_userimage = array_userimage;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Each position also indexes array_message, array_date and array_imagePath; the other-side
	 * branch additionally reads array_senderName and array_userimage.
	 */
	public int getCount() {
		return array_senderMobile.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		// Twelve views are looked up once per inflated row and then reused from the tag on
		// recycled rows.
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_discussion, null);
			holder = new ViewHolder();
			holder.otherMessage = (TextView) view.findViewById(R.id.tv_message_other);
			holder.sendBy = (TextView) view.findViewById(R.id.tv_sendby);
			holder.myMessage = (TextView) view.findViewById(R.id.tv_message_my);
			holder.otherDate = (TextView) view.findViewById(R.id.tv_date_other);
			holder.myDate = (TextView) view.findViewById(R.id.tv_date_my);
			holder.otherLayout = (LinearLayout) view.findViewById(R.id.ll_other);
			holder.myLayout = (LinearLayout) view.findViewById(R.id.ll_my);
			holder.myImageLayout = (LinearLayout) view.findViewById(R.id.ll_image_my);
			holder.myImage = (ImageView) view.findViewById(R.id.iv_image_my);
			holder.otherImageLayout = (LinearLayout) view.findViewById(R.id.ll_image_other);
			holder.otherImage = (ImageView) view.findViewById(R.id.iv_image_other);
			holder.profileImage = (ImageView) view.findViewById(R.id.iv_profileimage);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Messages sent from the logged-in mobile number are shown on the "my" side
		if (array_senderMobile[position].equalsIgnoreCase(BaseActivity.get_spdata(activity, "mobile"))) {
			holder.myDate.setText(array_date[position]);
			holder.myMessage.setText(array_message[position]);
			// A 0x0 LayoutParams hides the other bubble; the else branch does the same for
			// myLayout, so a reused row never shows both sides.
			holder.otherLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			// An empty path or the text "null" means the message has no picture: the image area is
			// collapsed and the bubble spans the full width.
			if(array_imagePath[position].equalsIgnoreCase("") || array_imagePath[position].equalsIgnoreCase("null")){
				holder.myImageLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				holder.myLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			else{
				// With a picture, both the image area and the bubble are 600 pixels wide. Gravity
				// RIGHT pushes the bubble to the right edge of its parent.
				holder.myImageLayout.setLayoutParams(new LinearLayout.LayoutParams(
						600, LinearLayout.LayoutParams.WRAP_CONTENT));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						600, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.RIGHT;
				holder.myLayout.setLayoutParams(params);
				Glide.with(activity).load(array_imagePath[position])
						.crossFade()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(holder.myImage);

			}
		}
		else {
			holder.otherMessage.setText(array_message[position]);
			holder.sendBy.setText(Html.fromHtml("<u>" + array_senderName[position] + "</u>"));
			holder.otherDate.setText(array_date[position]);
			holder.myLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			// A missing photo, either empty or the text "null", falls back to user_icon. This also
			// clears a photo left on a recycled row.
			if(array_userimage[position].equalsIgnoreCase("") || array_userimage[position].equalsIgnoreCase("null")){
				holder.profileImage.setImageResource(R.drawable.user_icon);
			}
			else{
				// thumbnail(0.5f) first shows a half-size version of the same image, and
				// CircleTransform is applied before the avatar is set.
				Glide.with(activity).load(array_userimage[position])
						.crossFade()
						.thumbnail(0.5f)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.bitmapTransform(new CircleTransform(activity))
						.into(holder.profileImage);
			}

			if(array_imagePath[position].equalsIgnoreCase("") || array_imagePath[position].equalsIgnoreCase("null")){
				holder.otherImageLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				holder.otherLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			else{
				holder.otherImageLayout.setLayoutParams(new LinearLayout.LayoutParams(
						600, LinearLayout.LayoutParams.WRAP_CONTENT));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						600, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Mirrors the "my" branch, but with LEFT gravity so pictures from others stay on
				// the left edge.
				params.gravity = Gravity.LEFT;
				holder.otherLayout.setLayoutParams(params);
				Glide.with(activity).load(array_imagePath[position])
						.crossFade()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(holder.otherImage);
			}
		}
		return view;
	}

	public void onClick(View v) {

	}

	public static class ViewHolder {
		LinearLayout otherLayout, myLayout, myImageLayout, otherImageLayout;
		ImageView myImage, otherImage, profileImage;
		TextView otherMessage, sendBy, myMessage, otherDate, myDate;
	}

}
